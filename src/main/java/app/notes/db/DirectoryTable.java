/*
 * Keeps the folder and note hierarchy in one SQLite table, where each row names a parent row, a
 * folder flag, a label or note identifier, and trash fields. Rows 0 and 1 are the root and trash
 * folders, each its own parent, and both are also held as in-memory constants that findFolder
 * returns without a query. Lookups go through findOne, which reads only the first matching row.
 * Moves, renames, trashing and restoring are single-row updates keyed by id, and moveEntry chains
 * into restoreFromTrash or moveToTrash when an entry crosses between trashed and untrashed
 * folders. SQL failures are logged and surface as false, null, 0 or -1.
 */
package app.notes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import androidx.annotation.Nullable;

import app.database.TableSchema;
import dbutil.ContentValuesBuilder;
import dbutil.CursorUtils;
import app.model.Note;
import app.telemetry.CrashLog;
import app.util.TimeUtils;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DirectoryTable extends TableSchema {
    /**
     * In-memory copies of the two seeded rows from getCreateSql: the same ids, each its own
     * parent, type 2 (folder), with only id, parent and type set.
     */
    public static final Note rootFolder = createRootEntry(0L);
    public static final Note trashFolder = createRootEntry(1L);

    /**
     * Matches exactly the ids of the seeded root (0) and trash (1) rows.
     */
    public static boolean isReservedId(long id) {
        return id == 0L || id == 1L;
    }

    /**
     * Type 2 is the folder type, the same value fromCursor produces for isFolder = 1.
     */
    private static Note createRootEntry(final long id) {
        return Note.newBuilder().setId(id).setParentId(id).setType(2).build();
    }

    public static boolean isRootOrFolder(@Nullable Note entry) {
        // Root always qualifies. Any other entry must be type 2 and not trashed.
        return entry != null && (entry.getId() == 0L || (entry.getType() == 2 && !entry.isTrashed()));
    }

    @Override
    public String getCreateSql() {
        // Creates the table and seeds root (id 0) and trash (id 1) as folders whose parentId is
        // their own id. listChildren's id != ? clause and moveEntry's ancestor walk both depend on
        // that self-parenting. A trashTimestamp of 0 is the untrashed state that every trash
        // filter tests for.
        return "CREATE TABLE " + getTableName() + " (" +
                "id INTEGER PRIMARY KEY," +
                "parentId INTEGER," +
                "isFolder INTEGER," +
                "entryIdentifier TEXT," +
                "trashTimestamp DATETIME DEFAULT 0," +
                "trashOriginId INTEGER" +
                ");" +
                "INSERT INTO " + getTableName() + " " +
                "(id, parentId, isFolder) VALUES (0, 0, 1);" +
                "INSERT INTO " + getTableName() + " " +
                "(id, parentId, isFolder) VALUES (1, 1, 1);";
    }

    @Override
    public String getTableName() {
        return "Directory";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // not used
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // not used
    }

    static Note fromCursor(Cursor cursor) {
        // The trash columns travel in the Note's trashTimestamp and trashOriginId, and moveEntry
        // and upsertFolder write them back from those fields.
        // isFolder 1 becomes type 2; any other value becomes type 1.
        return Note.newBuilder()
                .setId(CursorUtils.getInt(cursor, "id", 0))
                .setParentId(CursorUtils.getInt(cursor, "parentId", 0))
                .setType(CursorUtils.getInt(cursor, "isFolder", 0) == 1 ? 2 : 1)
                .setLabel(CursorUtils.getString(cursor, "entryIdentifier", null))
                .setTrashTimestamp(CursorUtils.getLong(cursor, "trashTimestamp", 0L))
                .setTrashOriginId(CursorUtils.getLong(cursor, "trashOriginId", 0L))
                .build();
    }

    /**
     * Reads every remaining row from the cursor's current position into an immutable list; the
     * caller closes the cursor.
     */
    private static List readAll(Cursor cursor) {
        ImmutableList.Builder<Note> results = ImmutableList.builder();
        while (cursor.moveToNext()) {
            results.add(fromCursor(cursor));
        }
        return results.build();
    }

    /**
     * Returns how many rows were deleted. An SQLException is logged and reported as 0, so callers
     * can't tell a failure from no match.
     */
    private int deleteWhere(String where, String[] args) {
        SQLiteDatabase db = getWritableDb();
        try {
            return db.delete(getTableName(),
                    where,
                    args);
        } catch (SQLException e) {
            CrashLog.logWithThrowable("DirectoryTable", "Delete folder SQL exception", e);
            return 0;
        }
    }

    private Note findById(long id) {
        return findOne("id = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Runs the selection over the whole table and returns the first row read, or null when nothing
     * matches or the query throws. With several matches, the one returned is whichever the query
     * yields first, since no order is given.
     */
    private Note findOne(String selection, String[] selectionArgs) {
        SQLiteDatabase db = getReadableDb();
        SQLiteQueryBuilder queryBuilder = createQueryBuilder();

        try {
            Cursor cur = queryBuilder.query(db, null,
                    selection,
                    selectionArgs,
                    null, // group by
                    null, // having
                    null);
            List result = readAll(cur);
            cur.close();

            return result.size() > 0 ? (Note) result.get(0) : null;
        } catch (SQLException e) {
            CrashLog.logWithThrowable("DirectoryTable", "Fetch SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Looks up notes only (isFolder = 0), so a folder with this label yields -1.
     */
    public long getIdByIdentifier(String entryIdentifier) {
        Note entry = findNote(entryIdentifier);
        return entry == null ? -1L : entry.getId();
    }

    /**
     * Because the test is > 0, both the not-found result -1 and an id of 0 read as absent.
     */
    public boolean existsByIdentifier(String entryIdentifier) {
        return getIdByIdentifier(entryIdentifier) > 0L;
    }

    public boolean moveById(long entryId, long parentId) {
        return moveEntry(findById(entryId), findFolder(parentId));
    }

    public boolean moveToParentId(Note entry, long newParentId) {
        return moveEntry(entry, findFolder(newParentId));
    }

    /**
     * Writes the new parentId plus the entry's own trash fields in one update, then fixes up trash
     * state when the move crosses the trash boundary. Returns false for a null argument, a
     * folder-name clash, an ancestor cycle, no updated row or an SQL error.
     */
    public boolean moveEntry(@Nullable Note entry, @Nullable Note newParent) {
        if (entry == null || newParent == null) {
            return false;
        }

        // Check if moving this folder would create a cycle
        if (entry.getType() == 2) {
            // The check ignores trashed folders. When newParent is already the folder's parent and
            // the folder isn't trashed, it finds the folder itself, so such a move returns false.
            if (folderNameExists(entry.getLabel(), newParent.getId())) {
                // There is already a folder by that name in the destination.
                return false;
            }

            // Walks up from newParent toward root; meeting the moved folder's id on the way means
            // newParent lies inside it. Example: moving folder 5 into 9, whose parent is 5, adds
            // 9, then reaches 5 and returns false. A chain that reaches trash (id 1) revisits 1,
            // since trash is its own parent, and so also returns false.
            Set<Long> ancestors = new HashSet<>();
            ancestors.add(entry.getId());

            Note current = newParent;
            while (current != null && current.getId() != 0L) {
                if (ancestors.contains(current.getId())) {
                    // Cycle detected
                    return false;
                }
                ancestors.add(current.getId());
                current = findFolder(current.getParentId());
            }
        }

        SQLiteDatabase db = getWritableDb();
        // The trash fields are copied from the Note as they are, keeping the row's trash state
        // until the branch below adjusts it.
        ContentValues values = ContentValuesBuilder.create()
                .putLong("parentId", newParent.getId())
                .putLong("trashTimestamp", entry.getTrashTimestamp())
                .putLong("trashOriginId", entry.getTrashOriginId())
                .build();
        String[] whereArgs = {String.valueOf(entry.getId())};

        try {
            int updated = db.update(getTableName(),
                    values,
                    "id = ?",
                    whereArgs);
            if (updated > 0) {
                // restoreFromTrash with -1 clears the trash fields but keeps the parentId just
                // written. moveToTrash with false also keeps it, and it records
                // entry.getParentId() as trashOriginId; on this Note that is still the pre-move
                // parent. Whichever runs, its result becomes the result of the move.
                if (entry.isTrashed() && !newParent.isTrashed()) {
                    return restoreFromTrash(entry, -1L);
                } else if (!entry.isTrashed() && newParent.isTrashed()) {
                    return moveToTrash(entry, false);
                }
                return true;
            }
        } catch (SQLException e) {
            CrashLog.logWithThrowable("DirectoryTable", "Move entry SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }

    // Move an entry given its unique identifier.
    public boolean moveByIdentifier(String entryIdentifier, long newParentId) {
        return moveEntry(findNote(entryIdentifier), findFolder(newParentId));
    }

    /**
     * newParentId is used only for the name-clash check. The update changes just the label and
     * leaves the folder's parent as it is. The isFolder = 1 clause makes a note id update nothing,
     * so the call returns false.
     */
    public boolean renameFolder(long folderId, long newParentId, String newName) {
        // Check that no other folder exists by that name in the destination.
        if (folderNameExists(newName, newParentId)) {
            return false;
        }

        SQLiteDatabase db = getWritableDb();
        ContentValues values = ContentValuesBuilder.create()
                .putString("entryIdentifier", newName)
                .build();
        String[] whereArgs = {String.valueOf(folderId)};

        try {
            int updated = db.update(getTableName(),
                    values,
                    "id = ? AND isFolder = 1",
                    whereArgs);
            return (updated > 0);
        } catch (SQLException e) {
            CrashLog.logWithThrowable("DirectoryTable", "Rename entry SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    /**
     * Clears both trash fields to 0, the untrashed state. A newParent of -1 leaves parentId as it
     * is. Any other value must be a folder that findFolder can see, including root 0 and trash 1,
     * or the call returns false without writing.
     */
    public boolean restoreFromTrash(Note entry, long newParent) {
        if (entry == null || !(newParent == -1L || folderExists(newParent))) {
            return false;
        }

        SQLiteDatabase db = getWritableDb();
        ContentValues values = ContentValuesBuilder.create()
                .putInt("trashTimestamp", 0)
                .putInt("trashOriginId", 0)
                .putLongIf("parentId", newParent, newParent != -1L)
                .build();
        String[] whereArgs = {String.valueOf(entry.getId())};

        try {
            int updated = db.update(getTableName(),
                    values,
                    "id = ?",
                    whereArgs);
            return (updated > 0);
        } catch (SQLException e) {
            CrashLog.logWithThrowable("DirectoryTable", "Restore entry from trash SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    @Nullable
    public List searchFolders(String filterStr) {
        if (filterStr == null || filterStr.isEmpty()) {
            return new ArrayList();
        }

        SQLiteDatabase db = getReadableDb();
        SQLiteQueryBuilder queryBuilder = createQueryBuilder();
        String selection = "isFolder = 1 AND "
                + "entryIdentifier LIKE ?"
                + " AND trashTimestamp = 0";
        String[] selectionArgs = {filterStr};

        try {
            Cursor cur = queryBuilder.query(db,
                    null,
                    selection,
                    selectionArgs,
                    null, // group by
                    null, // having
                    null);
            List result = readAll(cur);
            cur.close();

            return result;
        } catch (SQLException e) {
            CrashLog.logWithThrowable("DirectoryTable", "Search folders SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    // Create a folder by name if it doesn't exist, return id.
    public long upsertFolder(Note entry) {
        Preconditions.checkNotNull(entry);

        SQLiteDatabase db = getWritableDb();
        // The update and the insert use the same values, so a reused row gets its parent, flag,
        // label and trash timestamp overwritten while its trashOriginId is left alone.
        ContentValues values = ContentValuesBuilder.create()
                .putLong("parentId", entry.getParentId())
                .putBoolean("isFolder", entry.getType() == 2)
                .putString("entryIdentifier", entry.getLabel())
                .putLong("trashTimestamp", entry.getTrashTimestamp())
                .build();

        // Updating scenario in which a folder with the same name in the same parent folder exists.
        String whereClause = "parentId = ? "
                + "AND isFolder = ? "
                + "AND entryIdentifier = ?";
        String[] whereArgs = {
                String.valueOf(entry.getParentId()),
                String.valueOf(entry.getType() == 2 ? 1 : 0),
                entry.getLabel()
        };

        try {
            long id;
            // Update first and insert only if nothing matched, so an existing folder with the same
            // name, parent and kind is reused, including a trashed one. Its trashTimestamp then
            // takes the entry's trashTimestamp. The lookup includes trash for that reason and yields
            // -1 if nothing is found.
            if (db.update(getTableName(), values, whereClause, whereArgs) == 0) {
                // Perform insert
                id = db.insertOrThrow(getTableName(), null, values);
            } else {
                // Fetch id of folder that exists
                Note existingFolder = findFolderByName(entry.getLabel(), entry.getParentId(), true);
                id = existingFolder != null ? existingFolder.getId() : -1L;
            }

            return id;
        } catch (SQLException e) {
            CrashLog.logWithThrowable("DirectoryTable", "Insert directory entry SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return -1L;
        }
    }

    public boolean upsertNote(String noteIdentifier, long fallbackParent) {
        // An existing note is moved instead of inserted again. A new note whose parent is missing,
        // not a folder, or trashed goes under root.
        Note existingEntry = findNote(noteIdentifier);
        if (existingEntry != null) {
            // The existing note is moved through moveEntry, which returns false if fallbackParent
            // isn't a folder findFolder can find. On this path there is no fallback to root.
            return moveToParentId(existingEntry, fallbackParent);
        }

        // Insert the new note
        Note parent = findFolder(fallbackParent);
        if (!isRootOrFolder(parent)) {
            parent = rootFolder;
        }
        SQLiteDatabase db = getWritableDb();
        ContentValues values = ContentValuesBuilder.create()
                .putLong("parentId", parent.getId())
                .putString("entryIdentifier", noteIdentifier)
                .putBoolean("isFolder", false)
                .build();
        try {
            db.insertOrThrow(getTableName(), null, values);
            return true;
        } catch (SQLException e) {
            CrashLog.logWithThrowable("DirectoryTable", "Upsert note entry SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    public boolean isFolderEntry(long id) {
        return isRootOrFolder(findFolder(id));
    }

    /**
     * Reserved ids 0 and 1 report true without deleting anything. For any other id, only a
     * matching folder row is removed, and false means none matched or the delete threw.
     */
    public boolean deleteFolder(long id) {
        return id == 0L
                || id == 1L
                || deleteWhere("id = ? AND isFolder = 1",
                new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * String.valueOf turns a null identifier into the text "null", so a null argument looks up a
     * note with that identifier instead of throwing.
     */
    public boolean hasNote(String noteIdentifier) {
        return findNote(String.valueOf(noteIdentifier)) != null;
    }

    /**
     * Stamps the row with TimeUtils.now() and records the entry's parentId as trashOriginId. With
     * setTrashParent the row also moves under trash (id 1); without it, the row stays where it is.
     * A nonzero timestamp makes filters on trashTimestamp = 0 skip the row.
     */
    public boolean moveToTrash(Note entry, boolean setTrashParent) {
        if (entry == null) {
            return false;
        }
        SQLiteDatabase db = getWritableDb();
        ContentValues values = ContentValuesBuilder.create()
                .putLongIf("parentId", 1L, setTrashParent)
                .putLong("trashTimestamp", TimeUtils.now())
                .putLong("trashOriginId", entry.getParentId())
                .build();
        String[] whereArgs = {String.valueOf(entry.getId())};

        try {
            int updated = db.update(getTableName(),
                    values,
                    "id = ?",
                    whereArgs);
            return (updated > 0);
        } catch (SQLException e) {
            CrashLog.logWithThrowable("DirectoryTable", "Move entry to trash SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    public boolean moveToTrashByIdentifier(String entryIdentifier, boolean setTrashParent) {
        return moveToTrash(findNote(entryIdentifier), setTrashParent);
    }

    /**
     * Returns the direct children of a parent, trashed ones included. The id != ? clause drops the
     * parent's own row, which matters for root and trash because each is its own parent: without
     * it, listChildren(0) would include root itself.
     */
    public List listChildren(long parentId) {
        SQLiteDatabase db = getReadableDb();
        SQLiteQueryBuilder queryBuilder = createQueryBuilder();
        String selection = "parentId = ? AND id != ?";
        String[] selectionArgs = {String.valueOf(parentId), String.valueOf(parentId)};

        try {
            Cursor cur = queryBuilder.query(db, null,
                    selection,
                    selectionArgs,
                    null, // group by
                    null, // having
                    null);
            List result = readAll(cur);
            cur.close();

            return result;
        } catch (SQLException e) {
            CrashLog.logWithThrowable("DirectoryTable", "Fetch children SQL exception", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    @Nullable
    public Note findFolder(long id) {
        if (id == 0L) {
            return rootFolder;
        } else if (id == 1L) {
            return trashFolder;
        }

        return findOne("id = ? AND isFolder = 1",
                new String[]{String.valueOf(id)});
    }

    @Nullable
    public Note findFolderByName(String name, long parentId, boolean includeTrash) {
        String trashClause = (includeTrash ? " >= 0" : " = 0");
        String selection = "entryIdentifier = ? AND parentId = ? AND isFolder = 1 AND trashTimestamp"
                + trashClause;
        return findOne(selection,
                new String[]{name, String.valueOf(parentId)});
    }

    @Nullable
    public Note findNote(String identifier) {
        String selection = "entryIdentifier = ? "
                + " AND isFolder = 0";
        return findOne(selection,
                new String[]{identifier});
    }

    public boolean folderExists(long id) {
        return findFolder(id) != null;
    }

    /**
     * Ignores trashed folders, so a trashed folder with the same name doesn't block a move or a
     * rename.
     */
    public boolean folderNameExists(String name, long parentId) {
        return findFolderByName(name, parentId, false) != null;
    }
}
