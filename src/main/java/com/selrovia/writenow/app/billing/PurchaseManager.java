/*
 * Links the Play Billing client to a PurchaseCoordinator that tracks entitlements for every SKU
 * the purchase handlers know. Purchase updates and refresh requests are posted to one main-looper
 * handler, turned into PurchaseRecords and passed to a coordinator built on first use. The
 * coordinator calls back through CoordinatorActions to verify, acknowledge and query purchases,
 * and through CoordinatorEvents to tell handlers about entitlement changes and errors. Billing
 * operations wait for BillingConnector, and their results are posted back to the same handler.
 */
package com.selrovia.writenow.app.billing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.telemetry.CrashLog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PurchaseManager {
    /**
     * Built once on first use and kept from then on. The context it captures is the application
     * context of that first call.
     */
    private static PurchaseCoordinator coordinator;
    public static final PurchaseManager instance = new PurchaseManager();
    /**
     * Main-looper handler shared by every post in this file; the nested classes reach it through
     * getHandler.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    public static final int MAX_SKUS = 8;

    private PurchaseManager() {}

    /**
     * Posting moves the query onto the main thread, so this may be called from billing callbacks
     * on any thread.
     */
    public static void scheduleRefresh(@NonNull Context context) {
        handler.post(() -> refreshCoordinator(context));
    }

    private static void refreshCoordinator(Context context) {
        PurchaseManager purchaseManager = instance;
        Context application = context.getApplicationContext();
        purchaseManager.getCoordinator(application).queryPurchases();
    }

    public void updatePurchases(@NonNull Context context,
            @NonNull List<Purchase> purchases) {
        // Processing happens later on the main handler, using the list reference passed here.
        handler.post(() -> processPurchases(context, purchases));
    }

    /**
     * The SKU set is the union of every handler implementation's SKUs, with duplicates removed.
     * For example, handlers listing [a, b] and [b] give {a, b}.
     */
    private PurchaseCoordinator getCoordinator(Context context) {
        PurchaseCoordinator c = coordinator;
        if (c == null) {
            List<String> allSkus = new ArrayList<>();
            for (PurchaseHandler.Implementations h : PurchaseHandler.Implementations.values()) {
                allSkus.addAll(Arrays.asList(h.getSkus()));
            }
            Set<String> skus = new LinkedHashSet<>(allSkus);

            CoordinatorActions gateway = new CoordinatorActions(context);
            // Delayed coordinator work runs on the main-thread handler through scheduleDelayed.
            PurchaseCoordinator.Scheduler scheduler = PurchaseManager::scheduleDelayed;
            CoordinatorEvents listener = new CoordinatorEvents(context);
            coordinator = new PurchaseCoordinator(
                    skus,
                    gateway,
                    scheduler,
                    listener);
            return coordinator;
        }
        return c;
    }

    /**
     * The delay is in milliseconds, as postDelayed takes it. The returned task removes the posted
     * runnable, so cancelling after the action has run does nothing.
     */
    private static Function0 scheduleDelayed(long delay, Function0 action) {
        Runnable delayed = () -> runAction(action);
        handler.postDelayed(delayed, delay);
        // The returned task cancels the pending action.
        return () -> cancelRunnable(delayed);
    }

    private static void runAction(Function0 action) {
        action.invoke();
    }

    private static Unit cancelRunnable(Runnable delayed) {
        handler.removeCallbacks(delayed);
        return Unit.INSTANCE;
    }

    public static final class CoordinatorEvents implements PurchaseCoordinator.PurchaseListener {
        private final Context context;

        CoordinatorEvents(Context context) {
            this.context = context;
        }

        /**
         * A SKU listed by several handler implementations reaches each of them, in enum order. A
         * SKU listed by none reaches nobody.
         */
        public void dispatchToHandlers(@NonNull String sku,
                @NonNull BillingSkuState state,
                @Nullable Purchase purchase) {
            List<PurchaseHandler.Implementations> handlers = new ArrayList<>();
            for (PurchaseHandler.Implementations h : PurchaseHandler.Implementations.values()) {
                if (Arrays.asList(h.getSkus()).contains(sku)) {
                    handlers.add(h);
                }
            }
            for (PurchaseHandler.Implementations impl : handlers) {
                impl.getHandler().onPurchaseUpdated(context, sku, state, purchase);
            }
        }

        @Override
        public void onEntitlementChanged(String productId,
                BillingSkuState state,
                @Nullable Object purchase) {
            // The cast holds because every record built by buildPurchaseEntry carries its Purchase
            // as the value.
            dispatchToHandlers(productId, state, (Purchase) purchase);
        }

        @Override
        public void onError(int err) {
            // Errors are not tied to a SKU, so every handler implementation hears them.
            for (PurchaseHandler.Implementations impl : PurchaseHandler.Implementations.values()) {
                impl.getHandler().onPurchaseError(context, err);
            }
        }

        @Override
        public void logEvent(@NonNull String label, @Nullable String name, @Nullable Integer count) {
            CrashLog.log(label, name + ", " + count);
        }
    }

    public static final class CoordinatorActions implements PurchaseCoordinator.BillingGateway {
        private final Context context;

        CoordinatorActions(Context context) {
            this.context = context;
        }

        @Override
        public void verify(@NonNull PurchaseCoordinator.Record purchase,
                @NonNull Function1 callback) {
            // The adapter below turns the verifier's outcome into a Verification value.
            PurchaseVerifier.instance.verifyPurchase(
                    context,
                    (Purchase) purchase.getValue(),
                    new VerificationCallbackAdapter(callback));
        }

        @Override
        public void acknowledge(@NonNull PurchaseCoordinator.Record purchase,
                @NonNull Function1 callback) {
            // The same callback also serves as the error path. It receives either the connection
            // error code or the acknowledge response code.
            PurchaseManager.registerConnectionCallback(
                    PurchaseManager.instance,
                    context,
                    callback,
                    c -> CoordinatorActions.consumePurchase(purchase, callback, (BillingClient) c));
        }

        @Override
        public void queryPurchases(@NonNull Function2 callback) {
            // If the connection fails, the callback still runs, with the error code and an empty
            // purchase list.
            PurchaseManager.registerConnectionCallback(
                    PurchaseManager.instance,
                    context,
                    i -> notifyQueryError(callback, (Integer) i),
                    c -> CoordinatorActions.queryPurchases(callback, (BillingClient) c));
        }

        private static Unit consumePurchase(@NonNull PurchaseCoordinator.Record purchase, Function1 callback, BillingClient client) {
            AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.getToken())
                    .build();
            // The acknowledgement completes asynchronously. Its response code is posted to the
            // main handler before it reaches the callback.
            client.acknowledgePurchase(params, result -> onConsumeResult(callback, result));
            return Unit.INSTANCE;
        }

        private static void onConsumeResult(Function1 callback, BillingResult result) {
            getHandler().post(() -> notifyConsumeResult(callback, result));
        }

        private static void notifyConsumeResult(Function1 callback, BillingResult result) {
            callback.invoke(result.getResponseCode());
        }

        private static Unit queryPurchases(Function2 callback, BillingClient client) {
            // Only in-app products are queried; subscriptions are left out.
            QueryPurchasesParams params = QueryPurchasesParams
                    .newBuilder()
                    .setProductType("inapp")
                    .build();
            client.queryPurchasesAsync(params, (result, purchases) -> onPurchasesQueried(callback, result, purchases));
            return Unit.INSTANCE;
        }

        private static void onPurchasesQueried(Function2 callback, BillingResult result, List<Purchase> purchases) {
            getHandler().post(() -> notifyQueried(callback, result, purchases));
        }

        private static void notifyQueried(Function2 callback, BillingResult result, List<Purchase> purchases) {
            Integer responseCode = result.getResponseCode();
            // Each queried Purchase becomes a record through the same buildPurchaseEntry used for
            // pushed updates, so both paths give the coordinator matching records.
            Collection<PurchaseCoordinator.Record> records =
                    new ArrayList<>(purchases.size());
            for (Purchase purchase : purchases) {
                records.add(convertPurchase(purchase));
            }
            callback.invoke(responseCode, records);
        }

        private static Unit notifyQueryError(Function2 callback, int i) {
            callback.invoke(i, Collections.emptyList());
            return Unit.INSTANCE;
        }

        /**
         * Maps verifier outcomes onto coordinator verdicts, each posted to the main handler:
         * onFailed becomes REJECTED, onError becomes RETRY and onVerified becomes VERIFIED.
         */
        public static final class VerificationCallbackAdapter implements PurchaseVerifier.VerificationListener {
            private final Function1 callback;

            VerificationCallbackAdapter(Function1 callback) {
                this.callback = callback;
            }

            @Override
            public void onFailed() {
                getHandler().post(() -> rejectCallback(callback));
            }

            @Override
            public void onError() {
                getHandler().post(() -> retryCallback(callback));
            }

            @Override
            public void onVerified(@NonNull Purchase purchase) {
                getHandler().post(() -> verifyCallback(callback));
            }

            private static void retryCallback(Function1 callback) {
                callback.invoke(PurchaseCoordinator.Verification.RETRY);
            }

            private static void rejectCallback(Function1 callback) {
                callback.invoke(PurchaseCoordinator.Verification.REJECTED);
            }

            private static void verifyCallback(Function1 callback) {
                callback.invoke(PurchaseCoordinator.Verification.VERIFIED);
            }
        }
    }

    /**
     * Splits BillingConnector's two-method callback into one ready Function1 and one error
     * Function1.
     */
    public static final class ConnectionCallbackAdapter implements BillingConnector.ConnectionCallback {
        private final Function1 readyCallback;
        private final Function1 errorCallback;

        ConnectionCallbackAdapter(Function1 ready,
                Function1 error) {
            this.readyCallback = ready;
            this.errorCallback = error;
        }

        @Override
        public void onReady(@NonNull BillingClient billingClient) {
            // The client is passed on directly, on whatever thread BillingConnector notifies from.
            // onFailed, by contrast, posts the error code to the main handler.
            readyCallback.invoke(billingClient);
        }

        @Override
        public void onFailed(int err) {
            getHandler().post(() -> notifyError(errorCallback, err));
        }

        private static void notifyError(Function1 callback, int err) {
            callback.invoke(err);
        }
    }

    /**
     * Runs on the main handler. Each pushed Purchase becomes a record, and the whole batch goes to
     * the coordinator in one call.
     */
    private static void processPurchases(Context context, List<Purchase> purchases) {
        PurchaseManager purchaseManager = instance;
        Context application = context.getApplicationContext();
        PurchaseCoordinator purchaseCoordinator = purchaseManager.getCoordinator(application);
        List<PurchaseCoordinator.Record> result =
                new ArrayList<>(purchases.size());
        for (Purchase purchase : purchases) {
            result.add(purchaseManager.buildPurchaseEntry(purchase));
        }
        purchaseCoordinator.onPurchasesUpdated(result);
    }

    private static PurchaseCoordinator.Record convertPurchase(Purchase p) {
        return instance.buildPurchaseEntry(p);
    }

    private PurchaseCoordinator.Record buildPurchaseEntry(Purchase purchase) {
        // The record keeps the token, the product ids, the mapped state and the original Purchase;
        // the later casts back to Purchase depend on that last field.
        return new PurchaseCoordinator.Record(
                purchase.getPurchaseToken(),
                purchase.getProducts(),
                convertState(purchase.getPurchaseState()),
                purchase.isAcknowledged(),
                purchase);
    }

    /**
     * Play states other than PURCHASED and PENDING map to UNSPECIFIED.
     */
    private PurchaseCoordinator.State convertState(int state) {
        switch (state) {
            case Purchase.PurchaseState.PURCHASED:
                return PurchaseCoordinator.State.PURCHASED;
            case Purchase.PurchaseState.PENDING:
                return PurchaseCoordinator.State.PENDING;
            default:
                return PurchaseCoordinator.State.UNSPECIFIED;
        }
    }

    /**
     * The parameters come error first and ready second, but the adapter takes ready first; the
     * order is swapped here so they stay matched.
     */
    private void registerClient(@NonNull Context context,
            @NonNull Function1 onError,
            @NonNull Function1 onReady) {
        BillingConnector.instance.registerCallback(context, new ConnectionCallbackAdapter(onReady, onError));
    }

    /**
     * Static bridge used by the lambdas in CoordinatorActions. It passes error and ready through
     * in the order registerClient expects.
     */
    private static void registerConnectionCallback(PurchaseManager $this,
            Context context,
            Function1 error,
            Function1 ready) {
        $this.registerClient(context, error, ready);
    }

    /**
     * Public so the nested classes post their results on this same main-thread handler.
     */
    public static Handler getHandler() {
        return handler;
    }
}
