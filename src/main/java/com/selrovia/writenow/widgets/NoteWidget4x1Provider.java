/*
 * Home-screen widget provider that hands both update and deletion callbacks to WidgetManager's
 * shared note-widget handlers. This gives it the same behaviour as the other sizes.
 */
package com.selrovia.writenow.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class NoteWidget4x1Provider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetManager.onUpdateNoteWidgetProvider(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        WidgetManager.onDeletedNoteWidgetProvider(context, appWidgetIds);
    }
}
