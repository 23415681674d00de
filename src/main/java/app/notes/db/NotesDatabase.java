/*
 * Opens the notes database at a given file, or by default at manifest/manifest.db under the app's
 * notes directory, registering four tables with the DatabaseManager base before opening. Besides
 * exposing those tables, it answers listing queries. listFolderChildren and listNotes each build a
 * selection and pass it to queryEntries, which joins directory rows to note and metadata rows,
 * orders them by a numeric sort mode, and splits the result into folders and notes. removeNote
 * clears the recent-notes entry before deleting the note.
 */
package app.notes.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import app.database.DatabaseManager;
import app.model.Note;
import preferences.PreferenceKeys;
import preferences.PrefsStore;
import app.telemetry.CrashLog;
import com.selrovia.writenow.data.AppStoragePaths;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotesDatabase extends DatabaseManager {
    private final NotesMetadataTable metadataTable = new NotesMetadataTable();
    /**
     * metadataTable is declared first, so it is already built when NotesTable receives it; field
     * initializers run in declaration order.
     */
    private final NotesTable noteTable = new NotesTable(this.metadataTable);
    private final DirectoryTable directoryTable = new DirectoryTable();
    private final RecentNotesTable recentNotesTable = new RecentNotesTable();
    private File databaseFile;

    public NotesDatabase(Context context) {
        super(context);
        initTables(new File(AppStoragePaths.getNotesDir(context), "manifest/manifest.db"));
    }

    public NotesDatabase(Context context, File file) {
        super(context);
        initTables(file);
    }

    /**
     * The recent entry is removed even when the directory has no such note. The note row is
     * deleted only if hasNote finds it, and false covers both a missing note and a false result
     * from deleteNote.
     */
    public boolean removeNote(final String identifier) {
        recentNotesTable.removeRecentNote(identifier);

        return directoryTable.hasNote(identifier) && noteTable.deleteNote(identifier);
    }

    /**
     * The absolute value picks the column and the sign picks the direction. Example: 3 gives
     * created DESC, -3 gives created ASC, and 1 gives title ASC. 0, 2 and any other value fall
     * back to lastModified.
     */
    private String orderClause(int sortOrder) {
        final String cs;
        switch (Math.abs(sortOrder)) {
            case 1:
                cs = noteTable.qualifyName("title") + sortDirection(sortOrder, false);
                break;
            case 3:
                cs = noteTable.qualifyName("created") + sortDirection(sortOrder, true);
                break;
            case 4:
                cs = directoryTable.qualifyName("trashTimestamp") + sortDirection(sortOrder, true);
                break;
            case 5:
                cs = recentNotesTable.qualifyName("lastUpdated") + sortDirection(sortOrder, true);
                break;
            default:
                // Sort by date modified by default.
                cs = (noteTable.qualifyName("lastModified")) + sortDirection(sortOrder, true);
                break;
        }

        return cs;
    }

    /**
     * A positive mode keeps the column's default direction; zero and negative modes flip it, so
     * mode 0 sorts lastModified ascending.
     */
    private static String sortDirection(final int mode, final boolean defaultDescending) {
        final boolean desc = mode > 0 ? defaultDescending : !defaultDescending;
        return desc ? " DESC" : " ASC";
    }

    @Override
    protected int getVersion() {
        return 2;
    }

    @Override
    protected File getDatabaseFile() {
        return this.databaseFile;
    }

    /**
     * The field initializers have already created the tables, right after super(context). The file
     * is stored first and the tables are registered before open(), so getDatabaseFile() returns
     * the file from then on.
     */
    private void initTables(File databaseFile) {
        this.databaseFile = Preconditions.checkNotNull(databaseFile);
        this.registerTable(this.metadataTable);
        this.registerTable(this.noteTable);
        this.registerTable(this.directoryTable);
        this.registerTable(this.recentNotesTable);

        open();
    }

    /**
     * Root (0) and trash (1) are always excluded, even when parentId is 0 or 1, because each is
     * its own parent. Trashed rows are dropped unless includeTrash is set.
     */
    public List listFolderChildren(long parentId, int sortOrder, boolean foldersOnly, boolean includeTrash) {
        String selection = "parentId = ?" +
                (includeTrash ? "" : " AND " + directoryTable.qualifyName("trashTimestamp") + " = 0") +
                (foldersOnly ? " AND " + directoryTable.qualifyName("isFolder") + " = 1" : "") +
                " AND " + "id" + " != " + 0L +
                " AND " + "id" + " != " + 1L;
        return queryEntries(null, selection, new String[]{String.valueOf(parentId)}, null, sortOrder);
    }

    public List listAllNotes() {
        return listNotes(-1, null);
    }

    /**
     * The inner join keeps only notes that have a recent-notes row, ordered by its lastUpdated
     * with the newest first through sort mode 5. A cap of -1 means no LIMIT, and a non-null
     * identifier is left out. Whether trashed notes appear comes from a preference read on every
     * call.
     */
    public List listNotes(int cap, String identifier) {
        final boolean includeTrash = PrefsStore.getBoolean(getContext(), PreferenceKeys.includeTrashInRecentNotes);
        String joinTable = directoryTable.getTableName() + " " +
                "INNER JOIN " + recentNotesTable.getTableName() + " " +
                "ON " + directoryTable.qualifyName("entryIdentifier")
                + " = " + recentNotesTable.qualifyName("noteId");
        String selection = directoryTable.qualifyName("isFolder") + " = 0" +
                (includeTrash ? "" : " AND " + directoryTable.qualifyName("trashTimestamp") + " = 0") +
                (identifier != null ? " AND " + recentNotesTable.qualifyName("noteId") + " != ?" : "");
        String[] args = identifier != null ? new String[]{identifier} : null;
        int sortOrder = 5;
        String limit = cap != -1 ? String.valueOf(cap) : null;
        return queryEntries(joinTable, selection, args, limit, sortOrder);
    }

    public List listNotesExcept(final String excludeIdentifier) {
        return listNotes(-1, excludeIdentifier);
    }

    public DirectoryTable directoryTable() {
        return directoryTable;
    }

    public NotesTable noteTable() {
        return noteTable;
    }

    public RecentNotesTable recentNotesTable() {
        return recentNotesTable;
    }

    /**
     * A null table means the directory table alone; a join string is wrapped in parentheses and
     * used as the base. The LEFT JOINs keep rows that have no note or metadata row, such as
     * folders. isFolder DESC breaks ties after the chosen order.
     */
    private List queryEntries(String table, String selection, String[] selectionArgs, String limit, int sortOrder) {
        SQLiteDatabase db = getDatabase();
        String collection = directoryTable.getTableName();

        if (table == null) {
            table = collection;
        } else {
            table = "(" + table + ")";
        }

        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(table
                + " LEFT JOIN " + noteTable.getTableName()
                + " ON " + directoryTable.qualifyName("entryIdentifier") + " = " + noteTable.qualifyName("noteId")
                + " LEFT JOIN " + metadataTable.getTableName()
                + " ON " + noteTable.qualifyName("noteId") + " = " + metadataTable.qualifyName("metadataNoteId"));

        String order = orderClause(sortOrder) + ", " + directoryTable.qualifyName("isFolder") + " DESC";
        try {
            Cursor cur = queryBuilder.query(db,
                    null, // columns
                    selection,
                    selectionArgs,
                    null, // group by
                    null, // having
                    order,     // order
                    limit);
            // Rows are split by type: folders keep only their directory fields, while notes also
            // get the note read from the same row. fromCursor yields only types 1 and 2, so the
            // switch covers every row.
            List<Note> folders = new ArrayList<>();
            List<Note> notes = new ArrayList<>();
            int failed = 0;
            IllegalStateException lastException = null;
            try {
                while(cur.moveToNext()) {
                    Note entry = DirectoryTable.fromCursor(cur);
                    try {
                        switch (entry.getType()) {
                            case 2:
                                folders.add(entry);
                                break;
                            case 1:
                                notes.add(Note.toBuilder(entry)
                                        .setAttachment(NotesTable.cursorToNote(cur))
                                        .build());
                                break;
                        }
                    } catch (IllegalStateException e) {
                        failed++;
                        lastException = e;
                    }
                }
            } finally {
                cur.close();
            }

            // Folders are re-sorted by label here, so the SQL order and sort mode apply only to
            // notes. Any LIMIT was applied before this split.
            ImmutableList.Builder<Note> builder = ImmutableList.builder();

            if (PrefsStore.getBoolean(getContext(), PreferenceKeys.sortFolderLast)) {
                builder.addAll(notes);
                builder.addAll(sortEntries(folders));
            } else {
                builder.addAll(sortEntries(folders));
                builder.addAll(notes);
            }

            // Rows that threw IllegalStateException were skipped; a single log entry carries their
            // count and the last exception.
            if (failed > 0) {
                CrashLog.logWithThrowable("ManifestDatabaseManager", "Skipped " + failed + " failed entities while fetching children", lastException);
                FirebaseCrashlytics.getInstance().recordException(lastException);
            }
            return builder.build();
        } catch (SQLException e) {
            CrashLog.logWithThrowable("ManifestDatabaseManager", "Fetch children SQL exception:", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Uses plain String.compareTo, so the ordering is case-sensitive by character code.
     */
    private static int compareEntries(Note a, Note b) {
        return a.getLabel().compareTo(b.getLabel());
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    private static List<Note> sortEntries(List<Note> entries) {
        Collections.sort(entries, (item1, item2) -> compareEntries(item1, item2));
        return entries;
    }
}
