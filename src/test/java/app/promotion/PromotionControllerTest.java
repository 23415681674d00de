package app.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.selrovia.writenow.app.promotion.PromotionSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A promotion refresh sent anywhere in the app reaches each registered controller's callback, and none after unregister. */
@RunWith(RobolectricTestRunner.class)
public class PromotionControllerTest {
    @Test
    public void sentRefreshReachesOnlyARegisteredController() {
        Context app = RuntimeEnvironment.getApplication();
        int[] refreshes = {0};
        PromotionController controller = PromotionController.create(app, PromotionSurface.HOME)
                .setCallback(() -> refreshes[0]++);
        controller.register();
        PromotionController.sendRefresh(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refreshes[0]);
        assertFalse(controller.isVisible());

        controller.unregister();
        PromotionController.sendRefresh(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, refreshes[0]);
    }
}
