/*
 * Holds one table's schema and migrations, and gives that table access to the database. The helper
 * arrives through attach, which DatabaseManager.open calls; until then getReadableDb and
 * getWritableDb throw NullPointerException.
 */
package app.database;

import com.google.common.base.Preconditions;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteQueryBuilder;

public abstract class DbTable {
    private DatabaseHelper helper;

    public String qualifyColumn(String column) {
        // Example: table "notes" and column "id" give "notes.id", which keeps columns apart in
        // joins where names repeat.
        return getTableName() + "." + column;
    }

    /**
     * Several statements may be joined with ';', since DatabaseHelper splits the text and runs
     * each part separately.
     */
    public abstract String getCreateSql();

    public abstract String getTableName();

    protected SQLiteDatabase getReadableDb() {
        return Preconditions.checkNotNull(helper).getReadableDatabase();
    }

    protected SQLiteDatabase getWritableDb() {
        return Preconditions.checkNotNull(helper).getWritableDatabase();
    }

    protected SQLiteQueryBuilder newQueryBuilder() {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(getTableName());
        return queryBuilder;
    }

    public abstract void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    void attach(DatabaseHelper helper) {
        this.helper = Preconditions.checkNotNull(helper);
    }
}
