/*
 * Reads a tree of folders and notes, read-only, from the SQLite file write_now_data in the app's
 * database directory. Callers construct it, may point it at another file with setDatabaseFile,
 * call open, then loadRoot, which loads folder row 1 and recurses through each folder's contents
 * string. Notes inside folders are wrapped as non-folder entries and loaded without their data
 * column; loadNote with withData true fetches the body.
 */
package app.legacy;

import android.content.Context;
import android.database.Cursor;

import com.google.common.base.o_2;
import com.google.common.collect.j_2;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;

import U3.LegacyFolder;
import U3.LegacyNote;

public class LegacyDatabaseReader {
  private final Context context;
  private SQLiteDatabase database;
  private File databaseFile;
  /**
   * Computed once from the default path, so it ignores any later setDatabaseFile.
   */
  private final boolean legacyDataPresent;

  public LegacyDatabaseReader(Context context) {
    this.context = context;
    this.legacyDataPresent = hasLegacyData(context);
    this.databaseFile = getDatabaseFile(context);
  }

  private static File getDatabaseFile(Context context) {
    return context.getDatabasePath("write_now_data");
  }

  public static boolean hasLegacyData(Context context) {
    return getDatabaseFile(context).exists();
  }

  private SQLiteQueryBuilder tableQuery(String table) {
    SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
    builder.setTables(table);
    return builder;
  }

  public LegacyFolder loadFolder(int id) {
    SQLiteQueryBuilder builder = this.tableQuery("folders");
    String[] selectionArgs = new String[]{String.valueOf(id)};
    // database stays null until open is called, so every load needs open first.
    Cursor cursor = builder.query(this.database, null, "rowid = ?", selectionArgs, null, null, null);
    if (cursor.getCount() <= 0) {
      cursor.close();
      return null;
    } else {
      cursor.moveToNext();
      String name = cursor.getString(cursor.getColumnIndex("name"));
      String contents = cursor.getString(cursor.getColumnIndex("contents"));
      cursor.close();
      j_2.a_2 children = j_2.D();
      // Entries are "f<rowid>" for sub-folders and "n<rowid>" for notes.
      String[] entries = contents.split("¬ ");
      int count = entries.length;

      for(int i = 0; i < count; ++i) {
        String entry = entries[i];
        if (entry.startsWith("f")) {
          // replace strips every 'f', and a non-numeric remainder throws NumberFormatException out
          // of the whole load; a missing row returns null and is left out.
          LegacyFolder folder = this.loadFolder(Integer.parseInt(entry.replace("f", "")));
          if (folder != null) {
            children.a(folder);
          }
        } else if (entry.startsWith("n")) {
          int noteId = Integer.parseInt(entry.replace("n", ""));
          LegacyNote note = this.loadNote(noteId, false);
          if (note != null) {
            // The leaf reuses the note's row id as its own id.
            children.a(LegacyFolder.builder().setId(noteId).setFolder(false).setNote(note).build());
          }
        }
      }

      return LegacyFolder.builder().setId(id).setFolder(true).setName(name).setChildren(children.k()).build();
    }
  }

  public LegacyNote loadNote(int id, boolean withData) {
    SQLiteQueryBuilder builder = this.tableQuery("notes");
    String[] selectionArgs = new String[]{String.valueOf(id)};
    Cursor cursor = builder.query(this.database, null, "rowid = ?", selectionArgs, null, null, null);
    if (cursor.getCount() == 0) {
      cursor.close();
      return null;
    } else {
      // Only the first matching row is read.
      cursor.moveToFirst();
      LegacyNote.Builder note = LegacyNote.builder().setType(cursor.getInt(cursor.getColumnIndex("type"))).setTitle(cursor.getString(cursor.getColumnIndex("title"))).setCreatedTime(cursor.getString(cursor.getColumnIndex("created_time"))).setLastModified(cursor.getString(cursor.getColumnIndex("last_modified"))).setPassword(cursor.getString(cursor.getColumnIndex("password")));
      if (withData) {
        note.setData(cursor.getString(cursor.getColumnIndex("data")));
      }

      cursor.close();
      return note.build();
    }
  }

  public LegacyFolder loadRoot() {
    return this.loadFolder(1);
  }

  public void open() {
    o_2.d(this.legacyDataPresent);
    this.database = SQLiteDatabase.openDatabase(this.databaseFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
  }

  public void setDatabaseFile(File file) {
    // Takes effect only when called before open.
    this.databaseFile = file;
  }
}
