/*
 * Dismisses the pinned-note notification for each note named in a trashed or deleted entity
 * broadcast. This also removes the stored entries, so later refreshes skip those notes.
 */
package com.selrovia.writenow.data.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.data.EntityActionBroadcast;

public class PinnedNoteEntityActionObserver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(EntityActionBroadcast.Action.TRASHED.is(action) || EntityActionBroadcast.Action.DELETED.is(action)) {
			for(String noteId : EntityActionBroadcast.getNoteIds(intent)) {
				PinnedNoteNotifications.dismiss(context, noteId);
			}
		}
	}
}
