package com.selrovia.writenow.app.applock

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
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

/** The app-lock test bench (J28): its lockout buttons set and clear the real lockout. */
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
        tap(bench, "Clear Lockout")
        assertFalse(pins.isLockedOut)
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Runs the click action of the composed button whose first line is [label]. */
    private fun tap(activity: Activity, label: String) {
        val root = findRoot(activity.window.decorView) ?: error("no composition")
        val node = nodes(root.semanticsOwner.rootSemanticsNode).first { node ->
            node.config.contains(SemanticsActions.OnClick) &&
                node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text == label
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)

    private fun findRoot(view: View): RootForTest? = when {
        view is RootForTest -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRoot(view.getChildAt(it)) }
        else -> null
    }
}
