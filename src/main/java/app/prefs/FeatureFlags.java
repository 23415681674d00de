/*
 * Reads and clears one boolean setting, FEATURE_ENABLED, through SettingsStore. disable only
 * writes false, and nothing here sets it back to true.
 */
package app.prefs;

import android.content.Context;

import config.PrefKeys;

import settings.SettingsStore;

public abstract class FeatureFlags {
    public static void disable(Context context) {
        SettingsStore.edit(context).putBoolean(PrefKeys.FEATURE_ENABLED, false).apply();
    }

    public static boolean isEnabled(Context context) {
        return SettingsStore.getBoolean(context, PrefKeys.FEATURE_ENABLED);
    }
}
