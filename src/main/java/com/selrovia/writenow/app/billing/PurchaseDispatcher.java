/*
 * Turns Play Billing purchases into per-SKU state calls on each PurchaseHandler.Implementations
 * value. initialize connects through BillingManager once and then queries in-app purchases. The
 * query result first sends purchased but unacknowledged items to PurchaseVerifier, then reports a
 * state for every SKU each handler declares. Verification outcomes come back through
 * PurchaseFlowCallback: success acknowledges and queries again, failure reports UNOWNED and error
 * reports PENDING. isInitialized blocks repeated initialize calls until a query completes or an
 * error is reported.
 */
package com.selrovia.writenow.app.billing;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class PurchaseDispatcher {

    public static final PurchaseDispatcher INSTANCE = new PurchaseDispatcher();
    private PurchaseDispatcher() {}
    /**
     * Set when initialize starts a connection. It is cleared only after a query result is applied
     * or an error is reported, so initialize calls during that time are ignored.
     */
    private static boolean isInitialized;

    public static void initialize(Context context) {
        if(isInitialized) return;
        isInitialized = true;
        BillingManager.INSTANCE.connectWithCallback(
                context,
                new BillingManager.BillingCallback() {
                    @Override
                    public void onConnected(BillingClient billingClient) {
                        INSTANCE.requestInAppPurchases(context, billingClient);
                    }

                    @Override
                    public void onError(int errorCode) {
                        INSTANCE.notifyError(context, errorCode);
                    }
                }
        );
    }

    // Private

    private void forEachHandler(Function1 action) {
        for(PurchaseHandler.Implementations purchaseHandler : PurchaseHandler.Implementations.values()) {
            action.invoke(purchaseHandler);
        }
    }

    // Notify

    private void notifyError(Context context, int errorCode) {
        forEachHandler(new ErrorNotifier(context, errorCode));
        isInitialized = false; // Get ready for retry
    }

    private void notifyPending(Context context, Purchase purchase) {
        forEachHandler(new PendingNotifier(purchase, context));
    }

    private void notifyUnowned(Context context, Purchase purchase) {
        forEachHandler(new UnownedNotifier(purchase, context));
    }

    // Acknowledge

    private void acknowledge(Context context, BillingClient billingClient, Purchase purchase) {
        AcknowledgePurchaseParams acknowledgeParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        // On OK (0) purchases are queried again, so handlers see the now acknowledged purchase as
        // ENTITLED. Other response codes produce no notification.
        billingClient.acknowledgePurchase(acknowledgeParams, (billingResult) -> {
            if (billingResult.getResponseCode() == 0) {
                requestInAppPurchases(context, billingClient);
            }
        });
    }

    // Apply purchases

    private void applyQueriedPurchases(Context context, BillingClient billingClient, List<Purchase> allPurchases) {
        // Verification is only started here. The states reported next are computed from the same
        // Purchase objects, so unacknowledged purchases still show as VERIFYING.
        handleUnacknowledged(context, billingClient, allPurchases);
        forEachHandler(new SkuStateNotifier(allPurchases, context));
        isInitialized = false; // Get ready for retry
    }

    /**
     * Unlike the query path, only SKUs present in these purchases are reported. A handler's other
     * SKUs get no call.
     */
    public void applyPurchases(Context context, BillingClient billingClient, List<Purchase> purchases) {
        handleUnacknowledged(context, billingClient, purchases);
        forEachHandler(new PurchaseStateNotifier(purchases, context));
    }

    // Verifies purchased (state 1) but not yet acknowledged purchases
    private void handleUnacknowledged(Context context, BillingClient billingClient, List<Purchase> purchases) {
        for(Purchase purchase : purchases) {
            // Pending (state 2) and already acknowledged purchases skip verification. That is why
            // the re-query after an acknowledge does not verify the same purchase again.
            if(!purchase.isAcknowledged() && purchase.getPurchaseState() == 1) {
                PurchaseVerifier.INSTANCE.verify(context, purchase, new PurchaseFlowCallback(context, billingClient, purchase));
            }
        }
    }

    // Get purchases

    private void requestInAppPurchases(Context context, BillingClient billingClient) {
        // "inapp" is the library's in-app product type, so subscription purchases are not part of
        // this query.
        billingClient.queryPurchasesAsync("inapp", (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == 0) {
                applyQueriedPurchases(context, billingClient, purchases);
            } else {
                notifyError(context, billingResult.getResponseCode());
            }
        });
    }

    // Custom types

    private static final class ErrorNotifier extends Lambda implements Function1 {
        final int errorCode;
        final Context context;

        ErrorNotifier(Context context, int errorCode) {
            super(1);
            this.context = context;
            this.errorCode = errorCode;
        }

        public void applyToHandler(PurchaseHandler.Implementations handler) {
            handler.getHandler().onPurchaseFailed(context, errorCode);
        }

        @Override
        public Object invoke(Object p1) {
            applyToHandler((PurchaseHandler.Implementations) p1);
            return Unit.INSTANCE;
        }
    }

    private static final class PendingNotifier extends Lambda implements Function1 {
        final Context context;
        final Purchase purchase;

        PendingNotifier(Purchase purchase, Context context) {
            super(1);
            this.purchase = purchase;
            this.context = context;
        }

        public void applyToHandler(PurchaseHandler.Implementations handler) {
            // Only SKUs shared by the purchase and the handler are reported. With purchase SKUs
            // [a, c] and handler SKUs [a, b], only a is reported as PENDING, and a handler sharing
            // no SKU gets no call.
            Set<String> intersection = CollectionsKt.intersect(purchase.getSkus(), ArraysKt.toSet(handler.getSkus()));
            for(String sku : intersection) {
                handler.getHandler().onPurchased(context, sku, BillingSkuState.PENDING, purchase);
            }
        }

        @Override
        public Object invoke(Object p1) {
            applyToHandler((PurchaseHandler.Implementations) p1);
            return Unit.INSTANCE;
        }
    }

    private static final class UnownedNotifier extends Lambda implements Function1 {
        final Context context;
        final Purchase purchase;

        UnownedNotifier(Purchase purchase, Context context) {
            super(1);
            this.purchase = purchase;
            this.context = context;
        }

        public void applyToHandler(PurchaseHandler.Implementations handler) {
            // Same intersection as for pending, so a failed verification marks only the handler's
            // own SKUs as UNOWNED.
            Set<String> intersection = CollectionsKt.intersect(purchase.getSkus(), ArraysKt.toSet(handler.getSkus()));
            for(String sku : intersection) {
                handler.getHandler().onPurchased(context, sku, BillingSkuState.UNOWNED, purchase);
            }
        }

        @Override
        public Object invoke(Object p1) {
            applyToHandler((PurchaseHandler.Implementations) p1);
            return Unit.INSTANCE;
        }
    }

    private static final class PurchaseStateNotifier extends Lambda implements Function1 {
        final List<Purchase> purchases;
        final Context context;

        PurchaseStateNotifier(List<Purchase> purchases, Context context) {
            super(1);
            this.purchases = purchases;
            this.context = context;
        }

        /**
         * The state is computed once per purchase and passed for each shared SKU. Handler SKUs
         * missing from every purchase get no call.
         */
        public void applyToHandler(PurchaseHandler.Implementations handler) {
            for(Purchase purchase : purchases) {
                Set<String> intersection = CollectionsKt.intersect(purchase.getSkus(), ArraysKt.toSet(handler.getSkus()));
                BillingSkuState purchaseState = computeSkuState(purchase);
                for(String sku : intersection) {
                    handler.getHandler().onPurchased(context, sku, purchaseState, purchase);
                }
            }
        }

        @Override
        public Object invoke(Object p1) {
            applyToHandler((PurchaseHandler.Implementations) p1);
            return Unit.INSTANCE;
        }
    }

    private static final class SkuStateNotifier extends Lambda implements Function1 {
        final List<Purchase> purchases;
        final Context context;

        SkuStateNotifier(List<Purchase> purchases, Context context) {
            super(1);
            this.purchases = purchases;
            this.context = context;
        }

        /**
         * Every handler SKU starts as UNOWNED with no purchase, and matching purchases then
         * overwrite it. With handler SKUs [a, b] and one acknowledged purchased item with SKUs [a,
         * c], a becomes ENTITLED with that purchase, b stays UNOWNED with null and c is ignored.
         */
        public void applyToHandler(PurchaseHandler.Implementations handler) {
            Map<String, Pair<BillingSkuState, Purchase>> skuStates = new HashMap<>();
            for(String sku : handler.getSkus()) {
                skuStates.put(sku, new Pair<>(BillingSkuState.UNOWNED, null));
            }
            for(Purchase purchase : purchases) {
                BillingSkuState purchaseSkuState = computeSkuState(purchase);
                for(String purchaseSku : purchase.getSkus()) {
                    if(skuStates.containsKey(purchaseSku)) {
                        // When several purchases contain the same SKU, the later one in the list
                        // wins.
                        skuStates.put(purchaseSku, new Pair<>(purchaseSkuState, purchase));
                    }
                }
            }
            for(Map.Entry<String, Pair<BillingSkuState, Purchase>> entry : skuStates.entrySet()) {
                handler.getHandler().onPurchased(context, entry.getKey(), entry.getValue().getFirst(), entry.getValue().getSecond());
            }
        }

        @Override
        public Object invoke(Object p1) {
            applyToHandler((PurchaseHandler.Implementations) p1);
            return Unit.INSTANCE;
        }
    }

    /**
     * Receives the verifier's outcome for one purchase and turns it into the matching acknowledge
     * or notification call.
     */
    public static final class PurchaseFlowCallback implements PurchaseVerifier.VerifyListener {

        final Context context;
        final BillingClient billingClient;
        final Purchase purchase;

        PurchaseFlowCallback(Context context, BillingClient billingClient, Purchase purchase) {
            this.context = context;
            this.billingClient = billingClient;
            this.purchase = purchase;
        }

        @Override
        public void onVerified(Purchase purchase) {
            // Acknowledges the purchase handed back by the verifier, not the stored field.
            INSTANCE.acknowledge(context, billingClient, purchase);
        }

        @Override
        public void onFailed() {
            INSTANCE.notifyUnowned(context, purchase);
        }

        @Override
        public void onError() {
            INSTANCE.notifyPending(context, purchase);
        }
    }

    // Private static

    private static BillingSkuState computeSkuState(Purchase purchase) {
        // A purchased item (1) is ENTITLED once acknowledged and VERIFYING before that. A pending
        // item (2) is PENDING, and any other state maps to UNOWNED.
        switch(purchase.getPurchaseState()) {
            case 1: // Purchased
                return purchase.isAcknowledged() ?
                        BillingSkuState.ENTITLED :
                        BillingSkuState.VERIFYING;
            case 2: // Pending
                return BillingSkuState.PENDING;
            default:
                return BillingSkuState.UNOWNED;
        }
    }
}
