/*
 * Stand-in for io.requery:sqlite-android's SQLiteDatabase, whose native SQLite can't load on the
 * JVM and which no registry serves here. It hands every call on to the platform's
 * android.database.sqlite.SQLiteDatabase (Robolectric's SQLite under tests), which supports FTS3.
 */
package io.requery.android.database.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

public final class SQLiteDatabase {
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;

    final android.database.sqlite.SQLiteDatabase platform;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase platform) {
        this.platform = platform;
    }

    public static SQLiteDatabase openDatabase(String path, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
    }

    public void execSQL(String sql) {
        platform.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return platform.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return platform.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return platform.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return platform.insert(table, nullColumnHack, values);
    }

    public long insert(String table, int conflictAlgorithm, ContentValues values) {
        return platform.insertWithOnConflict(table, null, values, conflictAlgorithm);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
        return platform.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return platform.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return platform.delete(table, whereClause, whereArgs);
    }

    public void close() {
        platform.close();
    }
}
