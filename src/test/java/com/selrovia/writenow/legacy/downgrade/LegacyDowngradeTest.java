/*
 * Return to the earlier version: after a reason is chosen, the eligibility check goes over
 * Volley to the endpoint that the remote-config setting names (here the loopback stand-in); an
 * eligible installation stores the reason and the download address, a refused one stores nothing.
 */
package com.selrovia.writenow.legacy.downgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.config.RemoteConfig;
import downgradecheck.DowngradeCheckServer;
import preferences.PreferenceKeys;
import preferences.PrefsStore;

import com.selrovia.writenow.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LegacyDowngradeTest {

    private DowngradeCheckServer server;

    @After
    public void tearDown() {
        server.stop();
        RemoteConfig.clearOverrides();
    }

    @Test
    public void eligibleInstallationGetsTheDownloadAddress() throws Exception {
        server = DowngradeCheckServer.start("package".getBytes("UTF-8"));
        Context context = askToGoBack();
        assertEquals(server.rootUrl() + "/legacy.apk", PrefsStore.getString(context, PreferenceKeys.legacyDowngradeUrl));
        assertEquals("DATA_INACCESSIBLE", PrefsStore.getString(context, PreferenceKeys.legacyDowngradeReason));
    }

    @Test
    public void refusedInstallationStoresNothing() throws Exception {
        server = DowngradeCheckServer.start(null);
        Context context = askToGoBack();
        assertNull(PrefsStore.getString(context, PreferenceKeys.legacyDowngradeUrl));
    }

    private Context askToGoBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RemoteConfig.putOverride("legacy_downgrade_check_endpoint", server.checkUrl());
        LegacyDowngradeActivity activity = Robolectric.buildActivity(LegacyDowngradeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(2131297019).performClick();

        Dialog reasons = ShadowDialog.getLatestDialog();
        ListView list = findList(reasons.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        reasons.findViewById(R.id.dialog_positive).performClick();

        // Volley answers on its own threads and delivers on the main looper; the check ends
        // when the progress dialog is gone.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return context;
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
