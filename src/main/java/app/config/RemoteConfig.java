/*
 * Reads configuration values from Firebase Remote Config, with an in-memory map of string
 * overrides that getBoolean, getLong and getString check first. Overrides live only in a static
 * map, so they last until they are removed, cleared or the process ends. Fetching goes through
 * fetchAndActivate, which records the reload time in preferences on success and reports the
 * outcome to an optional callback; fetch and resetToDefaults wrap it with changes to the minimum
 * fetch interval.
 */
package app.config;

import android.content.Context;
import android.util.ArrayMap;

import com.selrovia.writenow.R;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;

import java.util.Map;

import preferences.PreferenceKeys;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import preferences.PrefsStore;
import app.util.TimeUtils;

/**
 * Thin wrapper to access Firebase Remote Config configuration.
 */
public abstract class RemoteConfig {
    /**
     * The singleton overrides. If an override exists, it will have a priority over Firebase.
     */
    private static final Map overrides = new ArrayMap();

    /**
     * The default configuration values.
     */
    private static Map defaults;

    /**
     * Drops the fetch interval to 1 so this fetch skips the cache, then sets it back to 3600. The
     * fetch starts once the interval of 1 is applied, and the reset runs when the fetch finishes.
     */
    public static void fetch(Context context, FetchCallback fetchCallback) {
        // The listener runs on completion whether or not the new settings were applied, so the
        // fetch starts in both cases.
        getFirebaseInstance().setConfigSettingsAsync(new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(1).build())
                .addOnCompleteListener(task -> fetchAndActivate(context, success -> {
                    // fetchAndActivate calls this on success and on failure, so the interval
                    // returns to 3600 seconds once the fetch ends.
                    setFetchInterval(3600);
                    if (fetchCallback != null) {
                        fetchCallback.onComplete(success);
                    }
                }));
    }

    private static FirebaseRemoteConfig getFirebaseInstance() {
        return FirebaseRemoteConfig.getInstance();
    }

    public static boolean getBoolean(String key) {
        String override = (String) overrides.get(key);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
        // override text reads as false.
        if (override != null)
            return Boolean.parseBoolean(override);

        return getFirebaseInstance().getBoolean(key);
    }

    public static Map getDefaults(Context context) {
        // The XML resource is parsed on the first call and cached in the static field for later
        // calls.
        if (defaults == null)
            defaults = DefaultsXmlParser.getDefaultsFromXml(context, R.xml.remote_config_defaults);

        return defaults;
    }

    public static long getLong(String key) {
        String override = (String) overrides.get(key);
        // Long.parseLong throws NumberFormatException if the override is not a decimal long, for
        // example "10s".
        if (override != null)
            return Long.parseLong(override);

        return getFirebaseInstance().getLong(key);
    }

    public static String getRemoteString(String key) {
        // Skips the override map and reads Firebase directly.
        return getFirebaseInstance().getString(key);
    }

    public static String getString(String key) {
        String override = (String) overrides.get(key);
        return override != null ? override : getFirebaseInstance().getString(key);
    }

    public static boolean hasOverride(String key) {
        return overrides.containsKey(key);
    }

    public static void resetToDefaults(Context context) {
        // These three calls start back to back; none waits for the task of the one before it.
        getFirebaseInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        setFetchInterval(3600);
        fetchAndActivate(context, null);
    }

    private static void onFetchSuccess(Context context, FetchCallback fetchCallback, Boolean ignored) {
        // The Boolean from fetchAndActivate is ignored, so the callback gets true even when no new
        // values were activated.
        PrefsStore.edit(context).putLong(PreferenceKeys.remoteConfigsLastReloaded, TimeUtils.now()).apply();
        if (fetchCallback != null) {
            fetchCallback.onComplete(true);
        }
    }

    private static void onFetchFailure(FetchCallback fetchCallback, Exception exception) {
        if (fetchCallback != null) {
            // The exception is not passed on; the callback learns only false.
            fetchCallback.onComplete(false);
        }
    }

    public static void fetchAndActivate(Context context, FetchCallback fetchCallback) {
        getFirebaseInstance().fetchAndActivate()
                .addOnSuccessListener(o -> onFetchSuccess(context, fetchCallback, (Boolean) o))
                .addOnFailureListener(exception -> onFetchFailure(fetchCallback, exception));

    }

    public static void removeOverride(String key) {
        overrides.remove(key);
    }

    public static void clearOverrides() {
        overrides.clear();
    }

    private static void setFetchInterval(long intervalSeconds) {
        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        FirebaseRemoteConfigSettings remoteConfigSettings = settingsBuilder.setMinimumFetchIntervalInSeconds(intervalSeconds).build();
        getFirebaseInstance().setConfigSettingsAsync(remoteConfigSettings);
    }

    public static void putOverride(String key, String value) {
        overrides.put(key, value);
    }

    public interface FetchCallback {
        void onComplete(boolean success);
    }

}
