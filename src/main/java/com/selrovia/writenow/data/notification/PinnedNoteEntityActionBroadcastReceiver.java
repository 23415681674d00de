package com.selrovia.writenow.data.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.data.EntityActionBroadcast;

/**
 * Removes pinned-note notifications for notes that were trashed or deleted, one removal call per
 * entity id.
 */
public class PinnedNoteEntityActionBroadcastReceiver extends BroadcastReceiver {
    private static void removeEntities(Context context, String[] entityIds) {
        for (String id : entityIds) {
            PinnedNoteRemover.remove(context, id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other entity action is ignored, so restoring or editing a note leaves its pinned
        // notification in place.
        if (EntityActionBroadcast.Action.TRASHED.is(action) || EntityActionBroadcast.Action.DELETED.is(action)) {
            String[] entityIds = EntityActionBroadcast.getEntityIds(intent);
            removeEntities(context, entityIds);
        }
    }
}
