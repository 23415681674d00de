/*
 * Base class for one database file. A subclass registers its tables and then calls open. open
 * fetches the shared helper for the file's absolute path and attaches it to every registered
 * table, so tables registered after open never get a helper.
 */
package app.database;

import android.content.Context;

import com.google.common.base.Preconditions;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class DatabaseManager {
    private final Context context;
    /**
     * Raw list of DbTable in registration order, which is also the order in which the helper
     * creates and migrates them.
     */
    private final List tables;
    private DatabaseHelper helper;

    public DatabaseManager(Context context) {
        this.context = context;
        tables = new ArrayList();
    }

    protected void registerTable(DbTable tableDelegate) {
        tables.add(tableDelegate);
    }

    public void close() {
        // Does not close the database or remove the shared helper; getDatabase fails from here on
        // until open runs again.
        helper = null;
    }

    /**
     * Closes the shared helper's connection; the next query opens the file again, so a database
     * file replaced on disk (a snapshot restore) is read from then on.
     */
    public void closeDatabase() {
        Preconditions.checkNotNull(helper).close();
    }

    public Context getContext() {
        return context;
    }

    protected SQLiteDatabase getDatabase() {
        // Throws NullPointerException with this message before open or after close.
        return Preconditions.checkNotNull(helper, "Database manager not initialized or already finished").getReadableDatabase();
    }

    protected abstract File getDatabaseFile();

    protected abstract int getVersion();

    protected void open() {
        // getDatabaseFile must not return null. The version and tables given here count only when
        // no helper exists yet for this path.
        helper = HelperRegistry.getOrCreateHelper(context, Preconditions.checkNotNull(getDatabaseFile()).getAbsolutePath(), getVersion(), tables);
        for (DbTable tableDelegate : (List<DbTable>) tables) {
            tableDelegate.attach(helper);
        }
    }
}
