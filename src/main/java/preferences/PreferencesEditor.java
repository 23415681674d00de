/*
 * Wraps a SharedPreferences.Editor so values are written only through typed preference constants.
 * Each put method maps the constant to its key string and returns this for chaining, and nothing
 * is saved until apply or commit is called.
 */
package preferences;

import android.content.SharedPreferences;

import preferences.Preference.BooleanPreference;
import preferences.Preference.IntPreference;
import preferences.Preference.LongPreference;
import preferences.Preference.StringPreference;

public class PreferencesEditor {

    private final SharedPreferences.Editor editor;

    public PreferencesEditor(SharedPreferences.Editor editor) {
        this.editor = editor;
    }

    /**
     * apply hands the write to SharedPreferences asynchronously; commit writes synchronously on
     * the calling thread, and this method returns void.
     */
    public void apply() {
        editor.apply();
    }

    public void commit() {
        editor.commit();
    }

    public PreferencesEditor putBoolean(BooleanPreference key, boolean value) {
        editor.putBoolean(key.getKey(), value);
        return this;
    }

    public PreferencesEditor putInt(IntPreference key, int value) {
        editor.putInt(key.getKey(), value);
        return this;
    }

    public PreferencesEditor putLong(LongPreference key, long value) {
        editor.putLong(key.getKey(), value);
        return this;
    }

    public PreferencesEditor putString(StringPreference key, String value) {
        editor.putString(key.getKey(), value);
        return this;
    }

    /**
     * Accepts any Preference type, because removal only needs the key.
     */
    public PreferencesEditor remove(Preference key) {
        editor.remove(key.getKey());
        return this;
    }

}
