package com.selrovia.writenow.app.applock

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.applock.AppLockHelper
import app.applock.AppLockLifecycle
import com.selrovia.writenow.app.applock.surface.AppLockActivity
import com.selrovia.writenow.app.applock.surface.PinLockManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import preferences.PreferenceKeys
import preferences.PrefsStore
import java.time.Duration

/** The app lock: PIN setup on the pad, the lock on return after the timeout, attempts and unlock. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun setupScreenSavesTheConfirmedPin() {
        val controller = Robolectric.buildActivity(AppLockActivity::class.java,
            AppLockHelper.setupIntent(app, false)).setup()
        settle()
        type(controller.get(), "1234")
        tap(controller.get(), null) // the enter key: the last click target with neither text nor description
        type(controller.get(), "1234")
        assertTrue(controller.get().isFinishing)
        assertEquals(2, shadowOf(controller.get()).resultCode)
        assertTrue(AppLockHelper.isLockEnabled(app))
    }

    @Test
    fun returningAfterTheTimeoutLocksAndOnlyTheRightPinUnlocks() {
        PinLockManager(app).setPin("1234", false)
        AppLockHelper.setLockTimeout(app, 60_000L)
        AppLockHelper.recordBackgroundTime(app)
        val host = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(null, shadowOf(host.get()).nextStartedActivity)

        host.pause().stop()
        // Backgrounded 61 s ago: the app reads the real clock, so the stored time is moved back.
        PrefsStore.edit(app).putLong(PreferenceKeys.lastBackgroundTimestamp, System.currentTimeMillis() - 61_000L).apply()
        host.restart().start().resume()
        val lockIntent: Intent = shadowOf(host.get()).nextStartedActivity
        assertEquals(AppLockActivity::class.java.name, lockIntent.component!!.className)

        val lock = Robolectric.buildActivity(AppLockActivity::class.java, lockIntent).setup()
        settle()
        type(lock.get(), "9999")
        assertEquals(1, PinLockManager(app).failedAttempts)
        assertFalse(lock.get().isFinishing)
        // The wrong digits are cleared once the shake has played. Compose's delay() runs on kotlinx's
        // DefaultExecutor in real time, not on the host's paused looper clock, so real time passes first.
        Thread.sleep(2_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
        type(lock.get(), "1234")
        assertTrue(lock.get().isFinishing)
        assertEquals(4, shadowOf(lock.get()).resultCode)
        assertTrue(AppLockLifecycle.isUnlocked())
        assertEquals(0, PinLockManager(app).failedAttempts)
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    private fun type(activity: Activity, digits: String) = digits.forEach { tap(activity, it.toString()) }

    /** Runs the click action of the composed node showing [text] (null: the last one without text). */
    private fun tap(activity: Activity, text: String?) {
        val candidates = clickableNodes(activity).filter { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString()?.takeIf { it.isNotEmpty() } == text &&
                (text != null || node.config.getOrNull(SemanticsProperties.ContentDescription) == null)
        }
        val node = if (text == null) candidates.last() else candidates.first()
        node.click()
        settle()
    }
}
