package com.selrovia.writenow.app.billing

import android.content.Context
import cloud.CloudFunctions
import app.util.Installation
import com.android.billingclient.api.Purchase
import com.google.android.gms.tasks.Task
import com.google.firebase.functions.HttpsCallableResult
import app.telemetry.CrashLog

object PurchaseVerifier {

    private const val TAG = "BillingPurchaseVerifier"

    /**
     * Sends the first SKU of the purchase to the "verifyPurchase" function and reports the
     * result to the listener
     */
    fun verify(context: Context, purchase: Purchase, listener: VerifyListener) {
        // A purchase with no SKU is dropped without calling the listener, so no callback ever
        // fires for it.
        if (purchase.skus.isEmpty()) {
            return
        }
        if (purchase.skus.size > 1) {
            CrashLog.log(TAG, "Purchase contains more than one SKU, verifier will only verify first SKU")
        }

        // Payload for the "verifyPurchase" callable; only the first SKU is sent, so extra SKUs go
        // unverified.
        val data = hashMapOf(
            "installation_id" to Installation.getInstallationId(context),
            "order_id" to purchase.orderId,
            "purchase_token" to purchase.purchaseToken,
            "package_name" to "com.selrovia.writenow",
            "sku_id" to purchase.skus[0]
        )

        CloudFunctions.get(context)
            .getHttpsCallable("verifyPurchase")
            .call(data)
            .continueWith { onVerifyResponse(listener, purchase, it) }
    }

    private fun onVerifyResponse(listener: VerifyListener, purchase: Purchase, task: Task<*>) {
        if (task.isSuccessful) {
            // A missing result or one that is not a map leaves result null.
            val result = (task.result as HttpsCallableResult?)?.data as? HashMap<*, *>
            // The unchecked cast to String throws if "response" is absent or not a string, so the
            // else branch of the when is not reached for those cases.
            val response = result?.get("response") as String
            when (response) {
                "verified" -> listener.onVerified(purchase)
                "failed" -> listener.onFailed()
                else -> listener.onError()
            }
        } else {
            // A transport or function failure is reported as onError, the same as an unrecognised
            // response.
            CrashLog.logWithThrowable(TAG, "Functions call failure", task.exception)
            listener.onError()
        }
    }

    interface VerifyListener {
        /**
         * Called when the server reports the purchase as verified
         */
        fun onVerified(purchase: Purchase)

        /**
         * Called when the server reports that the purchase failed verification
         */
        fun onFailed()

        /**
         * Called when any other response was received, or there was an error contacting the
         * server
         */
        fun onError()
    }
}
