/*
 * Function object that calls onNotAvailable; startBillingConnection posts it when the
 * product-details query answers with a non-zero response code.
 */
package app.billing.plus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class NotAvailableNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Shared stateless instance; the response code itself is not passed on.
     */
    public static final NotAvailableNotifier instance = new NotAvailableNotifier();

    NotAvailableNotifier() {
        super(1);
    }

    @Override
    public Unit invoke(TorviTorManager.Listener listener) {
        notifyListener(listener);
        return Unit.INSTANCE;
    }

    public final void notifyListener(TorviTorManager.Listener callListener) {
        Intrinsics.checkNotNullParameter(callListener, "$this$callListener");
        callListener.onNotAvailable();
    }
}
