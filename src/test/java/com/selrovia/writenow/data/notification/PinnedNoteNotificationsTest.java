package com.selrovia.writenow.data.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.model.Attachment;

import com.selrovia.writenow.data.EntityActionBroadcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinnedNoteNotificationsTest {

    @Test
    public void pinnedNoteIsPostedAndTrashingTheNoteRemovesIt() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = context.getSystemService(NotificationManager.class);

        PinnedNoteNotifications.showNote(context, Attachment.newBuilder().setNoteId("n1").setFileName("n1.wnx").setTitle("Shopping").setPreview("milk").build());
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        assertTrue(NotificationPrefs.containsNote(context, "n1"));

        EntityActionBroadcast.broadcastNoteAction(context, EntityActionBroadcast.Action.TRASHED, "n1");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shadowOf(manager).getAllNotifications().size());
        assertFalse(NotificationPrefs.containsNote(context, "n1"));
    }
}
