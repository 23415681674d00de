/*
 * Opens the database file. On creation or a version change it runs each registered table's create
 * SQL or migration hook, in registration order. Before handing out a database it makes sure the
 * file's parent directory exists.
 */
package app.database;

import android.content.Context;

import io.requery.android.database.sqlite.SQLiteDatabase;
import io.requery.android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.List;

class DatabaseHelper extends SQLiteOpenHelper {
    private final List tables;

    DatabaseHelper(Context context, String name, int version, List tables) {
        super(context, name, null, version);
        this.tables = tables;
    }

    private void ensureDirectoryExists() {
        File databaseFile = new File(getDatabaseName());
        // Runs only when the file is missing; the mkdirs result is ignored, and an existing
        // directory is left as it is.
        if (!databaseFile.exists()) {
            databaseFile.getParentFile().mkdirs();
        }
    }

    private static void executeStatements(SQLiteDatabase db, String statements) {
        // execSQL takes one statement, so the text is split on ';'. For example "A;B;" runs "A"
        // and then "B", because split drops trailing empty parts; a ';' inside a string literal
        // would split too.
        for (String query : statements.split(";")) {
            db.execSQL(query);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DbTable delegate : (List<DbTable>) tables) {
            executeStatements(db, delegate.getCreateSql());
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DbTable delegate : (List<DbTable>) tables) {
            // Every table receives the same old and new versions and decides for itself what to
            // change.
            delegate.onDowngrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (DbTable delegate : (List<DbTable>) tables) {
            delegate.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        ensureDirectoryExists();
        return super.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        ensureDirectoryExists();
        return super.getWritableDatabase();
    }
}
