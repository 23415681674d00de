/*
 * Handles the note widget lifecycle callbacks. onUpdate moves rendering onto a background task,
 * and goAsync keeps the broadcast alive until every widget has been drawn and the database has
 * been closed. Each widget's stored settings decide whether it shows a note or the empty state.
 * Deletion clears stored settings, and restore moves them from old widget IDs to new ones, so the
 * preferences stay keyed by live IDs.
 */
package com.selrovia.writenow.widget.note;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.Context;

import com.google.common.base.Optional;

import tasks.AsyncTask;
import app.manifest.ManifestDatabaseManager;
import app.model.Attachment;

/**
 * The Note widget implementation that provides various behaviors for the widget lifecycle.
 */
public class NoteWidgetProvider extends AppWidgetProvider {
    /**
     * Blocking database reads happen here, so this is only called from the background task in
     * onUpdate.
     */
    private static void updateWidgets(Context context, AppWidgetManager appWidgetManager, ManifestDatabaseManager manifestDatabaseManager, final int[] widgetIds) {
        for (int appWidgetId : widgetIds) {
            // First we need to try and read the widget state
            final NoteWidgetPrefs.WidgetSettings prefs = NoteWidgetPrefs.loadState(context, appWidgetId);

            // If the widget has no saved state, show a default widget
            if (prefs == null) {
                // loadState returns null both when nothing is stored and when the stored value
                // cannot be parsed, so clearState also removes an unreadable entry.
                NoteWidgetViews.updateWidget(context, appWidgetManager, appWidgetId, null, null);
                NoteWidgetPrefs.clearState(context, appWidgetId);
            } else {
                // Make sure the note still exists
                Attachment note = manifestDatabaseManager.getNoteTable().getNote(prefs.getNoteId());

                if (note == null) {
                    // If the note was deleted, show a default widget instead of the note
                    // and make sure to delete the widget ID note association data
                    NoteWidgetViews.updateWidget(context, appWidgetManager, appWidgetId, prefs.getColorScheme(), null);
                    // The saved color scheme is used for this one render only; once the state is
                    // cleared, later refreshes take the null-settings branch.
                    NoteWidgetPrefs.clearState(context, appWidgetId);
                } else {
                    NoteWidgetViews.updateWidget(context, appWidgetManager, appWidgetId, prefs.getColorScheme(), note);
                }
            }
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Removing each deleted ID's entry keeps findWidgetIds from returning widgets that no
        // longer exist.
        for (int appWidgetId : appWidgetIds) {
            NoteWidgetPrefs.clearState(context, appWidgetId);
        }
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        super.onRestored(context, oldWidgetIds, newWidgetIds);

        // Only move state when the old and new widget IDs line up
        if (oldWidgetIds.length == newWidgetIds.length) {
            // Old and new IDs are paired by index; when the counts differ, nothing is moved and
            // the old entries stay under their old keys.
            for (int i = 0, len = oldWidgetIds.length; i < len; i++) {
                // Move the note association details to the new widgets
                NoteWidgetPrefs.moveState(context, oldWidgetIds[i], newWidgetIds[i]);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Without goAsync the receiver could be finished as soon as onUpdate returns, before the
        // background task has drawn anything.
        final BroadcastReceiver.PendingResult pendingResult = goAsync();
        // Opened before the task and closed only in onComplete, after all widgets are processed,
        // so it stays valid for the whole loop.
        final ManifestDatabaseManager manifestDatabaseManager = new ManifestDatabaseManager(context);

        AsyncTask
            .run(() -> { updateWidgets(context, appWidgetManager, manifestDatabaseManager, appWidgetIds); return Optional.absent(); })
            .onComplete(unused -> { manifestDatabaseManager.close(); pendingResult.finish(); })
            .start();
    }
}
