/*
 * Posts the single ongoing recovery notification and drives its timeline with alarms.
 * showRecoveryStarted posts the started notice and schedules an alarm for the active time. That
 * alarm reaches the receiver, which calls showActiveNotice; it replaces the notice and schedules
 * an expiry alarm, which in turn cancels everything. All notices share one ID, so each post
 * replaces the previous one, and every post or cancel also sends a promotion refresh.
 */
package com.selrovia.writenow.data.encryption.recovery;

import notifications.NotificationSettings;

import app.promotion.PromotionController;

import app.util.PendingIntentFlags;
import app.util.TimeUtils;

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

public abstract class EncryptionKeyRecoveryNotifier {
    // Used both as the notification ID and as the request code of its pending intents
    private static final int NOTIFICATION_ID = 2395;

    /**
     * Returns true if the channel has been manually blocked by the user.
     */
    static boolean isSecurityChannelBlocked(Context context) {
        // Before Android N this always returns false, so recovery is never refused for the channel
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            && !NotificationSettings.isChannelEnabled(context, NotificationChannel.SECURITY);
    }

    static void cancelRecoveryNotices(Context context) {
        NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // AlarmManager matches pending intents by Intent.filterEquals, which ignores extras, so
        // the placeholder note ID and time still cancel the alarm scheduled with real values.
        alarmManager.cancel(createActiveAlarmIntent(context, "", 0));
        // The expired alarm has a different action from the active one, so it is a separate
        // pending intent and must be cancelled on its own.
        alarmManager.cancel(createExpiredAlarmIntent(context));

        PromotionController.sendRefresh(context);
    }

    private static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) Preconditions.checkNotNull(context.getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) Preconditions.checkNotNull(
            context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Shares a request code with the other pending intents here, but its action differs, so it
     * stays a distinct pending intent.
     */
    private static PendingIntent createActiveAlarmIntent(
        Context context,
        String noteId,
        long expirationMs
    ) {
        return PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID,
            EncryptionKeyRecoveryStateNotificationReceiver.createActiveIntent(
                context, noteId, expirationMs),
            PendingIntentFlags.immutableFlag()
        );
    }

    private static PendingIntent createExpiredAlarmIntent(Context context) {
        return PendingIntent.getBroadcast(
            context,
            NOTIFICATION_ID,
            EncryptionKeyRecoveryStateNotificationReceiver.createExpiredIntent(context),
            PendingIntentFlags.immutableFlag()
        );
    }

    /**
     * Tapping the notice opens the note, and dismissing it sends the cleared broadcast; it is
     * ongoing, and its channel is set only on Android O and later.
     */
    private static Notification.Builder buildRecoveryNotification(
        Context context,
        String noteId
    ) {
        Notification.Builder builder = new Notification.Builder(context);

        builder.setColor(UiColor.RED.value())
            .setContentIntent(
                PendingIntent.getBroadcast(
                    context,
                    NOTIFICATION_ID,
                    OpenNoteBroadcastReceiver.createOpenNoteIntent(context, noteId),
                    PendingIntentFlags.immutableFlag()
                )
            ).setDeleteIntent(
                PendingIntent.getBroadcast(
                    context,
                    NOTIFICATION_ID,
                    EncryptionKeyRecoveryStateNotificationReceiver.createClearedIntent(context),
                    PendingIntentFlags.immutableFlag()
                )
            )

            .setPriority(Notification.PRIORITY_HIGH)

            .setCategory(Notification.CATEGORY_STATUS)
            .setOngoing(true)
            .setLocalOnly(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(NotificationChannel.SECURITY.getId());
        }

        return builder;
    }

    /**
     * RTC uses wall-clock time and does not wake the device; the alarm may fire anywhere within
     * one hour after afterMs.
     */
    private static void scheduleAlarm(Context context, long afterMs, PendingIntent pendingIntent) {
        getAlarmManager(context).setWindow(
            AlarmManager.RTC,
            afterMs,
            AlarmManager.INTERVAL_HOUR,
            pendingIntent
        );
    }

    /**
     * atMs is when the alarm fires; expirationMs travels in the intent and becomes the expiry used by
     * showActiveNotice.
     */
    private static void scheduleActiveAlarm(
        Context context,
        String noteId,
        long atMs,
        long expirationMs
    ) {
        scheduleAlarm(context, atMs, createActiveAlarmIntent(context, noteId, expirationMs));
    }

    private static void scheduleExpiredAlarm(Context context, long atMs) {
        scheduleAlarm(context, atMs, createExpiredAlarmIntent(context));
    }

    private static void postNotification(Context context, Notification notification) {
        // Posting with the shared ID replaces whichever recovery notice is showing.
        getNotificationManager(context).notify(NOTIFICATION_ID, notification);
        PromotionController.sendRefresh(context);
    }

    static void showActiveNotice(Context context, String noteId, long expirationMs) {
        // A zero or negative expiry, such as a missing intent extra, posts nothing and schedules
        // no alarm.
        if (expirationMs <= 0) {
            return;
        }

        Notification notification = buildRecoveryNotification(
            context,
            noteId
        ).setSmallIcon(R.drawable.ic_lock_open_white_24dp)
            .setContentTitle(context.getString(R.string.encryption_key_recovery_notice_active_title))
            .setContentText(context.getString(
                R.string.encryption_key_recovery_notice_active_message_with_time,
                TimeUtils.formatDateTime(expirationMs)
            )).build();
        postNotification(context, notification);

        // The expiry alarm later makes the receiver cancel this notice and both alarms.
        scheduleExpiredAlarm(context, expirationMs);
    }

    /**
     * The message shows when recovery becomes active; the expiry is only forwarded in the active
     * alarm.
     */
    static void showRecoveryStarted(Context context, String noteId, long activeMs, long expirationMs) {
        Notification notification = buildRecoveryNotification(
            context,
            noteId
        ).setSmallIcon(R.drawable.ic_lock_open_white_24dp)
            .setContentTitle(
                context.getString(R.string.encryption_key_recovery_notice_started_title))
            .setContentText(context.getString(
                R.string.encryption_key_recovery_notice_started_message_with_time,
                TimeUtils.formatDateTime(activeMs)
            )).build();
        postNotification(context, notification);

        scheduleActiveAlarm(context, noteId, activeMs, expirationMs);
    }
}
