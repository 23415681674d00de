/*
 * Refreshes home screen widgets when notes they show are updated or deleted. It maps the note IDs
 * carried by the entity broadcast to bound widget IDs through NoteWidgetPrefs, then sends the
 * standard widget update broadcast to NoteWidgetProvider, which re-renders those widgets.
 */
package com.selrovia.writenow.widget.note;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.data.EntityActionBroadcast;

import app.util.WriteNowIntents;

public class NoteWidgetEntityActionBroadcastReceiver extends BroadcastReceiver {
    private static void refreshWidgets(Context context, String[] noteIds) {
        // An empty ID array skips both the preferences scan and the broadcast, as does finding no
        // bound widgets.
        if (noteIds.length > 0) {
            int[] widgetIds = NoteWidgetPrefs.findWidgetIdsByNoteIds(context, noteIds);
            if (widgetIds.length > 0) {
                Intent i = new Intent(context.getApplicationContext(), NoteWidgetProvider.class);
                // Using the system update action routes the intent into
                // NoteWidgetProvider.onUpdate, the same path the launcher uses.
                i.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
                context.sendBroadcast(WriteNowIntents.setWriteNowPackage(i));
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (EntityActionBroadcast.Action.UPDATED.is(action) || EntityActionBroadcast.Action.DELETED.is(action)) {
            String[] noteIds = EntityActionBroadcast.getNoteIds(intent);
            refreshWidgets(context, noteIds);
        }
    }
}
