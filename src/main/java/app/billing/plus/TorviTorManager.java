/*
 * Drives the Plus purchase screen. It listens for the entitlement-state broadcast, reads the
 * shared skuState of PlusPurchaseHandler, and turns each state into one Listener callback posted
 * to the main thread. The constructor registers the instance both as a broadcast receiver and as a
 * BillingManager purchase listener, so unregister must be called to undo both and drop unfinished
 * connection callbacks. When the product is unowned it connects, queries product details, caches
 * them and reports the price, and launchPurchaseFlow needs that cached value. The purchasePending
 * flag separates states that follow a launched flow from ordinary refreshes.
 */
package app.billing.plus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.selrovia.writenow.app.billing.BillingManager;
import com.selrovia.writenow.app.billing.BillingSkuState;
import com.selrovia.writenow.app.billing.PurchaseDispatcher;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.o_2;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import purchases.PurchaseUpdateListener;

public final class TorviTorManager extends BroadcastReceiver implements PurchaseUpdateListener {
    public static final Companion companion = new Companion(null);
    private final Listener listener;
    private final Context context;
    /**
     * Null until processSkuDetails finds writenow.plus.v1; launchPurchaseFlow posts an error while
     * it is null.
     */
    private SkuDetails skuDetails;
    /**
     * Callbacks handed to BillingManager.connectWithCallback, kept so unregister can remove them;
     * each callback also removes itself from this set when it finishes.
     */
    private final Set<BillingManager.BillingCallback> clientCallbacks;
    /**
     * Set true only after launchBillingFlow returns code 0; cleared by onPurchasesUpdated on a
     * non-zero code and by onReceive for every state except VERIFYING.
     */
    private boolean purchasePending;

    public static final class Companion {
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Callbacks the manager delivers, each through a notifier object passed to postToListener;
     * implementations run on the main looper.
     */
    public interface Listener {
        void onPendingChanged(boolean pending);

        void onError(int errorCode);

        void onNotAvailable();

        void onPriceLoaded(String price);

        void onFlowCancelled();

        void onEntitled();

        void onAlreadyEntitled();

        void onVerifying();
    }

    /**
     * Registration happens here, so every instance needs a later unregister call, or it stays
     * registered with the context and with BillingManager.
     */
    public TorviTorManager(Context context, Listener listener) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.context = context;
        this.listener = listener;
        this.clientCallbacks = new HashSet();
        EntitlementBroadcaster.instance.registerReceiver(context, this);
        BillingManager.INSTANCE.addPurchaseListener(this);
    }

    /**
     * These static accessors let PurchaseFlowCallback, a separate class, reach this manager's
     * private members.
     */
    public static final void postCallback(TorviTorManager manager, Function1<? super Listener, Unit> function) {
        manager.postToListener(function);
    }

    public static final Set<BillingManager.BillingCallback> getClientCallbacks(TorviTorManager manager) {
        return manager.clientCallbacks;
    }

    public static final void setPurchasePending(TorviTorManager manager, boolean purchasePending) {
        manager.purchasePending = purchasePending;
    }

    // Listener callbacks always run on the main thread.
    private final void postToListener(Function1<? super Listener, Unit> function) {
        // A new Handler per call still targets the one main looper, which runs plain posts in
        // posting order; the calling thread returns at once.
        new Handler(Looper.getMainLooper()).post(() -> invokeListener(function, this));
    }

    private static final void invokeListener(Function1<? super Listener, Unit> function, TorviTorManager manager) {
        Intrinsics.checkNotNullParameter(function, "$function");
        Intrinsics.checkNotNullParameter(manager, "this$0");
        function.invoke(manager.listener);
    }

    /**
     * Loads the product price: once BillingManager connects, it queries details for
     * writenow.plus.v1 asynchronously and passes a zero-code answer to processSkuDetails, any
     * other code to onNotAvailable; a connection error also ends in onNotAvailable.
     */
    private final void startBillingConnection() {
        BillingManager.BillingCallback connectWithCallback = BillingManager.INSTANCE.connectWithCallback(this.context, new BillingManager.BillingCallback() {
            private static void handleSkuDetailsResponse(TorviTorManager manager, BillingResult billingResult, List<SkuDetails> list) {
                Intrinsics.checkNotNullParameter(manager, "this$0");
                Intrinsics.checkNotNullParameter(billingResult, "billingResult");
                if (billingResult.getResponseCode() == 0) {
                    manager.processSkuDetails(list);
                } else {
                    manager.postToListener(NotAvailableNotifier.instance);
                }
            }

            @Override
            public void onError(int errorCode) {
                TorviTorManager.this.postToListener(BillingSetupFailedNotifier.instance);
                TorviTorManager.this.clientCallbacks.remove(this);
            }

            @Override
            public void onConnected(BillingClient billingClient) {
                Intrinsics.checkNotNullParameter(billingClient, "billingClient");
                SkuDetailsParams queryParams = TorviTorManager.this.buildQueryParams();
                TorviTorManager manager = TorviTorManager.this;
                billingClient.querySkuDetailsAsync(queryParams, (billingResult, list) -> handleSkuDetailsResponse(manager, billingResult, list));
                // Removed right after the query starts, because the reply arrives through the
                // lambda above rather than through this callback.
                TorviTorManager.this.clientCallbacks.remove(this);
            }
        });
        // Kept so unregister can pass it to removeCallback if the screen goes away before the
        // connection completes.
        this.clientCallbacks.add(connectWithCallback);
    }

