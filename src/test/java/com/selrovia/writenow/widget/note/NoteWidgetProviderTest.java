package com.selrovia.writenow.widget.note;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.manifest.ManifestDatabaseManager;
import app.model.Attachment;

import com.selrovia.writenow.R;
import com.selrovia.writenow.data.EntityActionBroadcast;
import com.selrovia.writenow.widget.ui.WidgetColorScheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class NoteWidgetProviderTest {

    @Test
    public void configuredWidgetShowsTheNoteTitleAfterTheNoteChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new ManifestDatabaseManager(context).getNoteTable()
                .upsertNote(Attachment.newBuilder().setNoteId("n1").setFileName("n1.wnx").setTitle("Shopping").setPreview("milk").build());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // The launcher binds the widget; Robolectric's createWidget would call onUpdate outside a broadcast.
        int widgetId = 1;
        AppWidgetManager.getInstance(context).bindAppWidgetIdIfAllowed(widgetId, new ComponentName(context, NoteWidgetProvider.class));
        NoteWidgetPrefs.saveState(context, widgetId, NoteWidgetPrefs.WidgetSettings.of("n1", WidgetColorScheme.LIGHT));

        EntityActionBroadcast.broadcastNoteAction(context, EntityActionBroadcast.Action.UPDATED, "n1");

        TextView title = null;
        for (int i = 0; i < 500 && (title == null || !"Shopping".contentEquals(title.getText())); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            View view = widgets.getViewFor(widgetId);
            title = view == null ? null : view.findViewById(R.id.note_widget_item_title);
        }
        assertEquals("Shopping", title.getText().toString());
    }
}
