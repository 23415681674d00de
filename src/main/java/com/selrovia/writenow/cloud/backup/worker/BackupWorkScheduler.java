/*
 * Controls the unique work named "backup-sync-work" that runs BackupSyncWork: scheduling it
 * periodically, forcing a one-time run, cancelling it while recording a status and reason, and
 * gating it on remote config and client version. Scheduling and cancelling also keep
 * automaticBackupsEnabled, workStatus and the related preferences in step, and BackupSyncWork reads these at
 * the start of each run.
 */
package com.selrovia.writenow.cloud.backup.worker;

import app.util.AppVersion;

import android.content.Context;

import androidx.core.content.ContextCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.config.FeatureFlags;
import app.config.RemoteConfig;
import app.log.Logger;

import preferences.PreferenceKeys;
import preferences.PreferencesEditor;
import preferences.PrefsStore;

import java.util.concurrent.TimeUnit;

public abstract class BackupWorkScheduler {

    /**
     * On a device the manifest's startup provider initialises WorkManager before the app runs; a
     * host that creates content providers only on first use (Robolectric) leaves it to this call.
     */
    private static synchronized WorkManager workManager(Context context) {
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context.getApplicationContext(), new Configuration.Builder().build());
        }
        return WorkManager.getInstance(context);
    }

    public static void resetBackupState(Context context) {
        // Cancels first, then removes the stored status, remark and failure count so the next
        // schedule starts from defaults.
        cancelWorker(context);
        PrefsStore.edit(context)
                .putBoolean(PreferenceKeys.automaticBackupsEnabled, false)
                .remove(PreferenceKeys.workStatus)
                .remove(PreferenceKeys.workStatusRemark)
                .remove(PreferenceKeys.workFailedAttempts)
                .apply();
    }

    static void cancelWithErrorCodes(Context context, int status, int reason) {
        cancelWorker(context);
        // Saves the status and reason after cancelling so they stay readable; BackupSyncWork
        // passes status 4 for its own errors and 5 when retries run out.
        PrefsStore.edit(context)
                .putBoolean(PreferenceKeys.automaticBackupsEnabled, false)
                .putInt(PreferenceKeys.workStatus, status)
                .putInt(PreferenceKeys.workStatusRemark, reason)
                .apply();
    }

    private static void cancelWorker(Context context) {
        workManager(context).cancelUniqueWork("backup-sync-work");
        Logger.info("BackupWorker", "Worker canceled");
    }

    public static void enqueueForcedRun(Context context) {
        // The force-run flag makes BackupSyncWork skip its recency check in the idle state.
        Data data = new Data.Builder()
                .putBoolean("force-run", true)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupSyncWork.class)
                .setInputData(data)
                .build();

        workManager(context).enqueue(request);
        Logger.info("BackupWorker", "Forcing worker to run");
    }

    public static boolean isClientVersionSupported(Context context) {
        // When this flag is on, the version check is skipped entirely.
        if (FeatureFlags.isEnabled()) {
            return true;
        }
        long minimumClientVersion = RemoteConfig.getLong("cloud_backup_min_client_version");
        // A configured -1 rejects every version; otherwise, e.g., a minimum of 120 rejects version
        // code 118 and accepts 120.
        if (minimumClientVersion == -1) {
            return false;
        } else {
            return AppVersion.getVersionCode(context) >= minimumClientVersion;
        }
    }

    public static boolean isFeatureEnabled() {
        return FeatureFlags.isCloudBackupEntitled() && RemoteConfig.getBoolean("cloud_backup_enabled");
    }

    public static boolean isWorkRunning(Context context) {
        // Attach an empty listener to the unique work before reading the running flag
        workManager(context).getWorkInfosForUniqueWork("backup-sync-work")
                .addListener(() -> {
                }, ContextCompat.getMainExecutor(context));

        // BackupSyncWork.doWork writes this flag: it is set once the run's gates pass and cleared
        // in its finally block.
        return PrefsStore.getBoolean(context, PreferenceKeys.workIsRunning);
    }

    /**
     * Runs at process start: schedules the work again, with the current constraints, when
     * automatic backups are on, and does nothing otherwise.
     */
    public static void start(Context context) {
        if (PrefsStore.getBoolean(context, PreferenceKeys.automaticBackupsEnabled)) {
            scheduleWorker(context);
        }
    }

    public static void scheduleWorker(Context context) {
        if (!isFeatureEnabled()) {
            Logger.info("BackupWorker", "Cloud backup RC not enabled or entitled, cannot schedule");
            return;
        }

        PreferencesEditor editor = PrefsStore.edit(context);
        // Status 4 or 5 comes from cancelWithErrorCodes, which also clears automaticBackupsEnabled, so the
        // reset below applies only after such a cancellation.
        if (!PrefsStore.getBoolean(context, PreferenceKeys.automaticBackupsEnabled)) {
            int status = PrefsStore.getInt(context, PreferenceKeys.workStatus);
            // Reset a previous error state back to idle
            if (status == 4 || status == 5) {
                editor.putInt(PreferenceKeys.workStatus, 1)
                        .putBoolean(PreferenceKeys.workIsRunning, false)
                        .remove(PreferenceKeys.workStatusRemark)
                        .remove(PreferenceKeys.workFailedAttempts);
            }
        }

        // Saved in the same apply as any reset above.
        editor.putBoolean(PreferenceKeys.automaticBackupsEnabled, true).apply();

        boolean wifiOnly = PrefsStore.getBoolean(context, PreferenceKeys.wifiOnlySync);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(wifiOnly ? NetworkType.UNMETERED : NetworkType.CONNECTED) // Cloud backup does not work offline
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true)
                .build();

        // Runs every 6 hours, and BackupSyncWork checks the user's backup frequency itself, so
        // with longer frequencies a run just ends early in the idle state. With linear backoff,
        // retried runs wait 60, then 120, then 180 minutes.
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(BackupSyncWork.class, 6L, TimeUnit.HOURS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 60L, TimeUnit.MINUTES) // Linear backoff between retries
                .setInitialDelay(10L, TimeUnit.SECONDS)
                .build();

        // UPDATE keeps a single work under this name and applies the new constraints and period to
        // it instead of enqueuing a duplicate.
        workManager(context)
                .enqueueUniquePeriodicWork("backup-sync-work", ExistingPeriodicWorkPolicy.UPDATE, request);
        Logger.info("BackupWorker", "Worker scheduled");
    }
}
