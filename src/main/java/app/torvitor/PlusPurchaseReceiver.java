/*
 * Drives the Plus purchase screen by reporting billing and entitlement outcomes to a single
 * PlusPurchaseCallbacks listener. Each entitlement broadcast reads
 * PlusEntitlementManager.getSkuState; when idle and UNOWNED it queries the Plus product, keeps the
 * match in pendingPurchase and reports its token through onSkuUpdated. launchPurchase then starts
 * the flow through PurchaseLaunchListener, which sets purchasing once the flow starts. Every
 * listener call is posted to the main looper and dropped once dispose has set closed. Connection
 * callbacks wait in activeFlows until they fire or dispose cancels them.
 */
package app.torvitor;

import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.selrovia.writenow.app.billing.BillingConnector;
import com.selrovia.writenow.app.billing.BillingSkuState;
import com.selrovia.writenow.app.billing.PurchaseManager;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kotlin.NoWhenBranchMatchedException;

public final class PlusPurchaseReceiver extends BroadcastReceiver implements PurchasesUpdatedListener {
    public static final PlusReceiverCompanion Companion = new PlusReceiverCompanion(null);
    public static final int maxListeners = 8;

    private final Context context;
    private final PlusPurchaseCallbacks listener;
    /**
     * Connection callbacks registered but not yet answered. Each removes itself in onReady or
     * onFailed, and dispose cancels whatever is left.
     */
    private final Set activeFlows;
    /**
     * The list entry matched by the last product query; it is null until handleQueryResult finds
     * one with a token. While it is null, launchPurchase only reports error 4.
     */
    private ProductDetails pendingPurchase;
    /**
     * Set only by PurchaseLaunchListener when starting the flow returns 0. It is cleared by
     * purchase updates with codes 1, 7 or any other non-zero code. A broadcast seen during a
     * purchase also clears it when the state is UNOWNED, PENDING or ENTITLED.
     */
    private boolean purchasing;
    /**
     * Once true it never resets. Posted listener calls are then dropped and late query results
     * ignored.
     */
    private boolean closed;

