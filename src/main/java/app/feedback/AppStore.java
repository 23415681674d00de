/*
 * Obtains a b_2 manager for the context, queries it and reports the answer through an
 * UpdateCallback, then lets the caller start or finish with the manager and info that the callback
 * handed out. checkForUpdate registers two listeners on one task: one reports failure, the other
 * sorts the result into downloaded, available or none. When starting throws SendIntentException,
 * the store listing page is opened instead.
 */
package app.feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.widget.Toast;

import com.selrovia.writenow.R;
import com.google.common.base.Preconditions;

import app.config.FeatureFlags;
import app.config.RemoteConfig;

import t8.a_2;
import t8.b_2;
import t8.c_2;

import w7.h_2;

public abstract class AppStore {

    /**
     * dispatchUpdateState calls exactly one of onNoUpdate, onUpdateDownloaded and
     * onUpdateAvailable per result it receives; onFailure is called from the other listener.
     */
    public interface UpdateCallback {
        void onNoUpdate();
        void onFailure();

        void onUpdateDownloaded(b_2 updateManager, a_2 updateInfo);
        void onUpdateAvailable(b_2 updateManager, a_2 updateInfo);
    }

    public static void checkForUpdate(Context context, UpdateCallback callback) {
        Preconditions.checkNotNull(callback);
        b_2 updateManager = c_2.a(context);
        h_2 updateTask = updateManager.d();
        updateTask.f(task -> handleUpdateResult(callback, task));
        updateTask.j(info -> dispatchUpdateState(callback, updateManager, (a_2) info));
    }

    public static void startUpdate(Activity activity, b_2 updateManager, a_2 updateInfo, int requestCode) {
        // Does nothing unless d() is 2 or 3; otherwise b(1) is tried before b(0), and if neither
        // holds nothing starts.
        if (!isUpdateAvailable(updateInfo)) {
            return;
        }
        try {
            if (updateInfo.b(1)) {
                updateManager.e(updateInfo, 1, activity, requestCode);
            } else if (updateInfo.b(0)) {
                updateManager.e(updateInfo, 0, activity, requestCode);
            }
        } catch (IntentSender.SendIntentException e) {
            // The activity itself is the context, so no new-task flag is added.
            openStoreListing(activity, false);
        }
    }

    private static boolean isDownloaded(a_2 updateInfo) {
        return updateInfo.a() == 11;
    }

    private static boolean isUpdateAvailable(a_2 updateInfo) {
        return updateInfo.d() == 2 || updateInfo.d() == 3;
    }

    public static void completeUpdate(b_2 updateManager) {
        updateManager.c();
    }

    private static void handleUpdateResult(UpdateCallback callback, h_2 task) {
        if (!task.s()) {
            callback.onFailure();
        }
    }

    private static void dispatchUpdateState(UpdateCallback callback, b_2 updateManager, a_2 updateInfo) {
        // The downloaded check comes first, so info whose a() is 11 reports onUpdateDownloaded
        // even when d() would also count as available.
        if (isDownloaded(updateInfo)) {
            callback.onUpdateDownloaded(updateManager, updateInfo);
        } else if (isUpdateAvailable(updateInfo)) {
            callback.onUpdateAvailable(updateManager, updateInfo);
        } else {
            callback.onNoUpdate();
        }
    }

    public static boolean openStoreListing(Context context, boolean newTask) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + context.getPackageName()));
        // Needed when context is not an Activity, since Android requires FLAG_ACTIVITY_NEW_TASK to
        // start an activity from outside one.
        if (newTask) {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(i);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.app_updater_no_play_store, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public static boolean isAutoUpdateCheckEnabled() {
        // True only when feature delta is off and the remote flag is on.
        return !FeatureFlags.isFeatureDeltaEnabled()
                && RemoteConfig.getBoolean("app_automatic_update_check_enabled");
    }

}
