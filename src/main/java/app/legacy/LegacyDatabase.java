/*
 * Reads folders and notes from an older on-device SQLite database and turns them into ContentItem
 * and LogEntry objects. The constructor records the default file path and whether that file
 * exists. open() must run before any load call, because every query uses the handle it sets.
 * loadRootFolder starts at folder row 1, and loadFolder walks the folder tree recursively, loading
 * each child note without its body text.
 */
package app.legacy;

import android.content.Context;
import android.database.Cursor;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;

import model.ContentItem;
import model.LogEntry;

public class LegacyDatabase {

    private final Context context;
    /**
     * Captured once at construction from the default path and not rechecked when setDatabaseFile
     * changes the file.
     */
    private final boolean legacyExists;
    /**
     * Null until open() is called; each query hands it to the query builder.
     */
    private SQLiteDatabase database;
    private File databaseFile;

    public LegacyDatabase(Context context) {
        this.context = context;
        this.legacyExists = databaseExists(context);
        this.databaseFile = getDatabaseFile(context);
    }

    private static File getDatabaseFile(Context context) {
        return context.getDatabasePath("write_now_data");
    }

    public static boolean databaseExists(Context context) {
        return getDatabaseFile(context).exists();
    }

    private SQLiteQueryBuilder newQueryBuilder(String table) {
        SQLiteQueryBuilder query = new SQLiteQueryBuilder();
        query.setTables(table);
        return query;
    }

    /**
     * Returns null when no folders row has this rowid; otherwise builds a folder item whose
     * children are resolved one by one from the contents column.
     */
    public ContentItem loadFolder(int id) {
        SQLiteQueryBuilder query = newQueryBuilder("folders");
        String selection = "rowid = ?";
        String args[] = {String.valueOf(id)};
        Cursor cursor = query.query(database, null, selection, args, null, null, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
            return null;
        }
        cursor.moveToNext();
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String contents = cursor.getString(cursor.getColumnIndex("contents"));
        cursor.close();
        ImmutableList.Builder<ContentItem> items = ImmutableList.builder();
        // Content IDs are separated by "¬ "
        String[] ids = contents.split("¬ ");
        // Each id is a type letter followed by a rowid, e.g. contents "f2¬ n7" yields folder 2,
        // loaded recursively with its own children, then note 7. Ids with any other first letter
        // are ignored, and ids whose row is missing are dropped, so there can be fewer children
        // than ids.
        for (String contentId : ids) {
            if (contentId.startsWith("f")) {
                // A non-numeric remainder makes parseInt throw NumberFormatException.
                int folderId = Integer.parseInt(contentId.replace("f", ""));
                ContentItem folder = loadFolder(folderId);
                if (folder != null) {
                    items.add(folder);
                }
            } else if (contentId.startsWith("n")) {
                int noteId = Integer.parseInt(contentId.replace("n", ""));
                // Children are listed without their note body, so only metadata is read here.
                LogEntry note = loadNote(noteId, false);
                if (note != null) {
                    items.add(ContentItem.builder().id(noteId).folder(false).note(note).build());
                }
            }
        }
        return ContentItem.builder()
                .id(id)
                .folder(true)
                .name(name)
                .children(items.build())
                .build();
    }

    /**
     * Returns null when no notes row matches; when loadContent is false, content() is never called
     * on the builder and the data column is not read.
     */
    public LogEntry loadNote(int id, boolean loadContent) {
        SQLiteQueryBuilder query = newQueryBuilder("notes");
        String selection = "rowid = ?";
        String args[] = {String.valueOf(id)};
        Cursor cursor = query.query(database, null, selection, args, null, null, null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        cursor.moveToFirst();
        LogEntry.Builder note = LogEntry.builder()
                .type(cursor.getInt(cursor.getColumnIndex("type")))
                .title(cursor.getString(cursor.getColumnIndex("title")))
                .createdTime(cursor.getString(cursor.getColumnIndex("created_time")))
                .lastModified(cursor.getString(cursor.getColumnIndex("last_modified")))
                .passwordHash(cursor.getString(cursor.getColumnIndex("password")));
        if (loadContent) {
            note.content(cursor.getString(cursor.getColumnIndex("data")));
        }
        LogEntry entry = note.build();
        cursor.close();
        return entry;
    }

    public ContentItem loadRootFolder() {
        return loadFolder(1); // 1 = id of the root folder.
    }

    /**
     * Preconditions throws IllegalStateException when the file was absent at construction; the
     * handle is read-only, so this class never writes to the file.
     */
    public void open() {
        Preconditions.checkState(legacyExists);
        database = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(),
                null, SQLiteDatabase.OPEN_READONLY);
    }

    @SuppressWarnings("unused")
    public void setDatabaseFile(File file) {
        this.databaseFile = file;
    }

}
