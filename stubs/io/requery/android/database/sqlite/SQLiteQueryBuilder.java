/*
 * Stand-in for io.requery:sqlite-android's SQLiteQueryBuilder (not served here): builds and runs
 * the query through the platform's android.database.sqlite.SQLiteQueryBuilder.
 */
package io.requery.android.database.sqlite;

import android.database.Cursor;

public class SQLiteQueryBuilder {
    private final android.database.sqlite.SQLiteQueryBuilder platform = new android.database.sqlite.SQLiteQueryBuilder();

    public void setTables(String inTables) {
        platform.setTables(inTables);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder) {
        return platform.query(db.platform, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
    }

    public Cursor query(SQLiteDatabase db, String[] projectionIn, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
        return platform.query(db.platform, projectionIn, selection, selectionArgs, groupBy, having, sortOrder, limit);
    }
}