    /**
     * A null or empty list posts onNotAvailable; otherwise the first entry whose sku equals
     * writenow.plus.v1 is cached and its price posted. Example: a list of another product then
     * writenow.plus.v1 caches the second entry. If no entry matches, nothing is posted and the
     * earlier cache stays.
     */
    private final void processSkuDetails(List<SkuDetails> skuDetailsList) {
        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            postToListener(EmptySkuNotifier.instance);
            return;
        }
        for (SkuDetails skuDetails : skuDetailsList) {
            if (Intrinsics.areEqual(skuDetails.getSku(), "writenow.plus.v1")) {
                this.skuDetails = skuDetails;
                postToListener(new PriceNotifier(skuDetails));
                return;
            }
        }
    }

    /**
     * The product id here must match the one processSkuDetails and PlusPurchaseHandler compare
     * against.
     */
    private final SkuDetailsParams buildQueryParams() {
        SkuDetailsParams queryParams = SkuDetailsParams.newBuilder().setSkusList(o_2.d("writenow.plus.v1")).setType("inapp").build();
        Intrinsics.checkNotNullExpressionValue(queryParams, "newBuilder()\n          .…INAPP)\n          .build()");
        return queryParams;
    }

    /**
     * Only failures are handled here: code 1 posts onFlowCancelled, any other non-zero code posts
     * onError with that code, and both clear purchasePending so a new flow can be launched. A zero
     * code leaves purchasePending set, so the next state broadcast takes the pending branch of
     * onReceive.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List list) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        if (billingResult.getResponseCode() == 1) {
            postToListener(UserCancelledNotifier.instance);
            this.purchasePending = false;
        } else if (billingResult.getResponseCode() != 0) {
            postToListener(new ErrorNotifier(billingResult));
            this.purchasePending = false;
        }
    }

    /**
     * The same PurchaseDispatcher call onReceive makes when the state is UNKNOWN.
     */
    public final void refreshEntitlement() {
        PurchaseDispatcher.initialize(this.context);
    }

    /**
     * Undoes the constructor's registrations and removes every connection callback still held; a
     * second call makes unregisterReceiver throw from the platform.
     */
    public final void unregister() {
        EntitlementBroadcaster.instance.unregisterReceiver(this.context, this);
        BillingManager.INSTANCE.removePurchaseListener(this);
        for (BillingManager.BillingCallback billingCallback : this.clientCallbacks) {
            BillingManager.INSTANCE.removeCallback(billingCallback);
        }
        this.clientCallbacks.clear();
    }

    public final boolean isPurchasePending() {
        return this.purchasePending;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action, or a null intent, is ignored.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.selrovia.writenow.plus.ENTITLEMENT_STATE_UPDATED")) {
            BillingSkuState skuState = PlusPurchaseHandler.getSkuState();
            // With a flow in progress, each state is the outcome of that purchase: UNKNOWN gives
            // onError(6), UNOWNED gives onError(8), PENDING gives onPendingChanged(true),
            // VERIFYING gives onVerifying and ENTITLED gives onEntitled.
            if (isPurchasePending()) {
                switch (skuState) {
                    case UNKNOWN:
                        postToListener(ServiceUnavailableNotifier.instance);
                        break;
                    case UNOWNED:
                        postToListener(BillingUnavailableNotifier.instance);
                        break;
                    case PENDING:
                        postToListener(PendingTrueNotifier.instance);
                        break;
                    case VERIFYING:
                        postToListener(VerifyingNotifier.instance);
                        break;
                    case ENTITLED:
                        postToListener(EntitledNotifier.instance);
                        break;
                    default:
                        break;
                }
                // VERIFYING keeps the flag set so the broadcast that ends verification is still
                // handled as the result of this purchase; any other state ends the flow.
                if (skuState != BillingSkuState.VERIFYING) {
                    this.purchasePending = false;
                    return;
                }
                return;
            }
            // Without a flow in progress, UNKNOWN runs PurchaseDispatcher initialization again,
            // UNOWNED loads the price so a purchase can be offered, and the remaining states post
            // onPendingChanged(false), onVerifying or onAlreadyEntitled.
            switch (skuState) {
                case UNKNOWN:
                    PurchaseDispatcher.initialize(this.context);
                    return;
                case UNOWNED:
                    startBillingConnection();
                    return;
                case PENDING:
                    postToListener(PendingFalseNotifier.instance);
                    return;
                case VERIFYING:
                    postToListener(VerifyingRetryNotifier.instance);
                    return;
                case ENTITLED:
                    postToListener(AlreadyEntitledNotifier.instance);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Needs a prior successful price load, or it posts onError(4); while a purchase is pending the
     * call does nothing. Otherwise PurchaseFlowCallback launches the flow once BillingManager
     * connects.
     */
    public final void launchPurchaseFlow(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        SkuDetails skuDetails = this.skuDetails;
        if (skuDetails == null) {
            postToListener(PurchaseErrorNotifier.instance);
        } else if (!this.purchasePending) {
            BillingManager.BillingCallback connectWithCallback = BillingManager.INSTANCE.connectWithCallback(this.context, new PurchaseFlowCallback(activity, skuDetails, this));
            this.clientCallbacks.add(connectWithCallback);
        }
    }
}
