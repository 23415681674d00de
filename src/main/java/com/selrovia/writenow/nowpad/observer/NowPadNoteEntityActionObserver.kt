/*
 * Listens for entity-action broadcasts. When notes are trashed or deleted, it clears the stored
 * pinned-note and last-opened-note preferences if they point at any of the affected notes. Other
 * actions are ignored.
 */
package com.selrovia.writenow.nowpad.observer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.selrovia.writenow.data.EntityActionBroadcast
import preferences.PreferenceKeys
import preferences.PrefsStore

class NowPadNoteEntityActionObserver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        // Only TRASHED and DELETED actions are handled. Any other action falls through the when
        // and does nothing.
        when {
            EntityActionBroadcast.Action.TRASHED.`is`(action) ||
                    EntityActionBroadcast.Action.DELETED.`is`(action) -> {
                // Both stored ids are read once before the loop. A later match in the loop removes
                // the key but does not change these local copies.
                val pinnedNoteId: String? = PrefsStore.getString(context, PreferenceKeys.pinnedNote)
                val lastNoteId: String? = PrefsStore.getString(context, PreferenceKeys.lastOpenedNote)
                val updatedIds: Array<String?> = EntityActionBroadcast.getNoteIds(intent)

                // Every id in the broadcast is compared with both stored ids, and each match
                // removes its key in a separate apply. If the same id appears twice, the remove
                // simply runs again on a key that is already gone.
                for (id in updatedIds) {
                    if (id == pinnedNoteId) {
                        PrefsStore.edit(context).remove(PreferenceKeys.pinnedNote).apply()
                    }

                    if (id == lastNoteId) {
                        PrefsStore.edit(context).remove(PreferenceKeys.lastOpenedNote).apply()
                    }
                }
            }
        }
    }
}
