/*
 * Keeps per-install identity in preferences. A random 24-character hex id is created on first
 * request, and that first creation logs an installation analytics event. The install timestamp
 * defaults to now on first read and is then backfilled in the background from the oldest stored
 * note. daysSinceInstall derives whole days from that timestamp.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import preferences.PrefsStore;

import app.telemetry.AnalyticsEvents;

import app.manifest.ManifestDatabaseManager;

import app.model.Attachment;

import preferences.PreferenceKeys;

import tasks.AsyncTask;

public abstract class Installation {
    /**
     * Runs as a background task: it opens the manifest database, takes the oldest note's timestamp
     * (-1 when there are no notes) and closes the database. On success it overwrites the stored
     * install time only when the value is positive.
     */
    public static void scheduleTimestampSync(final Context context) {
        AsyncTask.fromCallable(() -> {
            long timestamp = -1;
            ManifestDatabaseManager manifestDatabase =
                    new ManifestDatabaseManager(context);
            final Attachment note = manifestDatabase.getNoteTable().getOldestNote();
            if (note != null) {
                timestamp = note.getCreated();
            }
            manifestDatabase.close();
            return timestamp;
        }).onSuccess(result -> {
            long timestamp = (Long) result;
            if (timestamp > 0) {
                PrefsStore.edit(context)
                        .putLong(PreferenceKeys.installationTimestamp, timestamp)
                        .apply();
            }
        }).execute();
    }

    public static long daysSinceInstall(Context context) {
        long elapsed = TimeUtils.elapsedSince(getInstallTimestamp(context));
        // Integer division floors to whole days, so 47 hours elapsed gives 1.
        return elapsed / TimeUtils.ONE_DAY;
    }

    public static String getInstallationId(Context context) {
        String installationId = PrefsStore.getString(context, PreferenceKeys.installationId);
        // An empty id means none exists yet. The new id is saved before logInstallation runs,
        // because that method calls getInstallationId again and must find the stored id rather
        // than create another.
        if (TextUtils.isEmpty(installationId)) {
            installationId = RandomStrings.hexString(24);
            PrefsStore.edit(context)
                    .putString(PreferenceKeys.installationId, installationId)
                    .apply();
            logInstallation(context);
        }
        return installationId;
    }

    public static long getInstallTimestamp(Context context) {
        long timestamp = PrefsStore.getLong(context, PreferenceKeys.installationTimestamp);
        // Zero means no timestamp was ever stored. Now is saved at once so callers get a value
        // immediately, and the background sync may later replace it with an older note time.
        if (timestamp == 0) {
            timestamp = TimeUtils.now();
            PrefsStore.edit(context)
                    .putLong(PreferenceKeys.installationTimestamp, timestamp)
                    .apply();
            // Try to backfill the timestamp from the oldest stored note
            scheduleTimestampSync(context);
        }
        return timestamp;
    }

    /**
     * Sends an installation event with the current time, SDK level, app version code, installation
     * id and cipher support flag.
     */
    public static void logInstallation(Context context) {
        AnalyticsEvents.logEvent(
                context,
                "installation",
                BundleBuilder.create()
                        .putLong("timestamp", TimeUtils.now())
                        .putInt("android_version", Build.VERSION.SDK_INT)
                        .putInt("client_version", AppVersion.getVersionCode(context))
                        .putString("installation_id", getInstallationId(context))
                        .putBoolean(
                                "cipher_algorithm_supported",
                                com.selrovia.writenow.data.encryption.CipherFactory.isAvailable())
                        .getBundle());
    }
}
