/*
 * With overlay permission, starting NowPadService puts the edge handle in an overlay window, and a
 * "launch_nowpad" request naming a note opens that note in the NowPad panel.
 */
package com.selrovia.writenow.nowpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import app.overlay.ComposerPanel;

import com.selrovia.writenow.data.NoteDataManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class NowPadServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void launchWithANoteIdOpensThatNoteInThePanel() throws Exception {
        NoteDataManager store = new NoteDataManager(context);
        assertTrue(store.createNewNote());
        store.getNote().setTitle("Groceries");
        assertTrue(store.save());
        String noteId = store.getNote().getNoteId();
        store.close();

        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<NowPadService> controller = Robolectric.buildService(NowPadService.class).create();
        NowPadService service = controller.get();
        WindowManager windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl windows = Shadow.extract(windowManager);
        assertTrue(windows.getViews().contains(service.requireLauncher()));

        service.onStartCommand(NowPadService.createNoteIntent(noteId, 0), 0, 1);
        ComposerPanel panel = null;
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            panel = findPanel(windows.getViews());
            if (panel != null && "Groceries".equals(panel.getTitleBar().getTitle())) {
                break;
            }
            Thread.sleep(10);
        }
        assertNotNull(panel);
        assertEquals("Groceries", panel.getTitleBar().getTitle());
        controller.destroy();
    }

    private static ComposerPanel findPanel(List<View> views) {
        for (View view : views) {
            if (view instanceof ComposerPanel) {
                return (ComposerPanel) view;
            }
        }
        return null;
    }
}
