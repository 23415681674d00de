package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.torvitor.PlusEntitlementManager;

import com.selrovia.writenow.app.billing.BillingSkuState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Plus gates read the entitlement: off while unentitled, on after an entitled check, off again once it is gone. */
@RunWith(RobolectricTestRunner.class)
public class FeatureFlagsTest {
    @Test
    public void plusGatesFollowTheEntitlement() {
        Context app = RuntimeEnvironment.getApplication();
        assertFalse(FeatureFlags.isRemindersEnabled());
        assertFalse(FeatureFlags.isAppLockEnabled());

        PlusEntitlementManager.instance.onPurchaseUpdated(app, "writenow.plus.v1", BillingSkuState.ENTITLED, null);
        assertTrue(FeatureFlags.isRemindersEnabled());
        assertTrue(PlusEntitlementManager.hasPlusSku(app));

        // A confirmed unowned check forgets the product, so a later failed check does not keep Plus.
        PlusEntitlementManager.instance.onPurchaseUpdated(app, "writenow.plus.v1", BillingSkuState.UNOWNED, null);
        PlusEntitlementManager.instance.onPurchaseError(app, 3);
        assertFalse(FeatureFlags.isRemindersEnabled());
        assertEquals(BillingSkuState.UNKNOWN, PlusEntitlementManager.getSkuState());
    }
}
