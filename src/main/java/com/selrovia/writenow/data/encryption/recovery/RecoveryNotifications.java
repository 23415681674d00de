/*
 * Posts and clears the single security-channel notification for encryption key recovery and
 * schedules the alarms that move it between phases. Every notification, content intent, delete
 * intent and alarm here uses the same id, 2395, so each notification replaces the one before it.
 * The pending notification schedules an alarm for the active broadcast at activeFrom. The active
 * notification schedules an alarm for the expired broadcast at activeUntil. Both post paths and
 * cancelAll refresh the promotion banner after changing the notification.
 */
package com.selrovia.writenow.data.encryption.recovery;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.broadcastreceiver.OpenNoteBroadcastReceiver;
import com.selrovia.writenow.app.notification.NotificationChannel;
import com.selrovia.writenow.ui.color.UiColor;
import com.google.common.base.Preconditions;

import notification.NotificationSettings;

import promotion.PromotionBanner;

import app.util.TimeUtils;
import app.util.PendingIntentFlags;

public abstract class RecoveryNotifications {

    /**
     * Below API 24 this always returns false. On newer systems it asks the notification settings
     * whether the SECURITY channel is turned off.
     */
    static boolean isChannelDisabled(final Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && !NotificationSettings.isChannelEnabled(context, NotificationChannel.SECURITY);
    }

    static void cancelAll(final Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2395);

        final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager.cancel needs a PendingIntent that matches the scheduled one. Each is
        // rebuilt with the same request code and receiver intent factory that was used when
        // scheduling.
        alarms.cancel(createActivePendingIntent(context, "", 0));
        alarms.cancel(createExpiredPendingIntent(context));

        PromotionBanner.refresh(context);
    }

    private static AlarmManager getAlarmManager(final Context context) {
        return Preconditions.checkNotNull((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager getNotificationManager(final Context context) {
        return Preconditions.checkNotNull((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Wraps the receiver's active intent, carrying noteId and activeUntil, so the alarm broadcast
     * can show the active phase later.
     */
    private static PendingIntent createActivePendingIntent(final Context context,
                                                           final String noteId,
                                                           final long activeUntil) {
        return PendingIntent.getBroadcast(
                context,
                2395,
                EncryptionKeyRecoveryStateNotificationReceiver.createActiveIntent(context, noteId, activeUntil),
                PendingIntentFlags.immutableFlag());
    }

    private static PendingIntent createExpiredPendingIntent(final Context context) {
        return PendingIntent.getBroadcast(
                context,
                2395,
                EncryptionKeyRecoveryStateNotificationReceiver.createExpiredIntent(context),
                PendingIntentFlags.immutableFlag());
    }

    /**
     * Returns a builder that both show methods finish with their own icon, title and text.
     */
    private static Notification.Builder newNotificationBuilder(final Context context, final String noteId) {
        final Notification.Builder builder = new Notification.Builder(context);

        builder.setColor(UiColor.RED.value());

        // A tap sends a broadcast built to open the given note.
        builder.setContentIntent(PendingIntent.getBroadcast(
                context,
                2395,
                OpenNoteBroadcastReceiver.createOpenNoteIntent(context, noteId),
                PendingIntentFlags.immutableFlag()));

        // When the notification is dismissed, the receiver gets a cleared broadcast.
        builder.setDeleteIntent(PendingIntent.getBroadcast(
                context,
                2395,
                EncryptionKeyRecoveryStateNotificationReceiver.createClearedIntent(context),
                PendingIntentFlags.immutableFlag()));

        // Ongoing keeps the notification from being swiped away normally. setLocalOnly(false) lets
        // it be bridged to other devices.
        builder.setPriority(Notification.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_STATUS)
                .setOngoing(true)
                .setLocalOnly(false);

        // Notification channels exist only from API 26, so the channel id is set only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NotificationChannel.SECURITY.getId());
        }

        return builder;
    }

    private static void scheduleAlarm(final Context context, final long time, final PendingIntent intent) {
        // RTC does not wake the device, and the alarm may fire any time within one hour after the
        // requested time. For example, time 10:00 gives a window of 10:00 to 11:00.
        getAlarmManager(context).setWindow(AlarmManager.RTC, time, AlarmManager.INTERVAL_HOUR, intent);
    }

    private static void scheduleActiveAlarm(final Context context,
                                            final String noteId,
                                            final long activeFrom,
                                            final long activeUntil) {
        scheduleAlarm(context, activeFrom, createActivePendingIntent(context, noteId, activeUntil));
    }

    private static void scheduleExpiredAlarm(final Context context, final long activeUntil) {
        scheduleAlarm(context, activeUntil, createExpiredPendingIntent(context));
    }

    private static void postNotification(final Context context, final Notification notification) {
        // Posting with a fixed id replaces any earlier recovery notification instead of adding a
        // second one.
        getNotificationManager(context).notify(2395, notification);
        PromotionBanner.refresh(context);
    }

    static void showActiveNotification(final Context context, final String noteId, final long activeUntil) {
        // A non-positive activeUntil posts nothing and schedules no expiry alarm.
        if (activeUntil > 0) {
            final Notification notification = newNotificationBuilder(context, noteId)
                    .setSmallIcon(R.drawable.ic_notification_recovery)
                    .setContentTitle(context.getString(R.string.encryption_key_recovery_active_notification_title))
                    .setContentText(context.getString(
                            R.string.encryption_key_recovery_active_notification_text,
                            TimeUtils.formatDateTime(activeUntil)))
                    .build();
            postNotification(context, notification);
            // The expiry alarm is set only after the active notification is posted, so it fires no
            // earlier than activeUntil.
            scheduleExpiredAlarm(context, activeUntil);
        }
    }

    static void showPendingNotification(final Context context,
                                        final String noteId,
                                        final long activeFrom,
                                        final long activeUntil) {
        final Notification notification = newNotificationBuilder(context, noteId)
                .setSmallIcon(R.drawable.ic_notification_recovery)
                .setContentTitle(context.getString(R.string.encryption_key_recovery_pending_notification_title))
                .setContentText(context.getString(
                        R.string.encryption_key_recovery_pending_notification_text,
                        TimeUtils.formatDateTime(activeFrom)))
                .build();
        postNotification(context, notification);
        // Unlike the active path, this posts no matter what activeFrom is. The active-phase alarm
        // carries activeUntil forward for the next notification.
        scheduleActiveAlarm(context, noteId, activeFrom, activeUntil);
    }
}
