/*
 * Keeps one exact wake-up alarm aimed at the earliest pending reminder and turns due reminders
 * into notifications. Every change to the reminder table (a save, a note removal or a delivery)
 * ends in scheduleNext. scheduleNext reads the next reminder after now, arms the alarm and records
 * its time in preferences. When the alarm fires, RemindersBroadcastReceiver passes the intent to
 * onAlarmTriggered. That call notifies each due reminder whose note still exists, deletes the due
 * rows and reschedules.
 */
package com.selrovia.writenow.reminders

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.os.bundleOf
import tasks.AsyncTask
import com.selrovia.writenow.R
import com.selrovia.writenow.app.broadcastreceiver.OpenNoteBroadcastReceiver
import com.selrovia.writenow.app.notification.NotificationChannel
import com.selrovia.writenow.ui.color.UiColor
import app.manifest.ManifestDatabaseManager
import app.model.Attachment
import preferences.PreferenceKeys
import preferences.PrefsStore
import app.util.PendingIntentFlags
import app.util.TimeUtils

class RemindersManager(context: Context) {
  private val context = context
  /**
   * Each mutation of this table below is followed by scheduleNext, so the armed alarm reflects the
   * table's current state.
   */
  private val repository = RemindersDatabase(this.context).table

  fun saveReminder(reminder: Reminder): Boolean {
    // On a failed insert the alarm is left untouched and false is returned.
    if (repository.insert(reminder)) {
      scheduleNext()
      return true
    }
    return false
  }

  fun removeNote(noteId: String) {
    repository.deleteByNoteId(noteId)
    scheduleNext()
  }

  fun onAlarmTriggered(intent: Intent) {
    val deliveryTime = RemindersBroadcastReceiver.deliveryTime(intent)
    // 0 is the default when the extra is absent, so an intent without a delivery time is ignored
    // rather than treated as due.
    if (deliveryTime == 0L) {
      return
    }

    deliverDueReminders(deliveryTime)
  }

  private fun deliverDueReminders(deliveryTime: Long) {
    // The cutoff is the alarm's delivery time, not the current clock.
    val dueReminders = repository.getDueBefore(deliveryTime)
    if (dueReminders.isNotEmpty()) {
      // A reminder whose note is no longer found gets no notification, but it is still deleted
      // below.
      val notesDb = ManifestDatabaseManager(context)
      dueReminders.forEach { reminder ->
        notesDb.noteTable.getNote(reminder.noteId)?.let { note ->
          showReminderNotification(reminder, note)
        }
      }
    }

    // Deleting after notifying removes every due reminder, shown or not; scheduleNext then arms
    // the following one.
    repository.deleteDueBefore(deliveryTime)
    scheduleNext()
  }

  private fun scheduleNext() {
    val nextReminder = repository.getNextAfter(TimeUtils.now())
    if (nextReminder != null) {
      val alarmManager = alarmManager(context)
      // From API 31, setExact throws SecurityException without exact-alarm permission, so a
      // settings prompt is posted instead and nothing is armed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        if (!alarmManager.canScheduleExactAlarms()) {
          showExactAlarmPermissionNotification()
          return
        }
        // Permission is present, so any earlier permission prompt is dismissed.
        notificationManager(context).cancel(NOTIFICATION_ID_EXACT_ALARM_SETTINGS)
      }

