/*
 * Resolves a display name for the device once and caches it in preferences. A stored name wins;
 * otherwise a system setting is read, with a short slice of the installation id as fallback. The
 * result is trimmed and capped at 30 characters.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import preferences.PrefsStore;

import preferences.PreferenceKeys;

public abstract class DeviceNames {

    public static String getDeviceName(Context context) {
        String deviceName = PrefsStore.getString(context, PreferenceKeys.deviceName);
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = readSystemDeviceName(context);
            PrefsStore.edit(context).putString(PreferenceKeys.deviceName, deviceName).apply();
        }
        return deviceName;
    }

    private static String readSystemDeviceName(Context context) {
        String name;
        // From API 25 on, the device_name global setting is read; older releases fall back to
        // bluetooth_name.
        if (Build.VERSION.SDK_INT >= 25) {
            name = Settings.Global.getString(context.getContentResolver(), "device_name");
        } else {
            name = Settings.Global.getString(context.getContentResolver(), "bluetooth_name");
        }
        if (TextUtils.isEmpty(name)) {
            name = Installation.getInstallationId(context);
            // With no system name, the 24-character installation id is cut to its first 6
            // characters.
            name = TextFormatter.truncate(name, 6);
        }
        name = name.trim();
        return TextFormatter.truncate(name, 30);
    }
}
