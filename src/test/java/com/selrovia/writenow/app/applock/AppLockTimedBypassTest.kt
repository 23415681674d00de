package com.selrovia.writenow.app.applock

import android.app.NotificationManager
import android.content.Context
import app.applock.AppLockHelper
import com.selrovia.writenow.app.applock.bypass.AppLockTimedBypassManager
import com.selrovia.writenow.app.applock.surface.PinLockManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import preferences.PreferenceKeys
import preferences.PrefsStore

/** The timed "forgot PIN" bypass: pending for a day, then eligible for a day, then gone; redeeming it removes the PIN. */
@RunWith(RobolectricTestRunner::class)
class AppLockTimedBypassTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bypassWindowMovesFromPendingToEligibleToExpired() {
        PinLockManager(app).setPin("1234", false)
        val bypass = AppLockTimedBypassManager(app)
        bypass.startBypass()
        assertEquals(AppLockTimedBypassManager.State.PENDING, bypass.getBypassWindow()!!.getState())
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(1, shadowOf(notifications).allNotifications.size)

        requestedHoursAgo(25)
        assertEquals(AppLockTimedBypassManager.State.ELIGIBLE, bypass.getBypassWindow()!!.getState())
        bypass.resetSettings()
        assertFalse(AppLockHelper.isLockEnabled(app))

        PinLockManager(app).setPin("1234", false)
        bypass.startBypass()
        requestedHoursAgo(49)
        assertNull(bypass.getBypassWindow())
        assertEquals(0L, PrefsStore.getLong(app, PreferenceKeys.timedBypassRequestedTimestamp))
        assertTrue(AppLockHelper.isLockEnabled(app))
    }

    /** The app reads the real clock, so the stored request time is moved back instead. */
    private fun requestedHoursAgo(hours: Long) = PrefsStore.edit(app)
        .putLong(PreferenceKeys.timedBypassRequestedTimestamp, System.currentTimeMillis() - hours * 3_600_000L).apply()
}
