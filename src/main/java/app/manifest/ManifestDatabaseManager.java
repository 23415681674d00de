/*
 * Opens the manifest database and joins its four tables to produce directory listings and
 * recent-note lists. Construction is fixed: the table fields are created first, because NotesTable
 * takes the NotesMetadataTable instance, and both constructors then register them and open the database
 * through initialize. queryEntries is the single read path. It puts the directory table, or a
 * caller-supplied join, on the left and LEFT JOINs the note and metadata tables, so folders still
 * appear with empty note columns. It then splits each row into folders and notes and orders the
 * two groups according to a preference.
 */
package app.manifest;

import app.database.DatabaseManager;
import app.notes.db.NotesMetadataTable;
import app.notes.db.NotesTable;
import app.notes.db.RecentNotesTable;
import app.model.Note;
import preferences.PrefsStore;
import app.log.Logger;
import preferences.PreferenceKeys;

import com.selrovia.writenow.data.AppStoragePaths;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManifestDatabaseManager extends DatabaseManager {
    private final NotesMetadataTable metadataTable = new NotesMetadataTable();
    private final NotesTable noteTable = new NotesTable(metadataTable);
    private final DirectoryTable directoryTable = new DirectoryTable();
    private final RecentNotesTable recentNotesTable = new RecentNotesTable();

    private File databaseFile;
    
    public ManifestDatabaseManager(Context context) {
        super(context);

        // The default location is manifest/manifest.db under the notes directory, the file NotesDatabase opens too. This local
        // variable shadows the field, and initialize is what stores it.
        File databaseFile = new File(AppStoragePaths.getNotesDir(context), "manifest/manifest.db");
        initialize(databaseFile);
    }

    public ManifestDatabaseManager(Context context, File databaseFile) {
        super(context);
        initialize(databaseFile);
    }
    
    @Override
    protected int getVersion() {
        // Version 3 is the level at which DirectoryTable.onUpgrade adds its indexes to older
        // databases.
        return 3;
    }
    
    @Override
    protected File getDatabaseFile() {
        return databaseFile;
    }

    /**
     * The status row is removed first and unconditionally, and its result is ignored. Because &&
     * short-circuits, the note-table delete runs only when the directory delete removed a row. A
     * failure can therefore leave the note-table row in place.
     */
    public boolean deleteNoteByIdentifier(String identifier) {
        // Also remove the status entity.
        getRecentNotesTable().removeRecentNote(identifier);
        
        // If deleting does not succeed (false), the function will end there and return false.
        return getDirectoryTable().deleteNote(identifier) && getNoteTable().deleteNote(identifier);
    }
    
    /**
     * Both roots are their own parent, so without the last two conditions, listing the children of
     * 0 or 1 would include the root itself. sortMode is passed to buildOrderBy, where its sign
     * sets the direction.
     */
    public List<Note> getChildEntries(long id, int sortMode, boolean foldersOnly, boolean showTrash) {
        String where = DirectoryTable.Column.parentId + " = ?"
            + (showTrash ? "" : " AND " + directoryTable.qualifyColumn(DirectoryTable.Column.trashTimestamp) + " = 0")
            + (foldersOnly ? " AND " + directoryTable.qualifyColumn(DirectoryTable.Column.isFolder) + " = 1" : "")
            // Root folders are never listed as children
            + " AND " + DirectoryTable.Column.id + " != " + DirectoryTable.rootFolder.getId()
            + " AND " + DirectoryTable.Column.id + " != " + DirectoryTable.trashFolder.getId();
        String[] args = { String.valueOf(id) };
        return queryEntries(null, where, args, null, sortMode);
    }
    
    public List<Note> getAllNotes() {
        return getNotes(-1, null);
    }
    
    /**
     * The INNER JOIN drops directory notes that have no status row. A limit of -1 means no LIMIT
     * clause. Sort mode 5 orders by the status table's lastUpdated column, and because 5 is
     * positive the newest entries come first.
     */
    public List<Note> getNotes(int limit, String excludeIdentifier) {
        boolean includeTrashed = PrefsStore.getBoolean(getContext(), PreferenceKeys.includeTrashInRecentNotes);
        // Ensures that the notes selected are valid notes in the note status table
        String join = directoryTable.getTableName() + " INNER JOIN " + recentNotesTable.getTableName() +
            " ON " + directoryTable.qualifyColumn(DirectoryTable.Column.entryIdentifier) + " = " + recentNotesTable.qualifyColumn("noteId");
        String where = directoryTable.qualifyColumn(DirectoryTable.Column.isFolder) + " = 0"
            + (includeTrashed ? "" : " AND " + directoryTable.qualifyColumn(DirectoryTable.Column.trashTimestamp) + " = 0")
            + (excludeIdentifier != null ? " AND " + recentNotesTable.qualifyColumn("noteId") + " != ?" : "");
        // The ? placeholder is added only when excludeIdentifier is set, so the argument array
        // must be null otherwise.
        String[] args = excludeIdentifier != null ? new String[] {excludeIdentifier} : null;
        String limitArg = limit != -1 ? String.valueOf(limit) : null;
        // Sorted by access order
        return queryEntries(join, where, args, limitArg, 5);
    }
    
    public List<Note> getNotesExcluding(String excludeIdentifier) {
        return getNotes(-1, excludeIdentifier);
    }
    
    public DirectoryTable getDirectoryTable() {
        return directoryTable;
    }
    
    public NotesTable getNoteTable() {
        return noteTable;
    }
    
    public RecentNotesTable getRecentNotesTable() {
        return recentNotesTable;
    }
    
    /**
     * Returns an immutable list, or null on SQLException. The limit applies to rows before they
     * are split into folders and notes.
     */
    private List<Note> queryEntries(String tableJoin, String where, String[] args, String limit, int sortOrder) {
        SQLiteDatabase db = getDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // The parentheses let a caller's INNER JOIN act as one left-hand source for the LEFT JOINs
        // that follow.
        if (tableJoin != null)
            tableJoin = "(" + tableJoin + ")";
        else
            tableJoin = directoryTable.getTableName();
        qb.setTables(tableJoin 
            + " LEFT JOIN " + noteTable.getTableName() + " ON " + directoryTable.qualifyColumn(DirectoryTable.Column.entryIdentifier) + " = " + noteTable.qualifyColumn("noteId")
            + " LEFT JOIN " + metadataTable.getTableName() + " ON " + noteTable.qualifyColumn("noteId") + " = " + metadataTable.qualifyColumn("metadataNoteId"));
        String sort = buildOrderBy(sortOrder);
        // DESC ensures that folders are listed before notes.
        String orderBy = sort + ", " + directoryTable.qualifyColumn(DirectoryTable.Column.isFolder) + " DESC";
        
        // Columns are listed explicitly so that names shared between the joined tables, like id, are not ambiguous.
        String[] columns = {
            directoryTable.qualifyColumn(DirectoryTable.Column.id),
            directoryTable.qualifyColumn(DirectoryTable.Column.parentId),
            directoryTable.qualifyColumn(DirectoryTable.Column.isFolder),
            directoryTable.qualifyColumn(DirectoryTable.Column.entryIdentifier),
            directoryTable.qualifyColumn(DirectoryTable.Column.trashTimestamp),
            directoryTable.qualifyColumn(DirectoryTable.Column.trashOriginId),
            
            noteTable.qualifyColumn("noteId"),
            noteTable.qualifyColumn("file"),
            noteTable.qualifyColumn("title"),
            noteTable.qualifyColumn("created"),
            noteTable.qualifyColumn("lastModified"),
            noteTable.qualifyColumn("isEncrypted"),
            noteTable.qualifyColumn("preview"),
            
            metadataTable.qualifyColumn("noteColor")
        };
        
        try {
            // The limit is passed as text. A null limit means no LIMIT clause.
            Cursor c = qb.query(db, columns, where, args, null, null, orderBy, limit);
            List<Note> folders = new ArrayList<>();
            List<Note> notes = new ArrayList<>();
            
            int cursorExceptions = 0;
            IllegalStateException lastException = null;
            
            try {
            while (c.moveToNext()) {
                // A row that throws IllegalStateException while being built is skipped and
                // counted. Only the last such exception is kept for the log and the crash report,
                // so the rest of the listing is still returned.
                // Rows whose entity cannot be built are counted and skipped
                try {
                    Note baseEntry = DirectoryTable.entryFromCursor(c);
                    switch (baseEntry.getType()) {
                    case 2: { // folder
                        folders.add(baseEntry);
                    } break;
                    case 1: { // note
                        // Only note rows read the joined note columns. Folder rows keep just the
                        // directory fields.
                        Note noteEntry = Note.toBuilder(baseEntry).setAttachment(NotesTable.cursorToNote(c)).build();
                        notes.add(noteEntry);
                    } break;
                    }
                } catch (IllegalStateException e) {
                    lastException = e;
                    cursorExceptions++;
                }
            }
            } finally {
                c.close();
            }
            
            ImmutableList.Builder<Note> builder = ImmutableList.builder();

            // Folders are re-sorted by name, which replaces the SQL order for them, while notes
            // keep the order from the query. The preference decides only which of the two groups
            // comes first.
            if (PrefsStore.getBoolean(getContext(), PreferenceKeys.sortFolderLast)) {
                builder.addAll(notes);
                builder.addAll(sortByIdentifier(folders));
            } else {
                builder.addAll(sortByIdentifier(folders));
                builder.addAll(notes);
            }

            if (cursorExceptions > 0) {
                Logger.error("ManifestDatabaseManager", "Skipped " + cursorExceptions + " failed entities while fetching children", lastException);
                FirebaseCrashlytics.getInstance().recordException(lastException);
            }
            
            return builder.build();
        } catch (SQLException e) {
            Logger.error("ManifestDatabaseManager", "Fetch children SQL exception:", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * The absolute value selects the column: 1 title, 3 created, 4 trash time, 5 last access, and
     * anything else last modified. Example: 1 gives title ASC, -1 gives title DESC, 2 gives
     * lastModified DESC, and -3 gives created ASC.
     */
    private String buildOrderBy(int sort) {
        String order;
        switch (Math.abs(sort)) { // Only reference positive number, sign is handled
            case 3: // created
                order = noteTable.qualifyColumn("created")
                    + sortDirection(sort, true);
                break;
            case 1: // title
                order = noteTable.qualifyColumn("title")
                    + sortDirection(sort, false);
                break;
            case 4: // trash age
                order = directoryTable.qualifyColumn(DirectoryTable.Column.trashTimestamp)
                    + sortDirection(sort, true);
                break;
            case 5: // access order
                order = recentNotesTable.qualifyColumn("lastUpdated")
                    + sortDirection(sort, true);
                break;
            default: // last modified
                order = noteTable.qualifyColumn("lastModified")
                    + sortDirection(sort, true);
                break;
        }

        return order;
    }

    /**
     * A positive sort means newest-first (DESC) for time columns and A-to-Z (ASC) for title, while
     * zero or a negative sort flips both. defaultDescending marks the time columns. Example: sort 0 is
     * not positive, so lastModified becomes ASC.
     */
    private static String sortDirection(int sort, boolean defaultDescending) {
        boolean positive = sort > 0;
        if (positive)
            return defaultDescending ? " DESC" : " ASC";
        else
            return defaultDescending ? " ASC" : " DESC";
    }

    private void initialize(File databaseFile) {
        // A null file throws NullPointerException before any table is registered. All four tables
        // are registered before open() is called.
        this.databaseFile = Preconditions.checkNotNull(databaseFile);
        registerTable(metadataTable);
        registerTable(noteTable);
        registerTable(directoryTable);
        registerTable(recentNotesTable);
        open();
    }

    private static List<Note> sortByIdentifier(List<Note> entries) {
        // Sorts the given list in place and returns the same list. String.compareTo is
        // case-sensitive, so "Zeta" comes before "alpha".
        Collections.sort(entries, (o1, o2) -> o1.getLabel().compareTo(o2.getLabel()));
        return entries;
    }

}
