/*
 * Hosts the Plus shop screen: the layout is inflated only when PlusEntitlementManager reports the
 * shop feature on, and otherwise the activity finishes at once. The caller's source string travels
 * as an intent extra and is handed to a PlusShopFragment as it attaches.
 */
package com.selrovia.writenow.app.plus.shop

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.torvitor.PlusEntitlementManager
import com.selrovia.writenow.R

/**
 * WriteNow: WriteNow Plus purchase shop.
 */
class PlusShopActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun createIntent(context: Context, source: String): Intent {
            val intent = Intent(context, PlusShopActivity::class.java)
            intent.putExtra("source", source)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PlusEntitlementManager.isPlusShopFeatureOn()) {
            setContentView(R.layout.plus_shop_activity)
        } else {
            finish()
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        // Only a PlusShopFragment receives the source, other fragments are ignored, and a missing
        // extra passes null.
        val shop = fragment as? PlusShopFragment
        shop?.setSource(intent.getStringExtra("source"))
    }
}
