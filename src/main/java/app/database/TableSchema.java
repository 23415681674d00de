/*
 * Base for one table's schema and data access: subclasses supply the create SQL, the table name
 * and the upgrade and downgrade steps, and get database handles through the helper passed to
 * attach.
 */
package app.database;

import com.google.common.base.Preconditions;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

public abstract class TableSchema extends DbTable {
    public abstract String getCreateSql();
    public abstract String getTableName();

    private DatabaseHelper database;

    /**
     * For table notes and column id this gives notes.id.
     */
    public String qualifyName(String columnName) {
        return this.getTableName() + "." + columnName;
    }

    /**
     * attach must run first; until then database is null and checkNotNull throws
     * NullPointerException.
     */
    protected SQLiteDatabase getReadableDb() {
        Preconditions.checkNotNull(database);
        return database.getReadableDatabase();
    }

    protected SQLiteDatabase getWritableDb() {
        Preconditions.checkNotNull(database);
        return database.getWritableDatabase();
    }

    /**
     * Each call returns a fresh builder already limited to this table.
     */
    protected SQLiteQueryBuilder createQueryBuilder() {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(this.getTableName());
        return queryBuilder;
    }

    @Override
    void attach(DatabaseHelper database) {
        this.database = Preconditions.checkNotNull(database);
    }

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    public abstract void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