      // RTC_WAKEUP fires at the wall-clock deliveryTime even while the device sleeps; setting an
      // alarm with an equal PendingIntent replaces the existing one.
      alarmManager.setExact(AlarmManager.RTC_WAKEUP, nextReminder.deliveryTime, alarmPendingIntent(nextReminder.deliveryTime))
      PrefsStore.edit(context)
        .putLong(PreferenceKeys.nextReminderAlarmTimestamp, nextReminder.deliveryTime)
        .apply()
      return
    }

    // No upcoming reminder: deliver any that are already due before clearing the alarm
    val currentTimestamp = TimeUtils.now()
    // With nothing after now, reminders whose time has already passed (for example one saved with
    // a past time) are delivered at once; deliverDueReminders deletes them and calls back here,
    // where none remain and the alarm is cleared.
    if (repository.getDueBefore(currentTimestamp).isNotEmpty()) {
      deliverDueReminders(currentTimestamp)
      return
    }

    val alarmManager = alarmManager(context)
    // Cancel matches with Intent.filterEquals, which ignores extras, so the 0L delivery time still
    // finds the armed alarm.
    alarmManager.cancel(alarmPendingIntent(0L))
    PrefsStore.edit(context).remove(PreferenceKeys.nextReminderAlarmTimestamp).apply()
  }

  /**
   * Every alarm uses the same request code, so only one reminder alarm exists at a time.
   */
  private fun alarmPendingIntent(deliveryTime: Long): PendingIntent {
    return PendingIntent.getBroadcast(
      context,
      REQUEST_CODE_ALARM,
      RemindersBroadcastReceiver.alarmIntent(context, deliveryTime),
      PendingIntentFlags.immutableFlag()
    )
  }

  private fun createNotificationBuilder(): NotificationCompat.Builder {
    // Notification channels exist only from API 26; older builders take no channel id.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationCompat.Builder(context, NotificationChannel.REMINDERS.id)
    } else {
      NotificationCompat.Builder(context)
    }
  }

  private fun showExactAlarmPermissionNotification() {
    createNotificationBuilder()
      .setSmallIcon(R.drawable.ic_alarm)
      .setColor(UiColor.ACCENT.value())
      .setContentTitle(context.getString(R.string.reminder_exact_alarm_permission_title))
      .setContentText(context.getString(R.string.reminder_exact_alarm_permission_message))
      .setSubText(context.getString(R.string.manifest_reminders_notification_title))
      .setContentIntent(
        PendingIntent.getActivity(
          context,
          NOTIFICATION_ID_EXACT_ALARM_SETTINGS,
          exactAlarmSettingsIntent(context),
          PendingIntentFlags.immutableFlag()
        )
      )
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setShowWhen(true)
      .setLocalOnly(false)
      .build()
      .also { notification ->
        notificationManager(context).notify(NOTIFICATION_ID_EXACT_ALARM_SETTINGS, notification)
      }
  }

  private fun showReminderNotification(reminder: Reminder, note: Attachment) {
    val notificationBuilder = createNotificationBuilder()
    notificationBuilder
      .setSmallIcon(R.drawable.ic_notification_reminder)
      .setColor(UiColor.ACCENT.value())
      .setContentTitle(note.title)
      .setContentText(note.preview)
      .setSubText(context.getString(R.string.manifest_reminders_notification_title))
      .setContentIntent(
        PendingIntent.getBroadcast(
          context,
          notificationId(reminder.noteId),
          OpenNoteBroadcastReceiver.createOpenNoteIntent(context, reminder.noteId),
          PendingIntentFlags.immutableFlag()
        )
      )
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setWhen(reminder.deliveryTime)
      .setShowWhen(true)
      .setLocalOnly(false)

    // Persistent reminders stay until the user taps the clear action, which broadcasts
    // ACTION_CLEAR_NOTIFICATION back to RemindersBroadcastReceiver.
    if (reminder.options.isStickyEnabled) {
      notificationBuilder
        .setOngoing(true)
        .setAutoCancel(false)
        .addAction(
          0,
          context.getString(R.string.manifest_reminders_clear_notification),
          PendingIntent.getBroadcast(
            context,
            notificationId(reminder.noteId),
            RemindersBroadcastReceiver.clearNotificationIntent(context, reminder.noteId),
            PendingIntentFlags.immutableFlag()
          )
        )
    } else {
      notificationBuilder.setAutoCancel(true)
    }

    // The id is derived from the note, so a later reminder for the same note replaces its
    // notification, and cancelNotification can find it by note id alone.
    notificationManager(context).notify(notificationId(reminder.noteId), notificationBuilder.build())
  }

  companion object {
    private const val REQUEST_CODE_ALARM = 55342
    private const val NOTIFICATION_ID_BASE = 9053
    /**
     * Serves as both the notification id and the PendingIntent request code for the exact-alarm
     * prompt.
     */
    private const val NOTIFICATION_ID_EXACT_ALARM_SETTINGS = NOTIFICATION_ID_BASE - 1

    @JvmStatic
    fun refresh(context: Context) {
      // Rebuilds the alarm from the table through a fresh manager inside an AsyncTask, so callers
      // need no instance.
      AsyncTask.create {
        RemindersManager(context).scheduleNext()
      }
        .execute()
    }

    fun cancelNotification(context: Context, noteId: String) {
      notificationManager(context).cancel(notificationId(noteId))
    }

    private fun alarmManager(context: Context): AlarmManager {
      return context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    private fun notificationManager(context: Context): NotificationManager {
      return context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    private fun notificationId(noteId: String): Int {
      // Int addition wraps, so a large hashCode yields a negative id; for example, Int.MAX_VALUE
      // plus 9053 wraps below zero.
      return NOTIFICATION_ID_BASE + noteId.hashCode()
    }

    /**
     * Targets the system screen for granting exact-alarm permission to this package; both extras
     * pass the same action as a Settings fragment argument key.
     */
    fun exactAlarmSettingsIntent(context: Context): Intent {
      return Intent(
        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
        Uri.parse("package:${context.packageName}")
      ).apply {
        putExtra(
          ":settings:fragment_args_key",
          Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
        )
        putExtra(
          ":android:show_fragment_args",
          bundleOf(
            ":settings:fragment_args_key" to Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
          )
        )
      }
    }
  }
}