    /**
     * Registers for broadcasts and billing updates during construction, so every instance must be
     * disposed to detach both.
     */
    public PlusPurchaseReceiver(Context context, PlusPurchaseCallbacks callbacks) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(callbacks, "listener");
        this.context = context;
        this.listener = callbacks;
        this.activeFlows = new HashSet();
        EntitlementBroadcaster.instance.registerEntitlementReceiver(context, this);
        BillingConnector.instance.addListener(this);
    }

    public static final void setPurchasing(PlusPurchaseReceiver plusPurchaseReceiver, boolean purchasing) {
        plusPurchaseReceiver.purchasing = purchasing;
    }

    /**
     * Creates a new main-looper Handler per call. The closed check runs when the runnable
     * executes, not when it is posted, so calls queued just before dispose are still dropped.
     */
    private final void postCallback(Function1 callbackAction) {
        new Handler(Looper.getMainLooper()).post(() -> {
            invokeCallback(PlusPurchaseReceiver.this, callbackAction);
        });
    }

    private static final void invokeCallback(PlusPurchaseReceiver receiver, Function1 callbackAction) {
        Intrinsics.checkNotNullParameter(receiver, "this$0");
        Intrinsics.checkNotNullParameter(callbackAction, "$function");
        if (!receiver.closed) {
            callbackAction.invoke(receiver.listener);
        }
    }

    /**
     * Turns a query result into one listener report. A null result or an empty list reports
     * onPurchased. If no entry has the Plus product id, onPurchased is reported after the loop.
     */
    private final void handleQueryResult(QueryProductDetailsResult queryResult) {
        String offerToken;
        List productDetailsList = queryResult != null ? queryResult.getProductDetailsList() : null;
        if (productDetailsList == null || productDetailsList.isEmpty()) {
            postCallback(callbacks -> notifyPendingPurchase((PlusPurchaseCallbacks) callbacks));
        } else {
            Iterator iterator = productDetailsList.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    postCallback(callbacks -> notifyRefresh((PlusPurchaseCallbacks) callbacks));
                    break;
                } else {
                    ProductDetails matchedProduct = (ProductDetails) iterator.next();
                    // Only the first entry whose product id equals the Plus product id is examined; every
                    // branch below breaks out of the loop, whether or not it carries a token.
                    if (Intrinsics.areEqual(matchedProduct.getProductId(), "writenow.plus.v1")) {
                        Intrinsics.checkNotNull(matchedProduct);
                        ProductDetails.OneTimePurchaseOfferDetails offerDetails = getOfferToken(matchedProduct);
                        offerToken = offerDetails != null ? offerDetails.getFormattedPrice() : null;
                        // Without a token the entry is not kept, so pendingPurchase keeps its
                        // earlier value and a later launchPurchase may still use it.
                        if (offerToken == null) {
                            postCallback(callbacks -> notifyRetry((PlusPurchaseCallbacks) callbacks));
                            break;
                        } else {
                            pendingPurchase = matchedProduct;
                            // Copied into an effectively final local so the posted lambda can
                            // capture it.
                            String sku = offerToken;
                            postCallback(callbacks -> notifySku(sku, (PlusPurchaseCallbacks) callbacks));
                            break;
                        }
                    }
                }
            }
        }
    }

    private static final Unit notifyPendingPurchase(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onPurchased();
        return Unit.INSTANCE;
    }

    private static final Unit notifyRetry(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onPurchased();
        return Unit.INSTANCE;
    }

    private static final Unit notifySku(String sku, PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onSkuUpdated(sku);
        return Unit.INSTANCE;
    }

    private static final Unit notifyRefresh(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onPurchased();
        return Unit.INSTANCE;
    }

    /**
     * Registers a one-shot connection callback and tracks it in activeFlows. When ready, it passes
     * buildQueryParams and a result callback to queryProductDetailsAsync. When the connection fails, it
     * reports onPurchased only if the state is still UNOWNED.
     */
    private final void queryPlusProduct() {
        BillingConnector.ConnectionCallback callback = BillingConnector.instance.registerCallback(context, new BillingConnector.ConnectionCallback() {
            @Override
            public void onReady(BillingClient readyClient) {
                Intrinsics.checkNotNullParameter(readyClient, "billingClient");
                QueryProductDetailsParams detailsParams = PlusPurchaseReceiver.this.buildQueryParams();
                readyClient.queryProductDetailsAsync(detailsParams, (billingResult, queryResult) -> {
                    handleQueryDetails(PlusPurchaseReceiver.this, billingResult, queryResult);
                });
                // The callback removes itself right after starting the query, before any result
                // arrives. dispose therefore cannot cancel the result; handleQueryDetails filters
                // it with the closed check instead.
                PlusPurchaseReceiver.this.activeFlows.remove(this);
            }

            @Override
            public void onFailed(int responseCode) {
                if (PlusEntitlementManager.getSkuState() == BillingSkuState.UNOWNED) {
                    PlusPurchaseReceiver.postToListener(PlusPurchaseReceiver.this,
                            callbacks -> notifyPurchasedOnce((PlusPurchaseCallbacks) callbacks));
                }
                PlusPurchaseReceiver.this.activeFlows.remove(this);
            }

            private static final void handleQueryDetails(PlusPurchaseReceiver receiver, BillingResult billingResult, QueryProductDetailsResult queryResult) {
                Intrinsics.checkNotNullParameter(receiver, "this$0");
                Intrinsics.checkNotNullParameter(billingResult, "billingResult");
                Intrinsics.checkNotNullParameter(queryResult, "queryProductDetailsResult");
                // The result is ignored if the receiver was disposed or the state left UNOWNED
                // while the query ran, for example because a broadcast made it ENTITLED. A response code of
                // 0 goes to handleQueryResult, and any other value reports onPurchased.
                if (!PlusPurchaseReceiver.isClosed(receiver) && PlusEntitlementManager.getSkuState() == BillingSkuState.UNOWNED) {
                    if (billingResult.getResponseCode() == 0) {
                        handleQueryResultStatic(receiver, queryResult);
                    } else {
                        PlusPurchaseReceiver.postToListener(receiver, callbacks -> {
                            return notifyPurchasedAgain((PlusPurchaseCallbacks) callbacks);
                        });
                    }
                }
            }

            private static final Unit notifyPurchasedOnce(PlusPurchaseCallbacks callbacks) {
                Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
                callbacks.onPurchased();
                return Unit.INSTANCE;
            }

            private static final Unit notifyPurchasedAgain(PlusPurchaseCallbacks callbacks) {
                Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
                callbacks.onPurchased();
                return Unit.INSTANCE;
            }
        });
        // Tracked so dispose can cancel it if the connection never answers.
        activeFlows.add(callback);
    }

    private final QueryProductDetailsParams buildQueryParams() {
        // Asks for exactly one item: the Plus product id with type "inapp".
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(CollectionsKt.listOf(QueryProductDetailsParams.Product.newBuilder().setProductId("writenow.plus.v1").setProductType("inapp").build())).build();
        Intrinsics.checkNotNullExpressionValue(params, "build(...)");
        return params;
    }

    /**
     * Builds the flow params for a single item. The value from the offer's getOfferToken() is set on the
     * builder only when non-null; otherwise the builder gets only the product.
     */
    private final BillingFlowParams buildFlowParams(ProductDetails productDetails) {
        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        ProductDetails.OneTimePurchaseOfferDetails newOfferToken = getOfferToken(productDetails);
        String offerToken = newOfferToken != null ? newOfferToken.getOfferToken() : null;
        if (offerToken != null) {
            builder.setOfferToken(offerToken);
        }
        List productParams = CollectionsKt.listOf(builder.build());
        BillingFlowParams params = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productParams)
                .build();
        Intrinsics.checkNotNullExpressionValue(params, "build(...)");
        return params;
    }

    /**
     * Prefers the first one-time offer in the list and falls back to the single offer when that list is null
     * or empty. Callers still check the returned value for null.
     */
    private final ProductDetails.OneTimePurchaseOfferDetails getOfferToken(ProductDetails product) {
        List offers = product.getOneTimePurchaseOfferDetailsList();
        if (offers != null) {
            ProductDetails.OneTimePurchaseOfferDetails firstOffer = (ProductDetails.OneTimePurchaseOfferDetails) CollectionsKt.firstOrNull(offers);
            if (firstOffer != null) {
                return firstOffer;
            }
        }
        return product.getOneTimePurchaseOfferDetails();
    }

    /**
     * These static accessors let PurchaseLaunchListener and the anonymous connection callback
     * reach private members of a given receiver.
     */
    public static final void postToListener(PlusPurchaseReceiver receiver, Function1 callbackAction) {
        receiver.postCallback(callbackAction);
    }

    public static final void handleQueryResultStatic(PlusPurchaseReceiver receiver, QueryProductDetailsResult queryResult) {
        receiver.handleQueryResult(queryResult);
    }

    public static final BillingFlowParams buildFlowParamsStatic(PlusPurchaseReceiver receiver, ProductDetails productDetails) {
        return receiver.buildFlowParams(productDetails);
    }

    public static final Set getPendingFlows(PlusPurchaseReceiver receiver) {
        return receiver.activeFlows;
    }

    public static final boolean isClosed(PlusPurchaseReceiver receiver) {
        return receiver.closed;
    }

    public static final QueryProductDetailsParams buildQueryParamsStatic(PlusPurchaseReceiver receiver) {
        return receiver.buildQueryParams();
    }

    /**
     * Does no listener work itself; it only asks PurchaseManager to schedule a refresh for this
     * context.
     */
    public final void showPaywall() {
        PurchaseManager.scheduleRefresh(context);
    }

    /**
     * Sets closed first, so runnables already posted and query results that arrive later are
     * dropped. It then detaches from broadcasts and billing updates and cancels the connection
     * callbacks still pending.
     */
    public final void dispose() {
        closed = true;
        EntitlementBroadcaster.instance.unregisterEntitlementReceiver(context, this);
        BillingConnector.instance.removeListener(this);
        // Cancelled callbacks never fire, so they never remove themselves, and clear() below
        // empties the set instead.
        for (BillingConnector.ConnectionCallback callback : (Set<BillingConnector.ConnectionCallback>) activeFlows) {
            BillingConnector.instance.removeCallback(callback);
        }
        activeFlows.clear();
    }

    /**
     * Purchase update from the billing connector. Code 1 reports onPurchasePending, code 7 reports
     * onPending, and any other non-zero code reports onErrorCode with that code; all three clear
     * purchasing. Code 0 changes nothing here, and purchasing stays set until another update or an
     * entitlement broadcast clears it.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        Intrinsics.checkNotNullParameter(billingResult, "billingResult");
        if (billingResult.getResponseCode() == 1) {
            postCallback(callbacks -> notifyUnowned((PlusPurchaseCallbacks) callbacks));
            purchasing = false;
        } else if (billingResult.getResponseCode() == 7) {
            purchasing = false;
            postCallback(callbacks -> notifyPurchased((PlusPurchaseCallbacks) callbacks));
        } else if (billingResult.getResponseCode() != 0) {
            postCallback(callbacks -> notifyBillingResult(billingResult, (PlusPurchaseCallbacks) callbacks));
            purchasing = false;
        }
    }

    /**
     * Needs a successful product query first; without pendingPurchase it reports error 4. While
     * purchasing is set, the call is ignored without any listener report.
     */
    public final void launchPurchase(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        ProductDetails productDetails = pendingPurchase;
        if (productDetails == null) {
            postCallback(callbacks -> notifyErrorFour((PlusPurchaseCallbacks) callbacks));
            return;
        }
        if (!purchasing) {
            BillingConnector.ConnectionCallback callback = BillingConnector.instance.registerCallback(context, new PurchaseLaunchListener(activity, this, productDetails));
            activeFlows.add(callback);
        }
    }

    private static final Unit notifyUnowned(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onPurchasePending();
        return Unit.INSTANCE;
    }

    private static final Unit notifyPurchased(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onPending();
        return Unit.INSTANCE;
    }

    private static final Unit notifyBillingResult(BillingResult billingResult, PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(billingResult, "$billingResult");
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onErrorCode(billingResult.getResponseCode());
        return Unit.INSTANCE;
    }

    private static final Unit notifyErrorFour(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onErrorCode(4);
        return Unit.INSTANCE;
    }

    /**
     * Only the entitlement action is handled. An UNKNOWN state reports onUnowned and returns
     * before purchasing is even checked. During a purchase each state gives one report, and
     * purchasing is cleared unless the state is VERIFYING, which keeps waiting for a final state.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.selrovia.writenow.plus.ENTITLEMENT_STATE_UPDATED")) {
            BillingSkuState state = PlusEntitlementManager.getSkuState();
            if (state == BillingSkuState.UNKNOWN) {
                postCallback(callbacks -> notifyLoaded((PlusPurchaseCallbacks) callbacks));
                return;
            }
            if (isPurchasing()) {
                switch (state) {
                    // During a purchase, PENDING reports onPurchaseChanged(true), ENTITLED reports
                    // onRetry and UNOWNED reports error 8. VERIFYING reports onPending and leaves
                    // purchasing set.
                    case UNKNOWN ->
                            postCallback(callbacks -> notifyErrorSix((PlusPurchaseCallbacks) callbacks));
                    case UNOWNED ->
                            postCallback(callbacks -> notifyErrorEight((PlusPurchaseCallbacks) callbacks));
                    case PENDING ->
                            postCallback(callbacks -> notifySuccess((PlusPurchaseCallbacks) callbacks));
                    case VERIFYING ->
                            postCallback(callbacks -> notifyDismissed((PlusPurchaseCallbacks) callbacks));
                    case ENTITLED ->
                            postCallback(callbacks -> notifyOwnedCheck((PlusPurchaseCallbacks) callbacks));
                    // Reached only by an enum constant not listed above.
                    default -> throw new NoWhenBranchMatchedException();
                }
                if (state != BillingSkuState.VERIFYING) {
                    purchasing = false;
                    return;
                }
                return;
            }
            // When idle, PENDING reports onPurchaseChanged(false), VERIFYING reports onPending and
            // ENTITLED reports onLoading. UNOWNED starts a product query, whose outcome is
            // reported later from handleQueryResult or handleQueryDetails.
            switch (state) {
                case UNKNOWN:
                    postCallback(callbacks -> notifyPendingState((PlusPurchaseCallbacks) callbacks));
                    break;
                case UNOWNED:
                    queryPlusProduct();
                    break;
                case PENDING:
                    postCallback(callbacks -> notifyCancelled((PlusPurchaseCallbacks) callbacks));
                    break;
                case VERIFYING:
                    postCallback(callbacks -> notifyDismissedAgain((PlusPurchaseCallbacks) callbacks));
                    break;
                case ENTITLED:
                    postCallback(callbacks -> notifyError((PlusPurchaseCallbacks) callbacks));
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }

    private static final Unit notifyErrorSix(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onErrorCode(6);
        return Unit.INSTANCE;
    }

    private static final Unit notifyErrorEight(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onErrorCode(8);
        return Unit.INSTANCE;
    }

    private static final Unit notifySuccess(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onPurchaseChanged(true);
        return Unit.INSTANCE;
    }

    private static final Unit notifyDismissed(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onPending();
        return Unit.INSTANCE;
    }

    private static final Unit notifyOwnedCheck(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onRetry();
        return Unit.INSTANCE;
    }

    private static final Unit notifyCancelled(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onPurchaseChanged(false);
        return Unit.INSTANCE;
    }

    private static final Unit notifyDismissedAgain(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onPending();
        return Unit.INSTANCE;
    }

    private static final Unit notifyError(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onLoading();
        return Unit.INSTANCE;
    }

    private static final Unit notifyPendingState(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onUnowned();
        return Unit.INSTANCE;
    }

    private static final Unit notifyLoaded(PlusPurchaseCallbacks callbacks) {
        Intrinsics.checkNotNullParameter(callbacks, "$this$callListener");
        callbacks.onUnowned();
        return Unit.INSTANCE;
    }

    public final boolean isPurchasing() {
        return purchasing;
    }

    public static final class PlusReceiverCompanion {
        public PlusReceiverCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private PlusReceiverCompanion() {
        }
    }

    /**
     * Listener contract. Methods run on the main looper through postCallback, and only while
     * closed is still false when the posted runnable executes.
     */
    public interface PlusPurchaseCallbacks {
        void onSkuUpdated(String sku);

        void onErrorCode(int code);

        /**
         * The argument is true when PENDING is seen during a purchase and false when it is seen
         * while idle.
         */
        void onPurchaseChanged(boolean duringPurchase);

        void onRetry();

        void onLoading();

        void onPending();

        void onUnowned();

        void onPurchased();

        void onPurchasePending();
    }
}
