/*
 * Function object that calls onNotAvailable; processSkuDetails posts it when the product-details
 * query returns a null or empty list.
 */
package app.billing.plus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class EmptySkuNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Shared stateless instance; the listener cannot tell this case from the other notifiers that
     * call onNotAvailable.
     */
    public static final EmptySkuNotifier instance = new EmptySkuNotifier();

    EmptySkuNotifier() {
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
