/*
 * Function object posted by onPurchasesUpdated for a non-zero response other than 1; it keeps the
 * BillingResult and forwards its response code to onError when it runs.
 */
package app.billing.plus;

import com.android.billingclient.api.BillingResult;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ErrorNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Held until the posted runnable runs on the main looper.
     */
    final BillingResult billingResult;

    ErrorNotifier(BillingResult billingResult) {
        super(1);
        this.billingResult = billingResult;
    }

    @Override
    public Unit invoke(TorviTorManager.Listener listener) {
        notifyListener(listener);
        return Unit.INSTANCE;
    }

    public final void notifyListener(TorviTorManager.Listener callListener) {
        Intrinsics.checkNotNullParameter(callListener, "$this$callListener");
        callListener.onError(this.billingResult.getResponseCode());
    }
}
