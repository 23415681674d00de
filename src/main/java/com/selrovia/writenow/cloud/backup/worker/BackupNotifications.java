/*
 * Builds and posts the backup status notifications, all under one fixed id. Each new notification
 * therefore replaces the last, and cancelBackupNotification clears whichever one is showing.
 * Tapping any of them opens the cloud backup settings screen.
 */
package com.selrovia.writenow.cloud.backup.worker;

import app.util.PendingIntentFlags;
import app.util.TimeUtils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.notification.NotificationChannel;
import com.selrovia.writenow.cloud.backup.BackupUtils;
import com.selrovia.writenow.cloud.settings.CloudBackupSettingsGroup;
import com.selrovia.writenow.settings.SettingsActivity;

abstract class BackupNotifications {
    public static void cancelBackupNotification(Context context) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same id as postNotification, so this removes success and error notifications
        // alike.
        nm.cancel(4001);
    }

    private static Notification.Builder createNotificationBuilder(Context context) {
        // Tapping opens SettingsActivity on the cloud backup group; auto-cancel removes the
        // notification after the tap, and local-only keeps it off paired devices.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(PendingIntent.getActivity(
                        context,
                        3322,
                        SettingsActivity.createIntent(context, CloudBackupSettingsGroup.class),
                        PendingIntentFlags.immutableFlag()
                ))
                .setWhen(TimeUtils.now())
                .setShowWhen(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setCategory(Notification.CATEGORY_STATUS)
                .setAutoCancel(true)
                .setLocalOnly(true);

        // Notification channels exist only from Android O onward, so older releases skip the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NotificationChannel.BACKUPS.getId());
        }

        return builder;
    }

    private static void postNotification(Context context, Notification notification) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(4001, notification);
    }

    /**
     * The text shows the formatted time of the newest uploaded backup.
     */
    public static void showSuccessNotification(Context context, long latestBackupTimestamp) {
        Notification.Builder builder = createNotificationBuilder(context)
                .setSmallIcon(R.drawable.nt_backup_success)
                .setContentTitle(context.getString(R.string.nt_backup_success_title))
                .setContentText(context.getString(R.string.nt_backup_success_text, TimeUtils.formatDateTime(latestBackupTimestamp)));
        postNotification(context, builder.build());
    }

    public static void showGenericErrorNotification(Context context) {
        Notification.Builder builder = createNotificationBuilder(context)
                .setSmallIcon(R.drawable.nt_backup_failed)
                .setContentTitle(context.getString(R.string.nt_backup_failure_title))
                .setContentText(context.getString(R.string.nt_backup_failure_text));
        postNotification(context, builder.build());
    }

    public static void showErrorCodeNotification(Context context, int code) {
        // A zero message id means the code has no specific text, so the default failure text is
        // shown instead.
        int msgId = BackupUtils.messageIdForCode(code);
        Notification.Builder builder = createNotificationBuilder(context)
                .setSmallIcon(R.drawable.nt_backup_failed)
                .setContentTitle(context.getString(R.string.nt_backup_failure_title_code))
                .setContentText(context.getString(msgId != 0 ? msgId : R.string.nt_backup_failure_text_default));
        postNotification(context, builder.build());
    }
}
