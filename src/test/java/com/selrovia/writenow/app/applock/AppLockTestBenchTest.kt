package com.selrovia.writenow.app.applock

import android.app.Activity
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.selrovia.writenow.app.applock.surface.AppLockTestActivity
import com.selrovia.writenow.app.applock.surface.PinLockManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app-lock test bench: its lockout buttons set and clear the real lockout, and its state card follows. */
@RunWith(RobolectricTestRunner::class)
class AppLockTestBenchTest {
    @Test
    fun benchTriggersAndClearsTheLockout() {
        val app = RuntimeEnvironment.getApplication()
        val pins = PinLockManager(app)
        pins.setPin("1234", false)
        val bench = Robolectric.buildActivity(AppLockTestActivity::class.java).setup().get()
        settle()

        tap(bench, "Trigger Lockout")
        assertTrue(pins.isLockedOut)
        assertTrue(texts(bench).contains("5 / 5"))
        tap(bench, "Clear Lockout")
        assertFalse(pins.isLockedOut)
        assertTrue(texts(bench).contains("0 / 5"))
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Runs the click action of the composed button whose first line is [label]. */
    private fun tap(activity: Activity, label: String) {
        val node = clickableNodes(activity).first { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == label
        }
        node.click()
        settle()
    }
}
