/*
 * The version the app records in notes and snapshots is at least what their readers require, and
 * the debug switches follow the debuggable flag of the running app.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recordedVersionSatisfiesReaders() {
        // SnapshotReader refuses snapshots below 18; notes need at least 12.
        assertTrue(AppVersion.getVersionCode(app) >= 18);
    }

    @Test
    public void debugBuildFollowsDebuggableFlag() {
        assertFalse(AppVersion.isDebugBuild());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(AppVersion.isDebugBuild());
    }
}
