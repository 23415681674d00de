/*
 * Reacts to note trash and delete broadcasts. Trashing only cancels the notes' reminder
 * notifications and keeps their reminders. Deletion removes the reminders, rescheduling the alarm
 * once per note, inside a single AsyncTask.
 */
package com.selrovia.writenow.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import tasks.AsyncTask
import com.selrovia.writenow.data.EntityActionBroadcast

class RemindersNoteEntityActionBroadcastReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      EntityActionBroadcast.Action.TRASHED.intentAction -> {
        val noteIds = EntityActionBroadcast.getNoteIds(intent)
        cancelNotifications(context, noteIds)
      }

      EntityActionBroadcast.Action.DELETED.intentAction -> {
        val noteIds = EntityActionBroadcast.getNoteIds(intent)
        removeRemindersFor(context, noteIds)
      }
    }
  }

  private fun cancelNotifications(context: Context, noteIds: Array<String>) {
    // Cancelling notifications needs no database, so it runs directly in onReceive.
    noteIds.forEach { noteId ->
      RemindersManager.cancelNotification(context, noteId)
    }
  }

  private fun removeRemindersFor(context: Context, noteIds: Array<String>) {
    // An empty id list skips creating a manager and its database.
    if (noteIds.isNotEmpty()) {
      val remindersManager = RemindersManager(context)
      AsyncTask.create {
        noteIds.forEach { remindersManager.removeNote(it) }
      }
        .execute()
    }
  }
}
