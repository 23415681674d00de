package com.selrovia.writenow.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.manifest.ManifestDatabaseManager;
import app.model.Attachment;
import app.util.TimeUtils;

import com.selrovia.writenow.app.broadcastreceiver.OpenNoteBroadcastReceiver;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RemindersManagerTest {

    @Test
    public void savedReminderArmsAnAlarmWhoseFiringPostsANotificationThatOpensTheNote() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ManifestDatabaseManager notes = new ManifestDatabaseManager(context);
        notes.getNoteTable().upsertNote(Attachment.newBuilder().setNoteId("n1").setFileName("n1.wnx").setTitle("Shopping").setPreview("milk").build());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);

        Reminder reminder = Reminder.FACTORY.create("n1");
        reminder.setDeliveryTime(TimeUtils.now() + 60_000);
        assertTrue(new RemindersManager(context).saveReminder(reminder));

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(reminder.getDeliveryTime(), alarm.triggerAtTime);

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new RemindersBroadcastReceiver().onReceive(context, fired);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        for (int i = 0; i < 500 && posted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            posted = shadowOf(manager).getAllNotifications();
        }
        assertEquals(1, posted.size());
        assertEquals("Shopping", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(OpenNoteBroadcastReceiver.class.getName(), open.getComponent().getClassName());
        assertEquals("n1", open.getStringExtra("note_id"));
    }
}
