/*
 * Function object that calls onNotAvailable; startBillingConnection posts it when BillingManager
 * reports an error before the product-details query can start.
 */
package app.billing.plus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class BillingSetupFailedNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Stateless, so one shared instance serves every post.
     */
    public static final BillingSetupFailedNotifier instance = new BillingSetupFailedNotifier();

    BillingSetupFailedNotifier() {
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
