/*
 * Builds the RemoteViews for a note widget and pushes them to AppWidgetManager. updateWidget picks
 * between the empty state, which taps through to the configuration activity, and the note state,
 * which taps through to opening that note. Colors are applied last, so either state gets the same
 * scheme handling. updateBlankWidget only applies colors to a fresh layout.
 */
package com.selrovia.writenow.widget.note;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.broadcastreceiver.OpenNoteBroadcastReceiver;
import com.selrovia.writenow.widget.ui.WidgetColorScheme;

import app.model.Attachment;
import app.util.PendingIntentFlags;
import app.util.TimeUtils;

/**
 * Helper class that handles rendering the appropriate widget UI for a configured note.
 */
abstract class NoteWidgetViews {

    /**
     * RemoteViews records each call and replays it in the host, so the card background is set by
     * resource ID through the named setter.
     */
    private static void applyColors(RemoteViews views, WidgetColorScheme scheme) {
        // Fall back to the light scheme when none is given
        if (scheme == null) scheme = WidgetColorScheme.LIGHT;

        // A null scheme has already been replaced by LIGHT here, so every caller passing null gets
        // light colors.
        views.setInt(R.id.note_widget_card, "setBackgroundResource", scheme.getCardBackground());
        views.setTextColor(R.id.note_widget_item_title, scheme.getTitleTextColor().value());
        views.setTextColor(R.id.note_widget_item_timestamp, scheme.getSnippetTextColor().value());
        views.setTextColor(R.id.note_widget_item_snippet, scheme.getSnippetTextColor().value());
        views.setTextColor(R.id.note_widget_blank, scheme.getSnippetTextColor().value());
    }

    /**
     * Under one day since the change shows the time; for example, a note modified 3 hours ago
     * shows a time, and one modified 2 days ago shows a date.
     */
    private static String formatTime(long timestamp) {
        // Show the time of day for recent changes, otherwise the date
        return TimeUtils.elapsedSince(timestamp) < DateUtils.DAY_IN_MILLIS
            ? TimeUtils.formatTime(timestamp)
            : TimeUtils.formatDate(timestamp);
    }

    /**
     * Update the Note Widget UI using the provided arguments.
     *
     * @param context application context.
     * @param widgetManager the widget provider manager.
     * @param widgetId the widget ID being refreshed.
     * @param colorScheme the color scheme to use for the widget.
     * @param note the note to use if available, or null to show a default.
     */
    public static void updateWidget(Context context, AppWidgetManager widgetManager, int widgetId, WidgetColorScheme colorScheme, Attachment note) {
        // A new RemoteViews is built on every call, so nothing from an earlier render carries
        // over; each state sets all its own fields.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.note_widget);

        if (note == null) {
            // When there is no active note, clear the content and launch the configuration activity when tapped
            bindEmptyState(context, views, widgetId);
        } else {
            // Otherwise, populate with proper information
            bindNoteState(context, views, widgetId, note);
        }

        // Always apply colors to the view
        applyColors(views, colorScheme);

        // Refresh the widget UI with our constructed widget result
        widgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Update the Note Widget UI with a blank item.
     *
     * @param context application context.
     * @param widgetManager the widget manager.
     * @param widgetId the widget ID being refreshed.
     * @param colorScheme the color scheme to use for the widget.
     */
    public static void updateBlankWidget(Context context, AppWidgetManager widgetManager, int widgetId, WidgetColorScheme colorScheme) {
        // No visibility, text or click intent is set here, so the layout's own defaults show with
        // only the colors changed.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.note_widget);
        applyColors(views, colorScheme);
        widgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Hides the note content, shows the blank message and clears the texts, so no earlier title or
     * snippet stays visible.
     */
    private static void bindEmptyState(Context context, RemoteViews views, int widgetId) {
        views.setViewVisibility(R.id.note_widget_blank, View.VISIBLE);
        views.setViewVisibility(R.id.note_widget_item_content, View.GONE);
        views.setViewVisibility(R.id.note_widget_item_snippet, View.GONE);

        views.setTextViewText(R.id.note_widget_item_title, "");
        views.setTextViewText(R.id.note_widget_item_timestamp, "");
        views.setTextViewText(R.id.note_widget_item_snippet, "");

        // Setup the intent that can open the configuration activity
        final Intent intent = new Intent(context, NoteWidgetConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The request code is derived from the widget ID (widget 7 gets 4007), so each widget
        // keeps its own PendingIntent instead of replacing another widget's.
        views.setOnClickPendingIntent(R.id.note_widget_card, PendingIntent.getActivity(context, widgetId + 4000, intent, PendingIntentFlags.immutableFlag()));
    }

    /**
     * Shows the note content and hides the blank message, the reverse of bindEmptyState. The tap
     * broadcast uses widgetId + 3000 as its request code, keeping it apart from the configuration
     * intent for the same widget.
     */
    private static void bindNoteState(Context context, RemoteViews views, int widgetId, Attachment note) {
        // Rebind the data based on the note provided
        views.setViewVisibility(R.id.note_widget_blank, View.GONE);
        views.setViewVisibility(R.id.note_widget_item_content, View.VISIBLE);
        views.setViewVisibility(R.id.note_widget_item_snippet, View.VISIBLE);

        views.setTextViewText(R.id.note_widget_item_title, note.getTitle());
        // The modified time goes through formatTime, so it shows a time of day or a date depending
        // on its age.
        views.setTextViewText(R.id.note_widget_item_timestamp, formatTime(note.getModifiedTime()));
        views.setTextViewText(R.id.note_widget_item_snippet, note.getPreview());

        // Setup the intent that can open the selected note
        views.setOnClickPendingIntent(R.id.note_widget_card, PendingIntent.getBroadcast(context, widgetId + 3000, OpenNoteBroadcastReceiver.createOpenNoteFromWidgetIntent(context, note.getNoteId(), widgetId), PendingIntentFlags.immutableFlag()));
    }
}
