/*
 * Keeps one DatabaseHelper per database path for the whole process, so every manager of the same
 * file shares it.
 */
package app.database;

import android.content.Context;
import android.util.ArrayMap;

import java.util.List;
import java.util.Map;

abstract class HelperRegistry {
    private static final Map helpers = new ArrayMap();

    /**
     * Synchronized because ArrayMap isn't thread-safe. The first caller's version and tables win,
     * and later calls for the same name get that helper whatever they pass.
     */
    public static synchronized DatabaseHelper getOrCreateHelper(Context context, String name, int version, List tables) {
        if (!helpers.containsKey(name)) {
            helpers.put(name, new DatabaseHelper(context, name, version, tables));
        }
        return (DatabaseHelper) helpers.get(name);
    }
}
