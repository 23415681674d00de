/*
 * Checks for an app update and routes the outcome to an UpdateCallback. The caller then starts the
 * update flow, or finishes an update that is already downloaded, using the manager and info
 * objects that callback received. checkForUpdate must run first, since startUpdateFlow and
 * completeUpdate take what it produced. openPlayStoreListing is the fallback when the flow can't
 * start, and isAutoUpdateCheckEnabled gates automatic checks.
 */
package app.support;


import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.widget.Toast;

import com.selrovia.writenow.R;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.common.base.Preconditions;


import app.config.RemoteConfig;
import app.config.FeatureFlags;

public abstract class AppUpdater {
    public static void checkForUpdate(Context context, final UpdateCallback callback) {
        // A null callback throws here, before any check starts.
        Preconditions.checkNotNull(callback);

        final AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(context);

        Task task = appUpdateManager.getAppUpdateInfo();

        // This listener reports only failure, when the task is not successful; every other outcome is
        // sorted by the success listener below.
        task.addOnCompleteListener(updateTask -> {
            if (!updateTask.isSuccessful()) {
                callback.onCheckFailed();
            }
        });
        task.addOnSuccessListener(result -> {
            AppUpdateInfo appUpdateInfo = (AppUpdateInfo) result;
            // The downloaded test (installStatus 11) runs first, so that case wins even when
            // updateAvailability would also count as available.
            if (isUpdateDownloaded(appUpdateInfo)) {
                callback.onUpdateDownloaded(appUpdateManager, appUpdateInfo);
            } else if (isUpdateAvailable(appUpdateInfo)) {
                callback.onUpdateAvailable(appUpdateManager, appUpdateInfo);
            } else {
                callback.onNoUpdate();
            }
        });
    }

    public static void startUpdateFlow(Activity context, AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfos, int requestCode) {
        if (isUpdateAvailable(appUpdateInfos)) {
            try {
                // IMMEDIATE is tried before FLEXIBLE; if the info allows neither, nothing starts and no
                // callback runs.
                if (appUpdateInfos.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfos, AppUpdateType.IMMEDIATE, context, requestCode);
                } else if (appUpdateInfos.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    appUpdateManager.startUpdateFlowForResult(appUpdateInfos, AppUpdateType.FLEXIBLE, context, requestCode);
                }
            } catch (IntentSender.SendIntentException e) {
                // The caller supplied an Activity, so the fallback listing opens without the
                // new-task flag.
                openPlayStoreListing(context, false);
            }
        }
    }

    private static boolean isUpdateDownloaded(AppUpdateInfo appUpdateInfo) {
        return appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED;
    }

    private static boolean isUpdateAvailable(AppUpdateInfo appUpdateInfo) {
        return appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE || appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS;
    }

    public static void completeUpdate(AppUpdateManager appUpdateManager) {
        appUpdateManager.completeUpdate();
    }

    public static boolean openPlayStoreListing(Context context, boolean newTask) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.selrovia.writenow"));
        if (newTask) {
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context
            // that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // When no app can handle the listing intent, a toast is shown and false is returned
            // instead of throwing.
            Toast.makeText(context, R.string.error_cant_access_play_store, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static boolean isAutoUpdateCheckEnabled() {
        // Automatic checks run only when the local flag doesn't disable them and the remote config
        // turns them on.
        return !FeatureFlags.isFeatureDeltaEnabled()
                && RemoteConfig.getBoolean("app_automatic_update_check_enabled");
    }

    public interface UpdateCallback {
        void onCheckFailed();

        void onNoUpdate();

        void onUpdateDownloaded(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo);

        void onUpdateAvailable(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo);
    }
}
