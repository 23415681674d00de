/*
 * One-shot connection callback used by TorviTorManager.launchPurchaseFlow. When BillingManager
 * connects, it launches the purchase flow for the captured activity and product details; a zero
 * response marks the manager pending, and any other code is posted to onError. A connection error
 * is posted to onError as well. Both paths remove the callback from the manager's set, so
 * unregister does not act on a finished callback.
 */
package app.billing.plus;

import android.app.Activity;

import com.selrovia.writenow.app.billing.BillingManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;

import kotlin.jvm.internal.Intrinsics;

public final class PurchaseFlowCallback implements BillingManager.BillingCallback {
    final TorviTorManager manager;
    final Activity activity;
    final SkuDetails skuDetails;

    PurchaseFlowCallback(Activity activity, SkuDetails skuDetails, TorviTorManager manager) {
        this.activity = activity;
        this.skuDetails = skuDetails;
        this.manager = manager;
    }

    @Override
    public void onConnected(BillingClient billingClient) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        BillingResult billingResult = billingClient.launchBillingFlow(this.activity, BillingFlowParams.newBuilder().setSkuDetails(this.skuDetails).build());
        if (billingResult.getResponseCode() == 0) {
            TorviTorManager.setPurchasePending(this.manager, true);
        } else {
            TorviTorManager.postCallback(this.manager, new FlowLaunchErrorNotifier(billingResult.getResponseCode()));
        }
        // Removal runs whatever the launch outcome, since this callback is not needed again.
        TorviTorManager.getClientCallbacks(this.manager).remove(this);
    }

    @Override
    public void onError(int errorCode) {
        TorviTorManager.postCallback(this.manager, new FlowErrorNotifier(errorCode));
        TorviTorManager.getClientCallbacks(this.manager).remove(this);
    }
}
