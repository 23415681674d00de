package app.lockbox;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import androidx.annotation.NonNull;

import app.database.DatabaseManager;
import app.database.TableSchema;
import app.telemetry.CrashLog;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import dbutil.ContentValuesBuilder;
import dbutil.CursorUtils;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

import java.io.File;
import java.util.List;

/**
 * Owns the lockbox SQLite database; the constructor registers the Secrets table and opens the
 * database immediately.
 */
class LockboxDatabaseHelper extends DatabaseManager {
    private final SecretDao secretDao;

    public LockboxDatabaseHelper(Context context) {
        super(context);
        secretDao = new SecretDao();
        addTableSchema(secretDao);
        open();
    }

    @Override
    protected int getVersion() {
        // Schema version 1; the upgrade and downgrade hooks below do nothing, so raising this
        // alone changes no tables.
        return 1;
    }

    @Override
    protected File getDatabaseFile() {
        return LockboxFiles.getDatabaseFile(getContext());
    }

    public SecretDao getSecretDao() {
        return secretDao;
    }

    /**
     * Data access for the Secrets table; rows are keyed logically by the pair of id and category.
     */
    static class SecretDao extends TableSchema {

        @Override
        public String getTableName() {
            return "Secrets";
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @NonNull
        @Override
        public String getCreateSql() {
            // The table has no primary key or unique constraint, so upsert() alone keeps id and
            // category unique.
            return "CREATE TABLE " + getTableName() + " ("
                    + "id TEXT,"
                    + "category TEXT,"
                    + "alias TEXT,"
                    + "timestamp DATETIME,"
                    + "secret TEXT"
                    + ")";
        }

        /**
         * Returns null rather than an empty list when the query fails, so callers must check for
         * both.
         */
        private List queryList(String selection, String[] selectionArgs) {
            final SQLiteDatabase db = getReadableDb();
            final SQLiteQueryBuilder queryBuilder = createQueryBuilder();
            try (final Cursor cursor = queryBuilder.query(db, null, selection, selectionArgs, null, null, null)) {
                return readAll(cursor);
            } catch (SQLException e) {
                CrashLog.logError("LockboxDatabase", "Retrieve " + selection + " failed", e);
                return null;
            }
        }

        private boolean deleteWhere(String selection, String[] selectionArgs) {
            final SQLiteDatabase db = getWritableDb();
            try {
                final int numRows = db.delete(getTableName(), selection, selectionArgs);
                // True only if at least one row matched; a failed delete is logged and also
                // returns false.
                return numRows > 0;
            } catch (SQLException e) {
                CrashLog.logError("LockboxDatabase", "Delete entry failed", e);
            }
            return false;
        }

        public Secret findByIdAndCategory(String id, String category) {
            final List entries = queryList("id = ? AND category = ?", new String[]{id, category});
            // Only the first match is returned when duplicates exist.
            return entries == null || entries.isEmpty() ? null : (Secret) entries.get(0);
        }

        public Secret findByAlias(String alias) {
            final List entries = queryList("alias = ?", new String[]{alias});
            return entries == null || entries.isEmpty() ? null : (Secret) entries.get(0);
        }

        public List findByCategory(String category) {
            return queryList("category = ?", new String[]{category});
        }

        public boolean deleteByAlias(String alias) {
            return deleteWhere("alias = ?", new String[]{alias});
        }

        /**
         * Failures are only logged, so callers cannot tell a failed delete from an empty category.
         */
        public void deleteByCategory(String category) {
            final SQLiteDatabase db = getWritableDb();
            try {
                db.delete(getTableName(), "category = ?", new String[]{category});
            } catch (SQLException e) {
                CrashLog.logError("LockboxDatabase", "Delete all of " + category + " failed", e);
            }
        }

        public boolean deleteById(String id, String category) {
            return deleteWhere("id = ? AND category = ?", new String[]{id, category});
        }

        public boolean upsert(Secret entity) {
            final SQLiteDatabase db = getWritableDb();
            final ContentValues values = ContentValuesBuilder
                    .create()
                    .putString("id", entity.getId())
                    .putString("category", entity.getCategory())
                    .putString("alias", entity.getAlias())
                    .putLong("timestamp", entity.getTimestamp())
                    .putString("secret", entity.getSecret())
                    .build();
            String whereClause = "id = ? AND category = ?";
            String[] whereArgs = new String[]{entity.getId(), entity.getCategory()};

            // Try to update first
            try {
                // Update first, then insert only when nothing matched, which keeps a single row
                // per id and category.
                final int affectedRows = db.update(getTableName(), values, whereClause, whereArgs);
                if (affectedRows == 0) {
                    // Not existing, do insert
                    db.insertOrThrow(getTableName(), null, values);
                }
                return true;
            } catch (SQLException e) {
                CrashLog.logError("LockboxDatabase", "Upsert entry failed", e);
                return false;
            }
        }

        private static Secret fromCursor(Cursor cursor) {
            // Any null text column makes checkNotNull throw, so a partial row aborts the whole
            // read rather than being skipped.
            return Secret.builder()
                    .id(Preconditions.checkNotNull(CursorUtils.getString(cursor, "id", null)))
                    .category(Preconditions.checkNotNull(CursorUtils.getString(cursor, "category", null)))
                    .alias(Preconditions.checkNotNull(CursorUtils.getString(cursor, "alias", null)))
                    .timestamp(CursorUtils.getLong(cursor, "timestamp", 0L))
                    .secret(Preconditions.checkNotNull(CursorUtils.getString(cursor, "secret", null)))
                    .build();
        }

        private static List readAll(Cursor cursor) {
            final ImmutableList.Builder<Secret> builder = ImmutableList.builder();
            while (cursor.moveToNext()) {
                builder.add(fromCursor(cursor));
            }
            return builder.build();
        }

        private SecretDao() {
        }
    }
}
