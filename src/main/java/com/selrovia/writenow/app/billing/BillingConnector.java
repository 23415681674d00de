/*
 * Keeps one shared connection to the Play Billing client and hands the client to callers once it
 * is ready. Callers queue a ConnectionCallback and then trigger connect. A successful setup drains
 * the queue with onReady. Setup failures and service disconnects go through a retry loop on the
 * main-thread handler; the delay doubles each time, and the loop finally drains the queue with
 * onFailed. All state is static and shared, and the connecting and pendingRetry fields keep at
 * most one attempt or retry in flight. Purchase updates from the client go to PurchaseManager and
 * then fan out to the registered listeners.
 */
package com.selrovia.writenow.app.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

public final class BillingConnector implements BillingClientStateListener {
    public static final BillingConnector instance = new BillingConnector();
    /**
     * Purchase update listeners. This is a set, so a listener added twice is still notified once
     * per update.
     */
    private static final Set<PurchasesUpdatedListener> listeners = new HashSet();
    /**
     * Callbacks waiting for the next ready or failed outcome. Each one is removed when notified,
     * so a registration fires at most once.
     */
    private static final Queue<ConnectionCallback> callbacks = new LinkedList();
    private static BillingClient billingClient;
    private static Runnable pendingRetry;
    /**
     * Milliseconds before the next retry. It doubles after each scheduled retry and goes back to
     * 10 seconds on success or on final failure.
     */
    private static long retryDelayMs = 10000;
    /**
     * True while a startConnection call or a scheduled retry is outstanding. While it is set,
     * connect starts nothing new.
     */
    private static boolean connecting;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    public static final int MAX_CONNECTIONS = 8;

    private BillingConnector() {}

    public interface ConnectionCallback {
        void onReady(@NonNull BillingClient billingClient);
        void onFailed(int err);
    }

    public static void initialize(@NonNull Context context) {
        instance.connect(context);
    }

    /**
     * Cancels any scheduled retry and ends the connection if a client exists. Queued callbacks
     * stay in the queue and are served by the next connect.
     */
    public static void disconnect() {
        if (pendingRetry != null) {
            handler.removeCallbacks(pendingRetry);
        }
        pendingRetry = null;
        connecting = false;
        if (instance.isClientReady()) {
            billingClient.endConnection();
        }
    }

    /**
     * The callback is queued before connecting, so a client that is already ready answers it at
     * once through notifyConnected.
     */
    public ConnectionCallback registerCallback(@NonNull Context app, @NonNull ConnectionCallback callback) {
        callbacks.offer(callback);
        connect(app);
        return callback;
    }

    public void removeCallback(@NonNull ConnectionCallback callback) {
        callbacks.remove(callback);
    }

    public void addListener(@NonNull PurchasesUpdatedListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull PurchasesUpdatedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        // Any nonzero response code counts as a failed setup and takes the retry path.
        if (billingResult.getResponseCode() != 0) {
            scheduleRetry(billingResult.getResponseCode());
        } else {
            notifyConnected();
        }
    }

    private void connect(@NonNull Context context) {
        // A ready client serves the queue immediately. Otherwise a new attempt starts only when
        // none is already in flight.
        if (isClientReady() && billingClient.isReady()) {
            notifyConnected();
        } else if (!connecting) {
            // A closed client (state 3) cannot be restarted, so a new one is built.
            if (!isClientReady() || billingClient.getConnectionState() == 3) {
                billingClient = BillingClient
                        .newBuilder(context.getApplicationContext())
                        .setListener(createPurchasesListener(context.getApplicationContext()))
                        .enableAutoServiceReconnection()
                        .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                            .enableOneTimeProducts()
                            .build())
                        .build();
            }
            startConnection();
        }
    }

    private boolean isClientReady() {
        return billingClient != null;
    }

    private void scheduleRetry(int err) {
        // A failure reported while a retry is already scheduled is ignored, so one outage never
        // stacks several retries.
        if (pendingRetry == null) {
            // Retries with a doubling delay; once it reaches five minutes, all waiting callbacks fail.
            if (retryDelayMs < 300000L) {
                // Example: successive failures post retries after 10, 20, 40, 80 and 160 seconds.
                // The delay is then 320000, which is not below 300000, so the next failure fails
                // every queued callback with its code and resets the delay.
                connecting = true;
                pendingRetry = BillingConnector::retryConnection;
                handler.postDelayed(pendingRetry, retryDelayMs);
                retryDelayMs *= 2;
            } else {
                connecting = false;
                retryDelayMs = 1000 * 10;
                // The queue is copied and cleared before notifying, so a callback that registers
                // again joins a fresh queue instead of this loop.
                List<ConnectionCallback> pending = new ArrayList<>(callbacks);
                callbacks.clear();
                for (ConnectionCallback callback : pending) {
                    callback.onFailed(err);
                }
            }
        }
    }

    private static void retryConnection() {
        pendingRetry = null;
        // The client may have connected in the meantime; if so, the queue is served without
        // starting again.
        if (billingClient.isReady()) {
            instance.notifyConnected();
        } else {
            instance.startConnection();
        }
    }

    private void notifyConnected() {
        connecting = false;
        if (pendingRetry != null) {
            handler.removeCallbacks(pendingRetry);
        }
        pendingRetry = null;
        // Success resets the backoff, so a later outage starts again at 10 seconds.
        retryDelayMs = 1000 * 10;
        List<ConnectionCallback> pending = new ArrayList<>(callbacks);
        callbacks.clear();
        for (ConnectionCallback callback : pending) {
            callback.onReady(billingClient);
        }
    }

    private void startConnection() {
        connecting = true;
        billingClient.startConnection(instance);
    }

    private PurchasesUpdatedListener createPurchasesListener(@NonNull Context context) {
        // OK with a purchase list sends the list to PurchaseManager. OK with no list, or an
        // already-owned item, only schedules a fresh purchase query. Every listener then gets the
        // raw result whatever its code; the loop runs over a copy, so a listener may remove
        // itself.
        return (BillingResult billingResult, List<Purchase> purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchases != null) {
                    PurchaseManager.instance.updatePurchases(context, purchases);
                } else {
                    PurchaseManager.scheduleRefresh(context);
                }
            }
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                PurchaseManager.scheduleRefresh(context);
            }
            for (PurchasesUpdatedListener listener : new ArrayList<>(listeners)) {
                listener.onPurchasesUpdated(billingResult, purchases);
            }
        };
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Handled like a failed setup: the same backoff reconnects and, if it keeps failing, fails
        // the waiting callbacks.
        scheduleRetry(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED);
    }
}
