/*
 * Connection callback that starts the purchase flow for one product once the billing connection is
 * ready. A result of 0 from starting the flow marks the receiver as purchasing. Any other result,
 * or a failed connection, goes to onErrorCode with that code. In every case the listener then
 * removes itself from the receiver's pending set, so dispose no longer cancels it.
 */
package app.torvitor;

import kotlin.Unit;

import android.app.Activity;

import kotlin.jvm.internal.Intrinsics;

import com.selrovia.writenow.app.billing.BillingConnector;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;

public final class PurchaseLaunchListener implements BillingConnector.ConnectionCallback {
    final Activity activity;
    final PlusPurchaseReceiver receiver;
    final ProductDetails product;

    /**
     * Package-private, so only code in this package, such as PlusPurchaseReceiver.launchPurchase,
     * creates it.
     */
    PurchaseLaunchListener(Activity activity, PlusPurchaseReceiver receiver, ProductDetails product) {
        this.activity = activity;
        this.receiver = receiver;
        this.product = product;
    }

    @Override
    public void onReady(BillingClient billingClient) {
        Intrinsics.checkNotNullParameter(billingClient, "billingClient");
        BillingResult result = billingClient.launchBillingFlow(activity, PlusPurchaseReceiver.buildFlowParamsStatic(receiver, product));
        int resultCode = result.getResponseCode();
        // This is the only place purchasing is set. PlusPurchaseReceiver.onPurchasesUpdated or onReceive clears it
        // later.
        if (resultCode == 0) {
            PlusPurchaseReceiver.setPurchasing(receiver, true);
        } else {
            PlusPurchaseReceiver.postToListener(receiver, callbacks -> {
                return notifyListenerCodeAlt(resultCode, (PlusPurchaseReceiver.PlusPurchaseCallbacks) callbacks);
            });
        }
        PlusPurchaseReceiver.getPendingFlows(receiver).remove(this);
    }

    /**
     * The connection's responseCode goes straight to onErrorCode, so listeners receive connection
     * codes and flow codes through the same method.
     */
    @Override
    public void onFailed(int responseCode) {
        PlusPurchaseReceiver.postToListener(receiver, callbacks -> {
            return notifyListenerCode(responseCode, (PlusPurchaseReceiver.PlusPurchaseCallbacks) callbacks);
        });
        PlusPurchaseReceiver.getPendingFlows(receiver).remove(this);
    }

    private static final Unit notifyListenerCode(int resultCode, PlusPurchaseReceiver.PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onErrorCode(resultCode);
        return Unit.INSTANCE;
    }

    private static final Unit notifyListenerCodeAlt(int resultCode, PlusPurchaseReceiver.PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onErrorCode(resultCode);
        return Unit.INSTANCE;
    }
}
