/*
 * The first-run intro: once its logo and demo have played, Get Started with the overlay permission
 * in place starts the NowPad service, opens hotspot setup and marks the intro done (not shown again).
 */
package com.selrovia.writenow.app.nux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.settings.PrefsFlag;

import com.selrovia.writenow.R;
import com.selrovia.writenow.nowpad.NowPadService;
import com.selrovia.writenow.settings.nowpad.HotspotSetupActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class NuxActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void getStartedWithPermissionStartsNowPadAndOpensHotspotSetup() {
        ShadowSettings.setCanDrawOverlays(true);
        NuxActivity activity = Robolectric.buildActivity(NuxActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));

        View getStarted = activity.findViewById(R.id.primary_action);
        assertTrue(getStarted.hasOnClickListeners());
        getStarted.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowApplication app = shadowOf(context);
        Intent service = app.getNextStartedService();
        assertEquals(NowPadService.class.getName(), service.getComponent().getClassName());
        Intent setup = shadowOf(activity).getNextStartedActivity();
        assertEquals(HotspotSetupActivity.class.getName(), setup.getComponent().getClassName());
        assertTrue(PrefsStore.getBoolean(context, PreferenceKeys.nowpadEnabled));
        assertFalse(PrefsFlag.shouldShowNux(context));
        assertTrue(activity.isFinishing());
    }
}
