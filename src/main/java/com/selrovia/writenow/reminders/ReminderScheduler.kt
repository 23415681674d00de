/*
 * Schedules note reminders with AlarmManager and posts their notifications. addReminder,
 * cancelNoteReminder and restoreAlarms change or reread the reminder store, then call
 * scheduleNextAlarm, which sets one exact alarm for the earliest reminder after now. When that
 * alarm fires, handleAlarmIntent reads the intended time from the intent and passes it to
 * showDueReminders. That method notifies each due reminder whose note still exists, deletes the
 * due reminders and schedules the next alarm. On Android 12 and later, a missing exact-alarm
 * permission replaces the alarm with a notification that opens the system setting.
 */
package com.selrovia.writenow.reminders

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import com.selrovia.writenow.R
import com.selrovia.writenow.app.broadcastreceiver.OpenNoteBroadcastReceiver
import com.selrovia.writenow.app.notification.NotificationChannel
import com.selrovia.writenow.ui.color.UiColor
import app.notes.db.NotesDatabase
import app.model.Note
import preferences.PreferenceKeys
import preferences.PrefsStore
import tasks.AsyncTask
import app.util.TimeUtils
import app.util.PendingIntentFlags

class ReminderScheduler(private val context: Context) {
    /**
     * Each scheduler instance opens its own ReminderDatabase and keeps its reminder store for all
     * later queries.
     */
    private val reminderStore = ReminderDatabase(context).reminders()

