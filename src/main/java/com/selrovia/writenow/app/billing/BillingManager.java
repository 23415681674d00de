/*
 * Keeps one shared Play Billing client for the app and holds callbacks until that client is ready.
 * A connect request builds a client and starts connecting only when no ready client exists and no
 * attempt is running. When setup finishes, queued callbacks either get the client or a retry is
 * scheduled. Retries back off and finally report the error to every queued callback and empty the
 * queue. All state is static and shared. Purchase updates from the client go to PurchaseDispatcher
 * on success, then to every registered listener.
 */
package com.selrovia.writenow.app.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public final class BillingManager implements BillingClientStateListener {

    /**
     * Each queued entry gets one of two calls. onConnected comes with the ready client, or onError
     * comes with the last response code (-1 after a service disconnect) once retries give up.
     */
    public interface BillingCallback {
        void onConnected(BillingClient billingClient);
        void onError(int responseCode);
    }

    public static final BillingManager INSTANCE = new BillingManager();
    private BillingManager() {}

    private static BillingClient billingClient;
    private static final Set<PurchasesUpdatedListener> purchaseListeners = new HashSet<>();
    private static final Queue<BillingCallback> pendingCallbacks = new LinkedList<>();
    /**
     * True from the start of a connection attempt until setup succeeds or retries give up. While
     * it is true, connect only queues the callback and builds no new client.
     */
    private static boolean isConnecting;
    /**
     * Delay before the next reconnect attempt. It is doubled after each scheduled retry and reset
     * to 10 s when setup succeeds.
     */
    private static long retryDelayMillis = 10000L;

    // Public static

    public static void init(Context context) {
        INSTANCE.connect(context);
    }

    public static void endConnection() {
        // Does nothing before init or while the client is still connecting.
        if(!INSTANCE.isClientCreated() || !billingClient.isReady()) return;
        billingClient.endConnection();
    }

    // Public

    public void removePurchaseListener(PurchasesUpdatedListener listener) {
        purchaseListeners.remove(listener);
    }

    // We don't start connection here
    public void addPurchaseListener(PurchasesUpdatedListener listener) {
        purchaseListeners.add(listener);
    }

    /**
     * The callback is queued before connecting, so an already ready client flushes it at once. The
     * same object is returned so the caller can later pass it to removeCallback.
     */
    public BillingCallback connectWithCallback(Context context, BillingCallback callback) {
        pendingCallbacks.offer(callback);
        connect(context);
        return callback;
    }

    public void removeCallback(BillingCallback callback) {
        pendingCallbacks.remove(callback);
    }

    // Implement listener

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Response code 0 is the library's OK code. Any other setup result counts as a failed
        // attempt and goes through the backoff.
        if(billingResult.getResponseCode() == 0) {
            flushPendingCallbacks();
        } else {
            retryConnection(billingResult.getResponseCode());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        retryConnection(-1);
    }

    // Private

    private void connect(Context context) {
        // If the client is missing or not ready and no attempt is running, a fresh client replaces
        // any old one. If an attempt is running, the queued callback waits for that attempt's
        // outcome.
        if(!isClientCreated() || !billingClient.isReady()) {
            if(!isConnecting) {
                // Setup client if necessary
                billingClient =
                        BillingClient.newBuilder(context.getApplicationContext())
                        .setListener(createPurchaseListener(context)).enablePendingPurchases().build();
                startConnection(); // Also start connection
            }
        } else {
            flushPendingCallbacks();
        }
    }

    private boolean isClientCreated() {
        return billingClient != null;
    }

    private void startConnection() {
        isConnecting = true;
        billingClient.startConnection(this);
    }

    // Retries with a doubling delay; gives up and reports the error once the delay reaches five minutes
    private void retryConnection(int errorCode) {
        // Starting at 10 s, retries are posted after 10, 20, 40, 80 and 160 s. The next failure
        // finds 320 s, which is at least 5 min, so every queued callback gets onError.
        // isConnecting stays true between retries, so connect builds no second client meanwhile.
        if(retryDelayMillis >= TimeUnit.MINUTES.toMillis(5)) {
            isConnecting = false;
            for(BillingCallback cb : pendingCallbacks) cb.onError(errorCode);
            pendingCallbacks.clear();
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> {
                    // A reconnect that finished in the meantime makes the delayed attempt a no-op.
                    if (!billingClient.isReady()) {
                        startConnection();
                    }
                },
                retryDelayMillis
        );
        retryDelayMillis *= 2;
    }

    private void flushPendingCallbacks() {
        isConnecting = false;
        // Resetting here gives a later disconnect the full retry sequence again.
        retryDelayMillis = TimeUnit.SECONDS.toMillis(10);
        for(BillingCallback cb : pendingCallbacks) cb.onConnected(billingClient);
        pendingCallbacks.clear();
    }

    private PurchasesUpdatedListener createPurchaseListener(Context context) {
        return (billingResult, purchases) -> {
            // On OK, a non-null purchase list is applied directly, while a null list triggers a
            // full query through initialize. Registered listeners then get the raw result whatever
            // its response code.
            if(billingResult.getResponseCode() == 0) {
                if(purchases != null) PurchaseDispatcher.INSTANCE.applyPurchases(context, billingClient, purchases);
                else PurchaseDispatcher.initialize(context);
            }
            for(PurchasesUpdatedListener cb : purchaseListeners) {
                cb.onPurchasesUpdated(billingResult, purchases);
            }
        };
    }
}
