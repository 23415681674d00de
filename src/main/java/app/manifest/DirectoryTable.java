/*
 * Stores the folder-and-note tree of the manifest in one SQLite table, where each row has an id, a
 * parent id, a folder flag, an identifier (a folder name or a note file) and two trash fields. Ids
 * 0 and 1 are root folders, each its own parent, and they are served from static entries instead
 * of queries. Move, trash and restore all work the same way: they rewrite parentId, trashTimestamp
 * and trashOriginId on one row. moveEntryToFolder calls restoreFromTrash or moveToTrash when an
 * entry crosses into or out of the trash. Read helpers return null when nothing is found or an
 * SQLException occurs, and they log the error.
 */
package app.manifest;

import dbutil.ContentValuesBuilder;
import dbutil.CursorUtils;
import app.database.DbTable;
import app.model.Note;
import app.log.Logger;
import app.util.TimeUtils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// Directory operations.
public class DirectoryTable extends DbTable {
    private static final String TABLE_NAME = "Directory";
    
    /**
     * Two in-memory root entries with ids 0 and 1. Both are folders (type 2) and each is its own
     * parent, matching the two rows that getCreateSql seeds. getFolderById returns these objects
     * directly, so the roots resolve even before any query runs.
     */
    public static final Note rootFolder = createRootEntry(0);
    public static final Note trashFolder = createRootEntry(1);
    
