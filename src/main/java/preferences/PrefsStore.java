/*
 * The app's one preferences store: reads the typed constants of PreferenceKeys from a single
 * SharedPreferences file, falling back to each constant's default, and writes them through a
 * PreferencesEditor. listen() turns a callback into a change listener that fires only for the
 * given keys.
 */
package preferences;

import android.content.Context;
import android.content.SharedPreferences;

import preferences.Preference.BooleanPreference;
import preferences.Preference.IntPreference;
import preferences.Preference.LongPreference;
import preferences.Preference.StringPreference;

public abstract class PrefsStore {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static PreferencesEditor edit(Context context) {
        return new PreferencesEditor(getPreferences(context).edit());
    }

    public static boolean contains(Context context, Preference key) {
        return getPreferences(context).contains(key.getKey());
    }

    public static boolean getBoolean(Context context, BooleanPreference key) {
        return getPreferences(context).getBoolean(key.getKey(), key.getDefaultValue());
    }

    public static int getInt(Context context, IntPreference key) {
        return getPreferences(context).getInt(key.getKey(), key.getDefaultValue());
    }

    public static long getLong(Context context, LongPreference key) {
        return getPreferences(context).getLong(key.getKey(), key.getDefaultValue());
    }

    public static String getString(Context context, StringPreference key) {
        return getString(context, key, key.getDefaultValue());
    }

    public static String getString(Context context, StringPreference key, String fallback) {
        return getPreferences(context).getString(key.getKey(), fallback);
    }

    /**
     * The returned listener must be registered on getPreferences(); SharedPreferences holds it
     * weakly, so the caller keeps a reference while it should fire.
     */
    public static SharedPreferences.OnSharedPreferenceChangeListener listen(Listener listener, Preference... keys) {
        return (preferences, changed) -> {
            for (Preference key : keys) {
                if (key.getKey().equals(changed)) {
                    listener.onChanged(key);
                }
            }
        };
    }

    public interface Listener {
        void onChanged(Preference key);
    }
}
