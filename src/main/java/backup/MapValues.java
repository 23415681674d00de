package backup;

import java.util.Map;

/**
 * A helper class to simplify the task of parsing expected data types from a map and providing
 * reasonable defaults if the key doesn't exist.
 */
abstract class MapValues {
    /**
     * A null map or missing key gives the default, but a key that is present with a null or
     * non-numeric value throws NumberFormatException.
     */
    public static int getInt(Map<String, String> props, String key, int def) {
        return props != null && props.containsKey(key) ? Integer.parseInt(props.get(key)) : def;
    }

    public static long getLong(Map<String, String> props, String key, long def) {
        return props != null && props.containsKey(key) ? Long.parseLong(props.get(key)) : def;
    }

    /**
     * A key mapped to null returns null, not the default.
     */
    public static String getString(Map<String, String> props, String key, String def) {
        return props != null && props.containsKey(key) ? props.get(key) : def;
    }
}
