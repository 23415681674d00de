/*
 * Receives the two reminder broadcasts and builds the explicit intents for them. The alarm intent
 * carries the delivery time that RemindersManager arms; on receipt, that time is read back and
 * handled in an AsyncTask. The clear intent carries a note id and cancels that note's notification
 * directly.
 */
package com.selrovia.writenow.reminders

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import tasks.AsyncTask

class RemindersBroadcastReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      ACTION_ALARM_TRIGGERED -> {
        AsyncTask.create {
          RemindersManager(context).onAlarmTriggered(intent)
        }
          .execute()
      }

      ACTION_CLEAR_NOTIFICATION -> {
        // A clear intent without a note id throws IllegalStateException here;
        // clearNotificationIntent always sets one.
        val noteId = checkNotNull(intent.getStringExtra(EXTRA_NOTE_ID))
        RemindersManager.cancelNotification(context, noteId)
      }
    }
  }

  companion object {
    const val ACTION_ALARM_TRIGGERED =
      "com.selrovia.writenow.reminders.ALARM_TRIGGERED"
    const val ACTION_CLEAR_NOTIFICATION =
      "com.selrovia.writenow.reminders.CLEAR_NOTIFICATION"

    private const val EXTRA_DELIVERY_TIME = "delivery_time"
    private const val EXTRA_NOTE_ID = "note_id"

    fun alarmIntent(context: Context, deliveryTime: Long): Intent {
      return Intent(ACTION_ALARM_TRIGGERED).apply {
        putExtra(EXTRA_DELIVERY_TIME, deliveryTime)
        // Setting the component makes the intent explicit, so it reaches only this receiver.
        component = ComponentName(context, RemindersBroadcastReceiver::class.java)
      }
    }

    fun deliveryTime(intent: Intent): Long {
      // Returns 0 when the extra is missing, which onAlarmTriggered treats as no alarm.
      return intent.getLongExtra(EXTRA_DELIVERY_TIME, 0L)
    }

    fun clearNotificationIntent(context: Context, noteId: String): Intent {
      return Intent(ACTION_CLEAR_NOTIFICATION).apply {
        putExtra(EXTRA_NOTE_ID, noteId)
        component = ComponentName(context, RemindersBroadcastReceiver::class.java)
      }
    }
  }
}