    // Create schema
    @Override
    public String getCreateSql() {
        // The schema is followed by two INSERTs that seed the root rows, (0, 0, 1) and (1, 1, 1).
        // Each root's parentId equals its own id, which is why child queries exclude the parent's
        // own id. trashTimestamp defaults to 0, and 0 means "not trashed" in every filter here.
        return "CREATE TABLE " + getTableName() + " (" +
                "id INTEGER PRIMARY KEY," +
                "parentId INTEGER," +
                "isFolder INTEGER," +
                "entryIdentifier TEXT," +
                "trashTimestamp DATETIME DEFAULT 0," +
                "trashOriginId INTEGER" +
                ");" +
                "INSERT INTO " + getTableName() + " (id, parentId, isFolder) " +
                "VALUES (0, 0, 1);" +
                "INSERT INTO " + getTableName() + " (id, parentId, isFolder) " +
                "VALUES (1, 1, 1);";
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only databases created before version 3 get the indexes. IF NOT EXISTS makes a repeated
        // run harmless. The composite (parentId, isFolder, entryIdentifier) index matches the
        // lookups done by upsertEntry and findFolder.
        if (oldVersion < 3) {
            Logger.log("DirectoryTable", "Upgrading Directory table from version " + oldVersion + " to " + newVersion + " - adding performance indexes");

            // Indexes for lookups by identifier and by parent
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_directory_entry_identifier ON " + getTableName() + "(entryIdentifier)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_directory_parent_id ON " + getTableName() + "(parentId)");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_directory_parent_folder_entry ON " + getTableName() + "(parentId, isFolder, entryIdentifier)");

            Logger.log("DirectoryTable", "Directory table performance indexes created successfully");
        }
    }
    
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }
    
    /**
     * Returns false when no folder row has this id, because getFolderById then returns null and
     * isValidFolder rejects null.
     */
    public boolean isValidFolderById(long id) {
        Note entry = getFolderById(id);
        return DirectoryTable.isValidFolder(entry);
    }

    /**
     * Root 0 is always accepted. Any other entry must be a folder (type 2) and must not be
     * trashed, so a note entry or a folder in the trash fails.
     */
    public static boolean isValidFolder(Note entry) {
        if (entry == null)
            return false;
        if (entry.getId() == 0L)
            return true;
        return entry.getType() == 2 && !entry.isTrashed();
    }

    /**
     * The root ids report success without touching the database. For any other id only that folder
     * row is deleted, and rows whose parentId points at it are left unchanged. Passing a note's id
     * deletes nothing, because of the isFolder = 1 filter.
     */
    public boolean deleteFolder(long id) {
        if (id == 0L || id == 1L)
            return true;
        String where = Column.id + " = ? AND " + Column.isFolder + " = 1";
        String[] args = { String.valueOf(id) };
        return deleteWhere(where, args) > 0;
    }
    
    public boolean folderExists(long id) {
        Note entry = getFolderById(id);
        return entry != null;
    }
    
    public boolean folderNamedExists(String folderName, long parentId) {
        Note entry = findFolder(folderName, parentId, false);
        return entry != null;
    }
    
    public long getTrashTimestamp(String noteFile) {
        Note entry = getNoteByIdentifier(noteFile);
        if (entry == null)
            return -1L;
        return entry.getTrashTimestamp();
    }
    
    public boolean isNoteTrashed(String noteFile) {
        long id = getTrashTimestamp(noteFile);
        return id > 0L;
    }
    
    /**
     * Deletes every note row with this identifier. Returns true if at least one row was removed.
     */
    public boolean deleteNote(String noteFile) {
        String where = Column.entryIdentifier + " = ? " +
            " AND " +
            Column.isFolder + " = 0";
        String[] args = { String.valueOf(noteFile) };
        return deleteWhere(where, args) > 0;
    }
    
    /**
     * Unlike moveEntry, the entry is looked up by id with no folder filter, so either a note or a
     * folder can be moved. A missing entry or a missing destination makes moveEntryToFolder return
     * false.
     */
    public boolean moveEntryById(long entryId, long destinationFolderId) {
        Note entry = getEntryById(entryId);
        Note destinationFolder = getFolderById(destinationFolderId);
        return moveEntryToFolder(entry, destinationFolder);
    }
    
    public boolean moveEntry(Note entry, long destinationFolderId) {
        Note destinationFolder = getFolderById(destinationFolderId);
        return moveEntryToFolder(entry, destinationFolder);
    }
    
    /**
     * Returns false if either argument is null, if a folder move fails the name or ancestry check,
     * if no row was updated, or if an SQLException is raised. Otherwise the result of the
     * follow-up trash step decides.
     */
    public boolean moveEntryToFolder(Note entry, Note destinationFolder) {
        if (entry == null || destinationFolder == null)
            return false;
        // Cannot change folders if source and destination are the same
        // Also check that a folder of the same name does not exist in the destination folder
        if (entry.getType() == 2) {
            // A folder may not land next to a non-trashed folder with the same name under the
            // destination.
            if (folderNamedExists(entry.getLabel(), destinationFolder.getId()))
                return false;
            // Walks from the destination up through its parents. If the moved folder appears on
            // that path, the move would make the folder its own ancestor, so it is refused.
            // Example: moving folder 5 into folder 7 whose parent is 5 gives the set {5}, then 7
            // is added, then the walk reaches 5 again and the method returns false.
            Set<Long> existingIds = new HashSet<>();
            existingIds.add(entry.getId());
            Note parent = destinationFolder;
            // The walk ends at a root, or when a parent id no longer resolves to a folder.
            while (parent != null && !isRootId(parent.getId())) {
                if (existingIds.contains(parent.getId()))
                    return false;
                existingIds.add(parent.getId());
                parent = getFolderById(parent.getParentId());
            }
        }
        SQLiteDatabase db = getWritableDb();
        // The entry's own trash fields are written back unchanged. Any trash-state change is then
        // made by the follow-up call below, which needs the update to have succeeded first.
        ContentValues cv = ContentValuesBuilder.create()
            .putLong(Column.parentId, destinationFolder.getId())
            .putLong(Column.trashTimestamp, entry.getTrashTimestamp())
            .putLong(Column.trashOriginId, entry.getTrashOriginId())
            .build();
        try {
            String where = Column.id + " = ?";
            String[] args = { String.valueOf(entry.getId()) };
            int changes = db.update(getTableName(), cv, where, args);
            if (changes > 0) {
                // The entry object still holds the values from before the move. moveToTrash
                // therefore records the old parent as trashOriginId, and restoreFromTrash with -1
                // keeps the new parent while clearing both trash fields.
                if (entry.isTrashed() && !destinationFolder.isTrashed()) {
                    // Removing from the trash, reinstate
                    return restoreFromTrash(entry, -1L);
                } else if (!entry.isTrashed() && destinationFolder.isTrashed()) {
                    // Moving to trash, do not reset parent id - this is already set
                    return moveToTrash(entry, false);
                }
                return true;
            }
        } catch (SQLException e) {
            Logger.error("DirectoryTable", "Move entry SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }
    
    public boolean moveNoteToFolder(String noteFile, long destinationFolderId) {
        Note entry = getNoteByIdentifier(noteFile);
        Note destinationFolder = getFolderById(destinationFolderId);
        return moveEntryToFolder(entry, destinationFolder);
    }
    
    /**
     * The name check uses the parentId supplied by the caller, not the folder's stored parent.
     * Only non-trashed folders with the same name block the rename.
     */
    public boolean renameFolder(long id, long parentId, String newName) {
        if (folderNamedExists(newName, parentId))
            return false;
        SQLiteDatabase db = getWritableDb();
        ContentValues cv = ContentValuesBuilder.create()
            .putString(Column.entryIdentifier, newName)
            .build();
        try {
            String where = Column.id + " = ? " +
                " AND " +
                Column.isFolder + " = 1";
            String[] args = { String.valueOf(id) };
            int changes = db.update(getTableName(), cv, where, args);
            return changes > 0;
        } catch (SQLException e) {
            Logger.error("DirectoryTable", "Rename entry SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }
    
    /**
     * Stamps the row with the current time and saves the entry's current parent as trashOriginId.
     * Only when setTrashParent is true is the row also reparented to folder 1. moveEntryToFolder passes
     * false because it has already set the parent.
     */
    public boolean moveToTrash(Note entry, boolean setTrashParent) {
        if (entry == null)
            return false;
        SQLiteDatabase db = getWritableDb();
        ContentValues cv = ContentValuesBuilder.create()
            .putLongIf(Column.parentId, 1L, setTrashParent)
            .putLong(Column.trashTimestamp, TimeUtils.now())
            .putLong(Column.trashOriginId, entry.getParentId())
            .build();
        try {
            String where = Column.id + " = ?";
            String[] args = { String.valueOf(entry.getId()) };
            int changes = db.update(getTableName(), cv, where, args);
            return changes > 0;
        } catch (SQLException e) {
            Logger.error("DirectoryTable", "Move entry to trash SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }
    
    public boolean moveNoteToTrash(String noteFile, boolean setTrashParent) {
        Note entry = getNoteByIdentifier(noteFile);
        return moveToTrash(entry, setTrashParent);
    }
    
    /**
     * Clears both trash fields to 0. A destinationFolderId of -1 leaves parentId unchanged. Any
     * other value reparents the row, but only if that id resolves to a folder. The stored
     * trashOriginId is not used to choose the destination.
     */
    public boolean restoreFromTrash(Note entry, long destinationFolderId) {
        if (entry == null) {
            return false;
        }
        // -1 keeps the current parent, any other destination must exist
        if (destinationFolderId != -1L && !folderExists(destinationFolderId)) {
            return false;
        }
        SQLiteDatabase db = getWritableDb();
        ContentValues cv = ContentValuesBuilder.create()
            .putInt(Column.trashTimestamp, 0)
            .putInt(Column.trashOriginId, 0)
            .putLongIf(Column.parentId, destinationFolderId, destinationFolderId != -1L)
            .build();
        try {
            String where = Column.id + " = ?";
            String[] args = { String.valueOf(entry.getId()) };
            int changes = db.update(getTableName(), cv, where, args);
            return changes > 0;
        } catch (SQLException e) {
            Logger.error("DirectoryTable", "Restore entry from trash SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * The second argument excludes the parent row itself. Without it, asking for the children of
     * root 0 would also return root 0, which is its own parent. The result includes trashed
     * entries. It is null on SQLException, and empty when there are no children.
     */
    public List<Note> getChildren(long id) {
        SQLiteDatabase db = getReadableDb();
        SQLiteQueryBuilder qb = newQueryBuilder();
        String where = Column.parentId + " = ? " +
            // Root folders are their own parent
            " AND " +
            Column.id + " != ?";
        String[] args = { String.valueOf(id), String.valueOf(id) };
        try {
            Cursor c = qb.query(db,
                    null,
                    where,
                    args,
                    null,
                    null,
                    null);
            List<Note> list = readEntries(c);
            c.close();
            return list;
        } catch (SQLException e) {
            Logger.error("DirectoryTable", "Fetch children SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    // Queries of up to two characters give no results
    public List<Note> searchFolders(String query) {
        if (query == null || query.length() <= 2)
            return new ArrayList<>();
        SQLiteDatabase db = getReadableDb();
        SQLiteQueryBuilder qb = newQueryBuilder();
        String where = Column.isFolder + " = 1" +
            " AND " +
            Column.entryIdentifier + " LIKE ?" +
            " AND " +
            Column.trashTimestamp + " = 0";
        // The query is wrapped as %query%, so "doc" matches any non-trashed folder name that
        // contains "doc". A % or _ typed by the user also acts as a LIKE wildcard.
        String[] args = { "%" + query + "%" };
        try {
            Cursor c = qb.query(db,
                    null,
                    where,
                    args,
                    null,
                    null,
                    null);
            List<Note> list = readEntries(c);
            c.close();
            return list;
        } catch (SQLException e) {
            Logger.error("DirectoryTable", "Search folders SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * Rows are matched on the triple (parentId, folder flag, identifier). An existing match is
     * updated in place, including its trashTimestamp. With no match a new row is inserted and its
     * rowid is returned. The result is -1 on SQLException or when the id cannot be read back.
     */
    public long upsertEntry(Note entry) {
        Preconditions.checkNotNull(entry);
        SQLiteDatabase db = getWritableDb();
        ContentValues cv = ContentValuesBuilder.create()
                .putLong(Column.parentId, entry.getParentId())
                .putBoolean(Column.isFolder, entry.getType() == 2)
                .putString(Column.entryIdentifier, entry.getLabel())
                .putLong(Column.trashTimestamp, entry.getTrashTimestamp())
                .build();

        try {
            String where = Column.parentId + " = ? AND "
                    + Column.isFolder + " = ? AND "
                    + Column.entryIdentifier + " = ?";
            String[] args = { String.valueOf(entry.getParentId()), String.valueOf(entry.getType() == 2 ? 1 : 0), entry.getLabel() };
            int changes = db.update(getTableName(), cv, where, args);
            // A zero update count means no row has this triple, so a new row is inserted.
            // insertOrThrow turns an insert failure into an SQLException, which the catch below
            // handles.
            if (changes == 0) {
                return db.insertOrThrow(getTableName(), null, cv);
            }
            // update returns only a count and not the row id, so the id is looked up again.
            // The same triple is used, so a trashed row which was just matched is still found.
            Note rowEntry = queryFirst(where, args);
            return rowEntry != null ? rowEntry.getId() : -1L;
        } catch (SQLException e) {
            Logger.error("DirectoryTable", "Insert directory entry SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return -1L;
    }

    /**
     * An existing note is moved instead of being duplicated, and that move fails if parentId is
     * not a folder. A new note is always inserted: it goes under root 0 when the requested parent
     * is missing, is not a folder, or is trashed.
     */
    public boolean upsertNote(String noteFile, long parentId) {
        Note entry = getNoteByIdentifier(noteFile);
        if (entry != null)
            return moveEntry(entry, parentId);
        // Fall back to the root folder when the parent is not a usable folder
        Note parent = getFolderById(parentId);
        Note folder = !isValidFolder(parent) ? rootFolder : parent;
        SQLiteDatabase db = getWritableDb();
        ContentValues cv = ContentValuesBuilder.create()
                .putLong(Column.parentId, folder.getId())
                .putString(Column.entryIdentifier, noteFile)
                .putBoolean(Column.isFolder, false)
                .build();
        try {
            db.insertOrThrow(getTableName(), null, cv);
            return true;
        } catch (SQLException e) {
            Logger.error("DirectoryTable", "Upsert note entry SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * The root ids short-circuit to the static entries. Any other id must belong to a row with
     * isFolder = 1, otherwise the result is null.
     */
    public Note getFolderById(long id) {
        if (id == 0L)
            return rootFolder;
        if (id == 1L)
            return trashFolder;
        String where = Column.id + " = ? " +
            " AND " +
            Column.isFolder + " = 1";
        String[] args = { String.valueOf(id) };
        return queryFirst(where, args);
    }
    
    public Note findFolder(String folderName, long parentId, boolean includeTrash) {
        String where = Column.entryIdentifier + " = ? " +
            " AND " +
            Column.parentId + " = ?" +
            " AND " +
            Column.isFolder + " = 1 " +
            " AND " +
            Column.trashTimestamp + (includeTrash ? " >= 0 " : " = 0 ");
        String[] args = { folderName, String.valueOf(parentId) };
        return queryFirst(where, args);
    }
    
    /**
     * Counts only non-trashed folders. The two root rows are excluded so that an empty tree counts
     * as 0.
     */
    public int countFolders() {
        // Root folders are not counted
        String where = Column.isFolder + " = 1 " +
                " AND " +
                Column.trashTimestamp + " = 0" +
                " AND " +
                Column.id + " != 0" +
                " AND " +
                Column.id + " != 1";
        return countWhere(where);
    }
    
    public int countNotes() {
        String where = Column.isFolder + " = 0 " +
                " AND " +
                Column.trashTimestamp + " = 0";
        return countWhere(where);
    }
    
    /**
     * A trashed note is one with a positive trashTimestamp, the value that moveToTrash stamps in.
     */
    public int countTrashedNotes() {
        String where = Column.isFolder + " = 0 " +
                " AND " +
                Column.trashTimestamp + " > 0";
        return countWhere(where);
    }
    
    /**
     * Looks up the note by its identifier alone, in any folder and whether trashed or not. If
     * several rows match, queryFirst picks one.
     */
    public Note getNoteByIdentifier(String noteFile) {
        String where = Column.entryIdentifier + " = ? " +
            " AND " +
            Column.isFolder + " = 0";
        String[] args = { noteFile };
        return queryFirst(where, args);
    }

    /**
     * Matches folders and notes alike, which lets moveEntryById move either kind.
     */
    private Note getEntryById(long id) {
        String where = Column.id + " = ?";
        String[] args = { String.valueOf(id) };
        return queryFirst(where, args);
    }

    /**
     * The roots get no identifier and no trash values. isValidFolder accepts root 0 through its id
     * check alone.
     */
    private static Note createRootEntry(long id) {
        return Note.newBuilder()
            .setId(id)
            .setParentId(id)
            .setType(2)
            .build();
    }
    
    /**
     * Returns the first row the query yields. Because there is no ORDER BY, the choice among
     * several matches is not fixed. Returns null when nothing matches or the query throws.
     */
    private Note queryFirst(String where, String[] args) {
        SQLiteDatabase db = getReadableDb();
        SQLiteQueryBuilder qb = newQueryBuilder();
        try {
            Cursor c = qb.query(db, 
                    null, 
                    where, 
                    args, 
                    null, 
                    null, 
                    null);
            List<Note> list = readEntries(c);
            c.close();
            if (list.size() > 0)
                return list.get(0);
        } catch (SQLException e) {
            Logger.error("DirectoryTable", "Fetch SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }
    
    private int countWhere(String where) {
        SQLiteDatabase db = getReadableDb();
        // The where clause is inserted as raw text with no bound arguments. Every caller here
        // passes a fixed string built from column names.
        String query = "SELECT COUNT(*) FROM " + getTableName() + " WHERE " + where;
        
        try {
            Cursor c = db.rawQuery(query, null);
            int count = 0;
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
            c.close();
            return count;
        } catch (SQLException e) {
            Logger.error("DirectoryTable", "Fetch count SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return 0;
    }
    
    /**
     * Returns the number of deleted rows, or 0 after logging an SQLException. Unlike the other
     * helpers it does not report the error to Crashlytics.
     */
    private int deleteWhere(String where, String[] args) {
        SQLiteDatabase db = getWritableDb();
        
        try {
            return db.delete(getTableName(), where, args);
        } catch (SQLException e) {
            Logger.error("DirectoryTable", "Delete folder SQL exception", e);
        }
        
        return 0;
    }
    
    /**
     * Reads from the cursor's current position to its end into an immutable list. The caller still
     * owns the cursor and must close it.
     */
    private static List<Note> readEntries(Cursor c) {
        ImmutableList.Builder<Note> builder = ImmutableList.builder();
        while (c.moveToNext()) {
            Note entry = entryFromCursor(c);
            builder.add(entry);
        }
        return builder.build();
    }
    
    // Entry type: 2 is a folder, 1 is a note
    static Note entryFromCursor(Cursor c) {
        // Missing or null columns fall back to 0, or to null for the identifier. A row with
        // isFolder 1 becomes type 2. Any other value, including 0, becomes a note of type 1.
        return Note.newBuilder()
            .setId(CursorUtils.getInt(c, Column.id, 0))
            .setParentId(CursorUtils.getInt(c, Column.parentId, 0))
            .setType(CursorUtils.getInt(c, Column.isFolder, 0) == 1 ? 2 : 1)
            .setLabel(CursorUtils.getString(c, Column.entryIdentifier, null))
            .setTrashTimestamp(CursorUtils.getLong(c, Column.trashTimestamp, 0L))
            .setTrashOriginId(CursorUtils.getLong(c, Column.trashOriginId, 0L))
            .build();
    }

    /**
     * True for the two seeded roots, 0 and 1. Each is its own parent.
     */
    public static boolean isRootId(long id) {
        return id == 0L || id == 1L;
    }
    
    /**
     * Column names shared with ManifestDatabaseManager, which builds joined queries from them.
     */
    static class Column {
        static final String id = "id";
        static final String parentId = "parentId";
        static final String isFolder = "isFolder";
        static final String entryIdentifier = "entryIdentifier";
        static final String trashTimestamp = "trashTimestamp";
        static final String trashOriginId = "trashOriginId";
    }
}