    companion object {
        private fun getAlarmManager(context: Context): AlarmManager {
            return context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        }

        private fun computeNotificationId(noteId: String): Int {
            // Derives the notification id from the note id's hash plus a fixed offset. Int
            // addition wraps on overflow, so a large hash can give a negative id. The same note id
            // always maps to the same value, which lets cancelNotification remove what
            // showReminderNotification posted.
            return noteId.hashCode() + 9053
        }

        private fun getNotificationManager(context: Context): NotificationManager {
            return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        }

        @JvmStatic
        fun restoreAlarms(context: Context) {
            // Wraps scheduleNextAlarm in an AsyncTask on a fresh scheduler, so the alarm is set
            // again from the stored reminders.
            AsyncTask.of { ReminderScheduler(context).scheduleNextAlarm() }
                .execute()
        }

        fun cancelNotification(context: Context, noteId: String) {
            getNotificationManager(context).cancel(computeNotificationId(noteId))
        }

        fun buildExactAlarmSettingsIntent(context: Context): Intent {
            // The package URI targets this app's own exact-alarm page. The same action string is
            // put under two extra keys, once directly and once inside a bundle.
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + context.packageName))
            intent.putExtra(":settings:fragment_args_key", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
            intent.putExtra(":android:show_fragment_args", bundleOf(Pair(":settings:fragment_args_key", Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)))
            return intent
        }
    }

    private fun showDueReminders(now: Long) {
        // Looks up due reminders against the passed time. For an alarm, that is the time the alarm
        // was set for, not the current clock.
        val dueReminders = reminderStore.listDue(now)
        if (dueReminders.isNotEmpty()) {
            val noteDb = NotesDatabase(context)
            for (reminder in dueReminders) {
                val note = noteDb.noteDao().findById(reminder.noteId)
                // Reminders whose note is not found post nothing, but they are still deleted
                // below.
                if (note != null) {
                    showReminderNotification(reminder, note)
                }
            }
        }
        // Removes the reminders just handled before scheduleNextAlarm looks for the next one.
        reminderStore.deleteDueBefore(now)
        scheduleNextAlarm()
    }

    private fun createNotificationBuilder(): NotificationCompat.Builder {
        // On API 26 and later, notifications need a channel, so the reminders channel id is
        // passed.
        if (Build.VERSION.SDK_INT >= 26) {
            return NotificationCompat.Builder(context, NotificationChannel.REMINDERS.getId())
        } else {
            return NotificationCompat.Builder(context)
        }
    }

    private fun scheduleNextAlarm() {
        // Only the single earliest future reminder gets an alarm. Later ones are picked up each
        // time this runs again.
        val nextReminder = reminderStore.findNextAfter(TimeUtils.now())

        if (nextReminder != null) {
            val alarmManager = getAlarmManager(context)
            if (Build.VERSION.SDK_INT >= 31) {
                // Without the exact-alarm permission, nothing is scheduled and the stored
                // timestamp is left as it was. The user sees the permission notification instead.
                if (!alarmManager.canScheduleExactAlarms()) {
                    showExactAlarmPermissionNotification()
                    return
                }
                // Once the permission is granted, the permission notification is removed.
                getNotificationManager(context).cancel(9052)
            }

            val alarmTime = nextReminder.deliveryTime
            // The fire time is also placed in the PendingIntent. handleAlarmIntent then shows
            // reminders due up to that time, even if the alarm is delivered late.
            alarmManager.setExact(0, alarmTime, createAlarmIntent(alarmTime))
            PrefsStore.edit(context).putLong(PreferenceKeys.nextReminderAlarmTimestamp, alarmTime).apply()
            return
        }

        val now = TimeUtils.now()
        // With no future reminder, reminders that have already become due are shown right away.
        // Otherwise the alarm and the stored timestamp are cleared.
        if (reminderStore.listDue(now).isNotEmpty()) {
            showDueReminders(now)
        } else {
            // Built with the same request code and receiver as the scheduled alarm, so
            // AlarmManager can match it for cancelling. The time 0 is never scheduled.
            getAlarmManager(context).cancel(createAlarmIntent(0))
            PrefsStore.edit(context).remove(PreferenceKeys.nextReminderAlarmTimestamp).apply()
        }
    }

    private fun showExactAlarmPermissionNotification() {
        val notification = createNotificationBuilder()
            .setSmallIcon(R.drawable.ic_info_24dp)
            .setColor(UiColor.ACCENT.value())
            .setContentTitle(context.getString(R.string.reminder_alarm_permission_needed_notification_title))
            .setContentText(context.getString(R.string.reminder_alarm_permission_needed_notification_description))
            .setSubText(context.getString(R.string.notif_reminders_subtext))
            .setContentIntent(PendingIntent.getActivity(context, 9052, buildExactAlarmSettingsIntent(context), PendingIntentFlags.immutableFlag()))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setShowWhen(true)
            .setLocalOnly(false)
            .build()

        // Uses the fixed id 9052, also the content intent's request code. Repeated calls replace
        // the one notification, and scheduleNextAlarm can cancel it.
        getNotificationManager(context).notify(9052, notification)
    }

    /**
     * Every alarm PendingIntent uses request code 55342, so setExact replaces any earlier alarm
     * instead of adding a second one.
     */
    private fun createAlarmIntent(intendedAlarmTime: Long): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            55342,
            RemindersBroadcastReceiver.createAlarmIntent(context, intendedAlarmTime),
            PendingIntentFlags.immutableFlag()
        )
    }

    private fun showReminderNotification(reminder: ReminderParams, note: Note) {
        val builder = createNotificationBuilder()
        // One id per note, so a new reminder for the same note replaces its earlier notification.
        val notifId = computeNotificationId(reminder.noteId)

        builder
            .setSmallIcon(R.drawable.ic_calendar_24dp)
            .setColor(UiColor.ACCENT.value())
            .setContentTitle(note.title)
            .setContentText(note.preview)
            .setSubText(context.getString(R.string.notif_reminders_subtext))
            .setContentIntent(
                PendingIntent.getBroadcast(
                    context,
                    notifId,
                    OpenNoteBroadcastReceiver.createOpenNoteIntent(context, reminder.noteId),
                    PendingIntentFlags.immutableFlag()
                )
            )
            .setCategory(Notification.CATEGORY_REMINDER)
            .setWhen(reminder.deliveryTime)
            .setShowWhen(true)
            .setLocalOnly(false)

        // Persistent reminders stay until the user taps the dismiss action. Each one uses its
        // notification id as request code, so each note keeps its own dismiss intent and extras.
        if (reminder.options.isPersistent) {
            builder
                .setOngoing(true)
                .setAutoCancel(false)
                .addAction(
                    0,
                    context.getString(R.string.reminder_notifications_action_dismiss),
                    PendingIntent.getBroadcast(
                        context,
                        notifId,
                        RemindersBroadcastReceiver.createDismissIntent(context, reminder.noteId),
                        PendingIntentFlags.immutableFlag()
                    )
                )
        } else {
            // A non-persistent reminder disappears when the user taps it.
            builder.setAutoCancel(true)
        }

        getNotificationManager(context).notify(notifId, builder.build())
    }

    fun handleAlarmIntent(intent: Intent) {
        val intendedAlarmTime = RemindersBroadcastReceiver.getAlarmTime(intent)
        // A time of 0 means the intent carried no alarm time, and nothing is shown.
        if (intendedAlarmTime != 0L) {
            showDueReminders(intendedAlarmTime)
        }
    }

    fun addReminder(params: ReminderParams): Boolean {
        // If the insert fails, the current alarm is left untouched and false is returned.
        val inserted = reminderStore.insertReminder(params)
        if (inserted) {
            scheduleNextAlarm()
            return true
        }
        return false
    }

    fun cancelNoteReminder(noteId: String) {
        // Only stored reminders are removed. A notification already posted stays until
        // cancelNotification is called for the note.
        reminderStore.deleteByNoteId(noteId)
        scheduleNextAlarm()
    }

}
