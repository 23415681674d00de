/*
 * Static helpers that build the four typed preference constants from a key and a default. They are
 * public while the Preference constructors are package-private, so code in other packages can
 * still create constants.
 */
package preferences;

import preferences.Preference.BooleanPreference;
import preferences.Preference.IntPreference;
import preferences.Preference.LongPreference;
import preferences.Preference.StringPreference;

/**
 * Abstract and holding only static members, so it is not instantiated directly.
 */
public abstract class PreferenceFactory {

    public static BooleanPreference newBooleanPreference(String key, boolean defaultValue) {
        return new BooleanPreference(key, defaultValue);
    }

    public static IntPreference newIntPreference(String key, int defaultValue) {
        return new IntPreference(key, defaultValue);
    }

    public static LongPreference newLongPreference(String key, long defaultValue) {
        return new LongPreference(key, defaultValue);
    }

    public static StringPreference newStringPreference(String key, String defaultValue) {
        return new StringPreference(key, defaultValue);
    }

}
