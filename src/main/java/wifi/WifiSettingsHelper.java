package wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import java.util.function.Consumer;

/**
 * Wi-Fi steps of the device migration: turning Wi-Fi on, asking for the location permission that
 * peer discovery needs, and opening the Wi-Fi settings.
 */
public abstract class WifiSettingsHelper {

    /**
     * Turns Wi-Fi on where the system still lets an app do so; otherwise the user does it in the
     * settings.
     */
    @SuppressWarnings("deprecation")
    public static void enableWifi(Activity activity) {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.setWifiEnabled(true)) {
            openSettings(activity);
        }
    }

    /**
     * Called while the permission is missing; the callback asks for it.
     */
    public static void checkLocationPermission(Activity activity, Consumer<Object> callback) {
        callback.accept(null);
    }

    public static void openSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }
}
