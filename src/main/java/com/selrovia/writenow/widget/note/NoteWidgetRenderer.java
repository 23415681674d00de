/*
 * Builds the home-screen note widget's RemoteViews and hands them to AppWidgetManager.
 * updateWidget picks one of two states, either the empty state, whose tap opens
 * NoteWidgetConfigureActivity, or the note's title, time and preview, whose tap sends a broadcast
 * to OpenNoteBroadcastReceiver. After that it applies the colour scheme and pushes the views.
 * showPlaceholder pushes only the coloured bare layout. Each call starts from a new RemoteViews,
 * so what is pushed replaces the widget's whole previous view state.
 */
package com.selrovia.writenow.widget.note;

import app.model.Attachment;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.broadcastreceiver.OpenNoteBroadcastReceiver;
import com.selrovia.writenow.widget.ui.WidgetColorScheme;

import app.util.TimeUtils;
import app.util.PendingIntentFlags;

abstract class NoteWidgetRenderer {

    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                       WidgetColorScheme colorScheme, @Nullable Attachment attachment) {

        // A new RemoteViews starts from the layout's defaults, so both branches set the visibility
        // and text of every view they use instead of relying on earlier updates.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_note_layout);

        if (attachment == null) {
            showEmptyState(context, widgetView, appWidgetId);
        } else {
            showNoteContent(context, widgetView, appWidgetId, attachment);
        }

        // Colours are applied after either branch, and a null scheme falls back to LIGHT inside
        // applyScheme.
        applyScheme(widgetView, colorScheme);
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    public static void showPlaceholder(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                WidgetColorScheme scheme) {
        // No text, visibility or tap action is set here, so the layout's own defaults show until
        // updateWidget runs.
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_note_layout);
        applyScheme(widgetView, scheme);
        appWidgetManager.updateAppWidget(appWidgetId, widgetView);
    }

    private static void showEmptyState(Context context, RemoteViews widgetView, int appWidgetId) {
        widgetView.setViewVisibility(R.id.widget_note_empty, View.VISIBLE);
        widgetView.setViewVisibility(R.id.widget_note_title_status_container, View.GONE);
        widgetView.setViewVisibility(R.id.widget_note_snippet, View.GONE);
        // The texts are blanked explicitly so that whatever the layout defines for these views
        // never shows behind the empty message.
        widgetView.setTextViewText(R.id.widget_note_title, "");
        widgetView.setTextViewText(R.id.widget_note_status, "");
        widgetView.setTextViewText(R.id.widget_note_snippet, "");

        // Tapping an empty widget opens the configuration screen.
        Intent configureIntent = new Intent(context, NoteWidgetConfigureActivity.class);
        configureIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The request code is offset by 4000 here and by 3000 for opening a note, so both
        // PendingIntents stay distinct per widget, e.g. widget 12 uses 4012 to configure and 3012
        // to open.
        PendingIntent configurePendingIntent = PendingIntent.getActivity(context, appWidgetId + 4000,
                configureIntent, PendingIntentFlags.immutableFlag());
        widgetView.setOnClickPendingIntent(R.id.widget_note_container, configurePendingIntent);
    }

    private static void showNoteContent(Context context, RemoteViews widgetView, int appWidgetId,
                                        Attachment attachment) {
        widgetView.setViewVisibility(R.id.widget_note_empty, View.GONE);
        widgetView.setViewVisibility(R.id.widget_note_title_status_container, View.VISIBLE);
        widgetView.setViewVisibility(R.id.widget_note_snippet, View.VISIBLE);
        widgetView.setTextViewText(R.id.widget_note_title, attachment.getTitle());
        widgetView.setTextViewText(R.id.widget_note_status, formatTime(attachment.getModifiedTime()));
        widgetView.setTextViewText(R.id.widget_note_snippet, attachment.getPreview());

        Intent openNoteBroadcastIntent = OpenNoteBroadcastReceiver.createOpenNoteIntentFromWidget(context,
                attachment.getNoteId(), appWidgetId);
        // The tap goes through a broadcast rather than straight to an activity, and the per-widget
        // request code keeps each widget's note id extra from replacing another's.
        PendingIntent openNotePendingIntent = PendingIntent.getBroadcast(context, appWidgetId + 3000,
                openNoteBroadcastIntent, PendingIntentFlags.immutableFlag());

        widgetView.setOnClickPendingIntent(R.id.widget_note_container, openNotePendingIntent);
    }

    // Shows the time for notes changed within the last day, otherwise the date.
    private static String formatTime(long timestamp) {
        // Example: a note changed 5 hours ago is under DAY_IN_MILLIS (86,400,000 ms) and shows its
        // time, while one changed 30 hours ago shows its date.
        long timeSince = TimeUtils.elapsedSince(timestamp);

        return (timeSince < DateUtils.DAY_IN_MILLIS)
                ? TimeUtils.formatTime(timestamp)
                : TimeUtils.formatDate(timestamp);
    }

    private static void applyScheme(RemoteViews widgetView, WidgetColorScheme colorScheme) {
        if (colorScheme == null) {
            colorScheme = WidgetColorScheme.LIGHT;
        }

        // setInt calls setBackgroundResource on the container, so the scheme supplies a drawable
        // resource id, not a colour.
        widgetView.setInt(R.id.widget_note_container, "setBackgroundResource", colorScheme.getCardBackground());
        widgetView.setTextColor(R.id.widget_note_title, colorScheme.getTitleTextColor().value());
        // Status, snippet and empty message all share the snippet colour, and only the title uses
        // its own colour.
        widgetView.setTextColor(R.id.widget_note_status, colorScheme.getSnippetTextColor().value());
        widgetView.setTextColor(R.id.widget_note_snippet, colorScheme.getSnippetTextColor().value());
        widgetView.setTextColor(R.id.widget_note_empty, colorScheme.getSnippetTextColor().value());
    }


}
