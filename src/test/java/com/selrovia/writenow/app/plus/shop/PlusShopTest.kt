package com.selrovia.writenow.app.plus.shop

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.torvitor.PlusEntitlementManager
import com.selrovia.writenow.R
import com.selrovia.writenow.app.billing.BillingSkuState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Plus shop against a host without the Play billing service: it shows the store as unavailable, unpaid. */
@RunWith(RobolectricTestRunner::class)
class PlusShopTest {
    @Test
    fun shopShowsStoreUnavailableAndEntitlementStaysOff() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(PlusShopActivity::class.java,
            PlusShopActivity.createIntent(app, "test")).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))

        assertEquals(app.getString(R.string.plus_shop_purchase_status_offline),
            activity.findViewById<TextView>(R.id.info)!!.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.retry)!!.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cta)!!.visibility)
        assertFalse(PlusEntitlementManager.isEntitled())
        assertEquals(BillingSkuState.UNKNOWN, PlusEntitlementManager.getSkuState())
    }
}
