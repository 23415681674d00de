/*
 * Key recovery: a stored request reads as pending, then active after 12 h and expired after
 * 24 h; the started notice schedules the active alarm, whose broadcast posts the active notice and
 * schedules the expiry alarm, whose broadcast cancels the notice.
 */
package com.selrovia.writenow.data.encryption.recovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import notifications.NotificationSettings;
import preferences.PreferenceKeys;
import preferences.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class KeyRecoveryTest {

    private static final long HOUR = 3600_000L;

    @Test
    public void recoveryMovesThroughItsStatesOnItsAlarms() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationSettings.setup(context);
        long now = System.currentTimeMillis();
        request(context, now);

        RecoveryInfo record = EncryptionKeyRecoveryManager.loadRecoveryRecord(context);
        assertEquals(EncryptionKeyRecoveryManager.State.PENDING, record.getState());
        assertEquals(now + 12 * HOUR, record.getActiveFrom());

        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        EncryptionKeyRecoveryNotifier.showRecoveryStarted(context, "note-1", record.getActiveFrom(), record.getActiveUntil());
        assertEquals(1, shadowOf(notifications).size());
        ShadowAlarmManager.ScheduledAlarm active = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(record.getActiveFrom(), active.triggerAtTime);

        // The active alarm fires.
        request(context, now - 13 * HOUR);
        assertEquals(EncryptionKeyRecoveryManager.State.ACTIVE,
                EncryptionKeyRecoveryManager.loadRecoveryRecord(context).getState());
        fire(context, active);
        assertEquals(1, shadowOf(notifications).size());
        ShadowAlarmManager.ScheduledAlarm expiry = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(expiry);
        assertEquals(record.getActiveUntil(), expiry.triggerAtTime);

        // The expiry alarm fires.
        request(context, now - 25 * HOUR);
        assertEquals(EncryptionKeyRecoveryManager.State.EXPIRED,
                EncryptionKeyRecoveryManager.loadRecoveryRecord(context).getState());
        fire(context, expiry);
        assertEquals(0, shadowOf(notifications).size());
    }

    private static void request(Context context, long requestedAt) {
        PrefsStore.edit(context)
                .putString(PreferenceKeys.keyRecoveryId, "note-1")
                .putString(PreferenceKeys.keyRecoveryLockboxAlias, "alias-1")
                .putLong(PreferenceKeys.keyRecoveryRequestedTimestamp, requestedAt)
                .commit();
    }

    private static void fire(Context context, ShadowAlarmManager.ScheduledAlarm alarm) {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        new EncryptionKeyRecoveryStateNotificationReceiver().onReceive(context, intent);
    }
}
