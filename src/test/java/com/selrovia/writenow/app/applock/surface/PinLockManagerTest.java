package com.selrovia.writenow.app.applock.surface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

/** Five wrong PINs lock the app for 30 minutes, even against the right PIN; once the lockout has passed it unlocks. */
@RunWith(RobolectricTestRunner.class)
public class PinLockManagerTest {
    @Test
    public void fiveFailuresLockOutUntilTheLockoutPasses() {
        Context app = RuntimeEnvironment.getApplication();
        PinLockManager pins = new PinLockManager(app);
        pins.setPin("2468", false);
        for (int i = 0; i < 5; i++) {
            assertFalse(pins.attemptUnlock("1111"));
        }
        assertTrue(pins.isLockedOut());
        assertEquals(0, pins.getRemainingAttempts());
        assertFalse(pins.attemptUnlock("2468"));

        // The app reads the real clock, so the stored lockout end is moved into the past.
        PrefsStore.edit(app).putLong(PreferenceKeys.lockoutUntilTimestamp, System.currentTimeMillis() - 1).apply();
        assertTrue(pins.attemptUnlock("2468"));
        assertEquals(5, pins.getRemainingAttempts());
    }
}
