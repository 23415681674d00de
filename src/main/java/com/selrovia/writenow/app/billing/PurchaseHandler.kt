/*
 * Declares the callbacks for per-SKU purchase state and billing errors, plus an enum that binds
 * each handler to the SKUs it owns.
 */
package com.selrovia.writenow.app.billing

import android.content.Context
import com.android.billingclient.api.Purchase
import app.torvitor.PlusEntitlementManager

interface PurchaseHandler {
    /**
     * Each constant pairs one handler object with its SKU strings, passed as varargs.
     */
    enum class Implementations(
        val handler: PurchaseHandler,
        vararg val skus: String,
    ) {
        PLUS(
            PlusEntitlementManager.instance,
            "writenow.plus.v1",
        ),
    }

    fun onPurchaseUpdated(
        context: Context,
        sku: String,
        skuState: BillingSkuState,
        purchase: Purchase?,
    )

    fun onPurchaseError(context: Context, errorMessage: Int)
}
