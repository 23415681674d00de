/*
 * Decides whether the NowPad overlay service may run, and starts or stops it. On Android 6 and
 * later, access is checked with Settings.canDrawOverlays, and when it is missing a dialog offers
 * the overlay settings screen through the caller's callback. Earlier versions check
 * SYSTEM_ALERT_WINDOW through PermissionUtils. Every start goes through startNowPadService,
 * which sets the enabled preference, and stopNowPadService clears it. Because canStart requires
 * that preference, tryStart only restarts the service after an earlier explicit start.
 */
package app.overlay2;

import app.util.AppVersion;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import preferences.PrefsStore;

import com.selrovia.writenow.R;
import com.selrovia.writenow.nowpad.NowPadService;
import com.google.common.base.Preconditions;

import app.log.Logger;
import preferences.PreferenceKeys;
import app.permissions.PermissionUtils;
import app.dialog.DialogHelper;

public abstract class OverlayPermissionUtil {

    private static final String[] requiredPermissions = {
            Manifest.permission.SYSTEM_ALERT_WINDOW
    };

    /**
     * Lets the caller launch activities: onStartIntent receives the overlay settings intent, and
     * onComplete runs after the service has been started.
     */
    public interface OverlayCallback {
        void onComplete();

        void onStartIntent(Intent intent);
    }

    /**
     * Starts the service at once when permission is in place; otherwise only a dialog is shown and
     * onComplete is not called on that path. A null callback is accepted.
     */
    public static void startIfPermitted(Context context, OverlayCallback callback) {
        if (AppVersion.isMarshmallowOrLater()) {
            if (!Settings.canDrawOverlays(context)) {
                showOverlayDialog(context, callback);
                return;
            }
            startNowPadService(context, null);

            if (callback != null) {
                callback.onComplete();
            }
        } else {
            if (PermissionUtils.needsPermission(context, requiredPermissions)) {
                // This dialog only informs the user and has no listener, so the callback goes
                // unused here.
                showPermissionDialog(context);
                return;
            }
            startNowPadService(context, null);

            if (callback != null) {
                callback.onComplete();
            }
        }
    }

    /**
     * Opens the system overlay settings page for this app's own package.
     */
    public static Intent createOverlaySettingsIntent(Context context) {
        return new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())
        );
    }

    private static boolean isEnabledPreference(Context context) {
        return PrefsStore.getBoolean(context, PreferenceKeys.nowpadEnabled);
    }

    public static boolean canDrawOverlays(Context context) {
        // Before Android 6 this always reports true, with no runtime overlay check.
        return !AppVersion.isMarshmallowOrLater() || Settings.canDrawOverlays(context);
    }

    /**
     * Scans the running services for one whose class name equals NowPadService's; a missing
     * ActivityManager counts as not running.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null)
            return false;
        for (ActivityManager.RunningServiceInfo service
                : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (NowPadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static void showPermissionDialog(Context context) {
        DialogHelper.showDialog(
                context,
                R.string.dialog_grant_permission_title,
                R.string.dialog_grant_permission_message,
                R.string.ok
        );
    }

    /**
     * Only the positive button acts: on Android 6 and later, with a callback, it hands the
     * settings intent to the caller to start; cancel has no listener.
     */
    private static void showOverlayDialog(Context context, OverlayCallback callback) {
        DialogHelper.showDialogWithListeners(
                context,
                R.string.dialog_grant_permission_title,
                R.string.dialog_enable_overlay_message,
                R.string.ok,
                dialog -> {
                    if (AppVersion.isMarshmallowOrLater() && callback != null) {
                        Intent intent = createOverlaySettingsIntent(context);
                        callback.onStartIntent(intent);
                    }
                },
                R.string.cancel, null
        );
    }

    public static boolean tryStart(Context context) {
        return tryStartWithIntent(context, null);
    }

    /**
     * When canStart fails this returns false and does nothing else; otherwise any given intent is
     * aimed at NowPadService before it is started.
     */
    public static boolean tryStartWithIntent(Context context, Intent intent) {
        if (canStart(context)) {
            startNowPadService(context, intent);
            return true;
        }
        return false;
    }

    public static boolean canStart(Context context) {
        // Overlay must be permitted, enabled in preferences and not already running.
        return canDrawOverlays(context) && isEnabledPreference(context) && !isServiceRunning(context);
    }

    /**
     * A null intent is replaced with a plain one for NowPadService, and an intent with no
     * component is pointed at it, so a caller's extras reach the service.
     */
    private static void startNowPadService(Context context, Intent intent) {
        if (intent != null) {
            if (intent.getComponent() != null) {
                Preconditions.checkArgument(intent.getComponent().equals(new ComponentName(context, NowPadService.class)));
            } else {
                intent.setComponent(new ComponentName(context, NowPadService.class));
            }
        } else {
            intent = new Intent(context, NowPadService.class);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12+ (API 31) trying to start a foreground service while the app isn't visible will
            // throw ForegroundServiceStartNotAllowedException. Catch the case here and ignore.
            try {
                context.startForegroundService(intent);
            } catch (ForegroundServiceStartNotAllowedException ignore) {
                // This exception is thrown when the app is not in visible state.
                Logger.log(
                        "NowPadServiceUtil",
                        "NowPad foreground service stop was suppressed, app needs to be visible first");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android 8+ (API 26) start the service as foreground service.
            context.startForegroundService(intent);
        } else {
            // Below Android 8 the service is started as a plain started service.
            context.startService(intent);
        }

        // Remember that the overlay is enabled.
        PrefsStore.edit(context).putBoolean(PreferenceKeys.nowpadEnabled, true).apply();
    }

    /**
     * The preference is cleared before stopping, so canStart and tryStart refuse to bring the
     * service back until an explicit start.
     */
    public static void stopNowPadService(Context context) {
        PrefsStore.edit(context).putBoolean(PreferenceKeys.nowpadEnabled, false).apply();

        Intent intent = new Intent(context, NowPadService.class);
        context.stopService(intent);
    }
}
