/*
 * Asks a Firebase callable function named verifyPurchase to check a Play purchase, and reports the
 * verdict through a three-way VerificationListener. verifyPurchase builds the request from the
 * purchase, its first product and the installation id. handleVerificationResult turns the server's
 * reply string, or a failed call, into exactly one listener call.
 */
package com.selrovia.writenow.app.billing;

import kotlin.Unit;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import app.util.FunctionsProvider;
import app.util.Installation;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.tasks.Task;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableReference;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.telemetry.CrashLog;

public final class PurchaseVerifier {
    public static final PurchaseVerifier instance = new PurchaseVerifier();

    private PurchaseVerifier() {}

    /**
     * Each verifyPurchase call ends in exactly one of these: onVerified for a confirmed purchase,
     * onFailed for a rejected one, onError when no verdict was obtained.
     */
    public interface VerificationListener {
        void onFailed();
        void onError();
        void onVerified(@NonNull Purchase purchase);
    }

    public void verifyPurchase(@NonNull Context context,
            @NonNull Purchase purchase,
            @NonNull VerificationListener listener) {
        // Without a product id there is no sku_id to send, so the call fails locally and the
        // server is never contacted.
        if (purchase.getProducts().isEmpty()) {
            listener.onError();
            return;
        }
        HttpsCallableReference verifyPurchase = FunctionsProvider
                .createFunctions(context)
                .getHttpsCallable("verifyPurchase");
        // A call still running after 30 seconds ends as an unsuccessful task, and so as onError.
        verifyPurchase.setTimeout(30, TimeUnit.SECONDS);
        // Only the first product of the purchase is sent as sku_id. Any further products are not
        // checked separately.
        Map<String, Object> data = MapsKt.mapOf(
                TuplesKt.to("installation_id", Installation.getInstallationId(context)),
                TuplesKt.to("order_id", purchase.getOrderId()),
                TuplesKt.to("purchase_token", purchase.getPurchaseToken()),
                TuplesKt.to("package_name", context.getPackageName()),
                TuplesKt.to("sku_id", purchase.getProducts().get(0)),
                TuplesKt.to("client_version", "2.6.0 (101)"));
        verifyPurchase.call(data).addOnCompleteListener(task -> handleVerificationResult(listener, purchase, task));
    }

    private static Unit handleVerificationResult(@NonNull VerificationListener listener, @NonNull Purchase purchase, Task<HttpsCallableResult> task) {
        if (task.isSuccessful()) {
            HttpsCallableResult result = task.getResult();
            // Each step tolerates a missing or wrongly typed value. A reply without a string
            // "response" entry therefore ends as onError rather than an exception.
            Object object = result == null
                    ? null
                    : result.getData();
            Map<?, ?> map = object instanceof Map
                ? (Map) object
                : null;
            object = map == null
                    ? null
                    : map.get("response");
            String response = object instanceof String ? (String) object : null;
            if (response == null) {
                listener.onError();
            } else {
                // Only the exact strings "verified" and "failed" give a verdict. "error" and every
                // other string are treated as errors.
                switch (response) {
                    case "verified":
                        listener.onVerified(purchase);
                        break;
                    case "failed":
                        listener.onFailed();
                        break;
                    case "error":
                        listener.onError();
                        break;
                    default:
                        listener.onError();
                        break;
                }
            }
        } else {
            // The logged event name carries the Firebase functions error code, or UNKNOWN for any
            // other exception, for example verification_callable_error_UNKNOWN. The purchase token
            // is logged with it, and then onError is reported.
            Exception ex = task.getException();
            FirebaseFunctionsException e = ex instanceof FirebaseFunctionsException
                    ? (FirebaseFunctionsException) ex
                    : null;
            FirebaseFunctionsException.Code code = e == null ? null : e.getCode();
            CrashLog.log(
                    "verification_callable_error_" + (code == null ? "UNKNOWN" : code.name()),
                    purchase.getPurchaseToken());
            listener.onError();
        }
        return Unit.INSTANCE;
    }
}
