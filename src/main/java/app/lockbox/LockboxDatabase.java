/*
 * Stores encrypted lockbox secrets in a single SQLite table, Secrets, whose rows hold an id,
 * category, keystore alias, timestamp and ciphertext. LockboxDatabase opens the file given by
 * LockboxFile at version 1 as soon as it is built. SecretTable turns rows into LockboxEntry
 * objects and back. Lookups return null on SQL errors and deletes log their failures. Upsert
 * updates the row for an id and category pair, or inserts one when none matched.
 */
package app.lockbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import app.database.DatabaseManager;
import app.database.DbTable;
import dbutil.ContentValuesBuilder;
import dbutil.CursorUtils;
import app.log.Logger;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.util.List;

class LockboxDatabase extends DatabaseManager {
  private final SecretTable secretTable = new SecretTable();

  public LockboxDatabase(Context context) {
    super(context);

    // The table is registered before open() so the manager already holds it when the database is
    // opened.
    registerTable(secretTable);

    open();
  }

  @Override
  protected int getVersion() {
    return 1;
  }

  @Override
  protected File getDatabaseFile() {
    return LockboxFile.getDatabaseFile(getContext());
  }

  public SecretTable getSecretTable() {
    return secretTable;
  }

  static class SecretTable extends DbTable {
    /**
     * A null id, category, alias or secret column makes checkNotNull throw; a missing timestamp
     * reads as 0.
     */
    private static LockboxEntry readEntry(Cursor cursor) {
      return LockboxEntry.builder()
          .withId(Preconditions.checkNotNull(CursorUtils.getString(cursor, "id", null)))
          .withCategory(Preconditions.checkNotNull(CursorUtils.getString(cursor, "category", null)))
          .withAlias(Preconditions.checkNotNull(CursorUtils.getString(cursor, "alias", null)))
          .withTimestamp(CursorUtils.getLong(cursor, "timestamp", 0))
          .withSecret(Preconditions.checkNotNull(CursorUtils.getString(cursor, "secret", null)))
          .build();
    }

    private static List readEntries(Cursor cursor) {
      ImmutableList.Builder<LockboxEntry> builder = ImmutableList.builder();
      // The cursor starts before the first row, so each row is read once and an empty cursor
      // yields an empty list.
      while (cursor.moveToNext()) {
        builder.add(readEntry(cursor));
      }
      return builder.build();
    }

    @Override
    public String getCreateSql() {
      // No key or unique constraint is declared, so several rows may share an id and category, or
      // an alias.
      return "CREATE TABLE "
          + getTableName()
          + " (id TEXT,category TEXT,alias TEXT,timestamp DATETIME,secret TEXT)";
    }

    @Override
    public String getTableName() {
      return "Secrets";
    }

    private boolean deleteWhere(String selection, String[] selectionArgs) {
      SQLiteDatabase db = getWritableDb();
      int numRowsDeleted = 0;
      try {
        numRowsDeleted = db.delete(getTableName(), selection, selectionArgs);
      } catch (SQLException e) {
        Logger.error("LockboxDatabase", "Delete entry failed", e);
        return false;
      }
      // True only when at least one row was removed; no match and a logged SQL error both give
      // false.
      return numRowsDeleted > 0;
    }

    private List queryEntries(String selection, String[] selectionArgs) {
      SQLiteDatabase db = getReadableDb();
      SQLiteQueryBuilder queryBuilder = newQueryBuilder();
      Cursor cursor = null;
      try {
        // Null columns select every column. An SQL error returns null, which callers must tell
        // apart from an empty list, and the cursor is closed in every case.
        cursor = queryBuilder.query(db, null, selection, selectionArgs, null, null, null);
        return readEntries(cursor);
      } catch (SQLException e) {
        Logger.error("LockboxDatabase", "Retrieve " + selection + " failed", e);
        return null;
      } finally {
        if (cursor != null) {
          cursor.close();
        }
      }
    }

    /**
     * At version 1 there is nothing to migrate, so both hooks do nothing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public void deleteCategory(String category) {
      SQLiteDatabase db = getWritableDb();
      try {
        // A failure is only logged; the caller gets no result either way.
        db.delete(getTableName(), "category = ?", new String[] {category});
      } catch (SQLException e) {
        Logger.error("LockboxDatabase", "Delete all of " + category + " failed", e);
      }
    }

    public boolean deleteAlias(String alias) {
      return deleteWhere("alias = ?", new String[] {alias});
    }

    public boolean deleteEntry(String id, String category) {
      return deleteWhere("id = ? AND category = ?", new String[] {id, category});
    }

    public LockboxEntry findByAlias(String alias) {
      List entries = queryEntries("alias = ?", new String[] {alias});
      if (entries == null || entries.isEmpty()) {
        return null;
      }

      // When several rows match, only the first one returned is used.
      return (LockboxEntry) entries.get(0);
    }

    public List findByCategory(String category) {
      return queryEntries("category = ?", new String[] {category});
    }

    public LockboxEntry findByIdAndCategory(String id, String category) {
      List entries = queryEntries("id = ? AND category = ?", new String[] {id, category});
      if (entries == null || entries.isEmpty()) {
        return null;
      }

      return (LockboxEntry) entries.get(0);
    }

    public boolean upsert(LockboxEntry entry) {
      SQLiteDatabase db = getWritableDb();

      ContentValues contentValues =
          ContentValuesBuilder.create()
              .put("id", entry.getId())
              .put("category", entry.getCategory())
              .put("alias", entry.getAlias())
              .put("timestamp", entry.getTimestamp())
              .put("secret", entry.getSecret())
              .build();

      try {
        String[] args = new String[] {entry.getId(), entry.getCategory()};
        // Update first; if no row matched id and category, the entry is new and is inserted.
        // Example: a first store of id n1 updates 0 rows and inserts, while storing n1 again
        // updates 1 row and skips the insert.
        if (db.update(getTableName(), contentValues, "id = ? AND category = ?", args) == 0) {
          db.insertOrThrow(getTableName(), null, contentValues);
        }
        return true;
      } catch (SQLException e) {
        Logger.error("LockboxDatabase", "Upsert entry failed", e);
        return false;
      }
    }

    private SecretTable() {}
  }
}
