/*
 * Function object that calls onPendingChanged(false); TorviTorManager posts it when a state
 * broadcast reports PENDING while no purchase flow of that manager is pending.
 */
package app.billing.plus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class PendingFalseNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Stateless shared instance, the counterpart of PendingTrueNotifier.
     */
    public static final PendingFalseNotifier instance = new PendingFalseNotifier();

    PendingFalseNotifier() {
        super(1);
    }

    @Override
    public Unit invoke(TorviTorManager.Listener listener) {
        notifyListener(listener);
        return Unit.INSTANCE;
    }

    public final void notifyListener(TorviTorManager.Listener callListener) {
        Intrinsics.checkNotNullParameter(callListener, "$this$callListener");
        callListener.onPendingChanged(false);
    }
}
