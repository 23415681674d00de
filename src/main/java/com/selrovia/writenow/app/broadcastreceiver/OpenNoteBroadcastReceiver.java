/*
 * Turns an open-note request into one of three launches. When the overlay service is already
 * running, the note id and originating widget id are broadcast to it. When it is not running but
 * may start, it is started with that same note intent. Otherwise the composer activity opens the
 * note instead. The static factories build the explicit intents that carry these extras back into
 * onReceive.
 */
package com.selrovia.writenow.app.broadcastreceiver;

import app.overlay2.OverlayPermissionUtil;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.selrovia.writenow.app.composer.ComposerActivity;
import com.selrovia.writenow.nowpad.NowPadService;

public class OpenNoteBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_OPEN_NOTE =
            "com.selrovia.writenow.app.broadcastreceiver.OPEN_NOTE";

    private static final String NOTE_ID_EXTRA = "note_id";

    private static final String FROM_WIDGET_ID_EXTRA = "from_widget_id";

    public static Intent createOpenNoteIntent(Context context, String noteId) {
        Intent intent = new Intent(ACTION_OPEN_NOTE);
        intent.putExtra(NOTE_ID_EXTRA, noteId);
        // An explicit component means the broadcast is delivered only to this receiver class.
        intent.setComponent(new ComponentName(context, OpenNoteBroadcastReceiver.class));
        return intent;
    }

    public static Intent createOpenNoteFromWidgetIntent(Context context, String noteId,
            int widgetId) {
        return createOpenNoteIntent(context, noteId)
                .putExtra(FROM_WIDGET_ID_EXTRA, widgetId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with another action, or without a note id, are ignored entirely.
        if (ACTION_OPEN_NOTE.equals(intent.getAction()) && intent.hasExtra(NOTE_ID_EXTRA)) {
            String noteId = intent.getStringExtra(NOTE_ID_EXTRA);
            // Intents built by createOpenNoteIntent carry no widget id, so this falls back to 0.
            int widgetId = intent.getIntExtra(FROM_WIDGET_ID_EXTRA, 0);

            if (OverlayPermissionUtil.isServiceRunning(context)) {
                context.sendBroadcast(NowPadService.createNoteIntent(noteId, widgetId));
            } else if (OverlayPermissionUtil.canStart(context)) {
                OverlayPermissionUtil
                        .tryStartWithIntent(context,
                                NowPadService.createNoteIntent(noteId, widgetId));
            } else {
                Intent composerIntent = ComposerActivity.newLoadBuilder(context)
                        .setLoadNoteId(noteId)
                        .setWidgetId(widgetId)
                        .getIntent();
                context.startActivity(composerIntent);
            }
        }
    }

}
