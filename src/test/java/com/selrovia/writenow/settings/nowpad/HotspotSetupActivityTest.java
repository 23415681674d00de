/*
 * Hotspot setup saves the chosen edge at once and each slider's value when its drag ends
 * (thickness stored with its +20 offset), with the running NowPad service bound for the preview.
 */
package com.selrovia.writenow.settings.nowpad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.widget.SeekBar;

import com.selrovia.writenow.R;
import com.selrovia.writenow.nowpad.NowPadService;
import com.selrovia.writenow.ui.control.UiSegmentedControl;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSettings;

import preferences.PreferenceKeys;
import preferences.PrefsStore;

@RunWith(RobolectricTestRunner.class)
public class HotspotSetupActivityTest {

    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void changesAreSavedToPreferences() {
        // The bound service pulses the hotspot while this screen is in front (EdgeHandle's endless
        // alpha pulse, HintPointer's hint replayed every 3 s), as on a device. The host's running
        // Choreographer moves the clock one frame on and draws the next frame within the same idle,
        // so with an animation that never ends setup() would never return. Paused, it draws a frame
        // only when the test moves the clock.
        ShadowChoreographer.setPaused(true);
        ShadowSettings.setCanDrawOverlays(true);
        NowPadService service = Robolectric.buildService(NowPadService.class).create().get();
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, NowPadService.class), service.onBind(null));
        HotspotSetupActivity activity = Robolectric.buildActivity(HotspotSetupActivity.class).setup().get();
        // A frame lifts the first layout's barrier, then the service connects and starts the pulse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        UiSegmentedControl edges = activity.findViewById(R.id.hotspot_segment_mode);
        edges.getChildAt(2).performClick();
        drag(activity.findViewById(R.id.hotspot_seek_position), 70);
        drag(activity.findViewById(R.id.hotspot_seek_thickness), 30);
        drag(activity.findViewById(R.id.hotspot_seek_min_part), 40);

        Context app = context;
        assertEquals(3, PrefsStore.getInt(app, PreferenceKeys.hotspotEdge));
        assertEquals(70, PrefsStore.getInt(app, PreferenceKeys.hotspotPosition));
        assertEquals(50, PrefsStore.getInt(app, PreferenceKeys.hotspotThickness));
        assertEquals(40, PrefsStore.getInt(app, PreferenceKeys.hotspotLength));
    }

    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }
}
