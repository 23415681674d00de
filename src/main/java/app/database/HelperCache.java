/*
 * Keeps one shared DatabaseHelper per database name, so every caller asking for the same name gets
 * the same open helper.
 */
package app.database;

import android.content.Context;
import android.util.ArrayMap;

import java.util.List;
import java.util.Map;

/**
 * Helps manage opened instances of {@link DatabaseHelper} among instances of {@link DatabaseManager}
 */
abstract class HelperCache {

    private static final Map instances;

    static {
        instances = new ArrayMap();
    }

    /**
     * Keyed by name only: once a helper exists, later calls with another version or schema list
     * get the first helper unchanged.
     */
    public static synchronized DatabaseHelper getOrCreate(Context context, String databaseName, int version, List tableSchemas) {
        if (instances.containsKey(databaseName) == false) {
            instances.put(databaseName, new DatabaseHelper(context, databaseName, version, tableSchemas));
        }
        return (DatabaseHelper) instances.get(databaseName);
    }
}
