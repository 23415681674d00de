/*
 * Function object that calls onVerifying; TorviTorManager posts it when a state broadcast reports
 * VERIFYING during a pending purchase flow, and the pending flag stays set for the next broadcast.
 */
package app.billing.plus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class VerifyingNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Stateless shared instance.
     */
    public static final VerifyingNotifier instance = new VerifyingNotifier();

    VerifyingNotifier() {
        super(1);
    }

    @Override
    public Unit invoke(TorviTorManager.Listener listener) {
        notifyListener(listener);
        return Unit.INSTANCE;
    }

    public final void notifyListener(TorviTorManager.Listener callListener) {
        Intrinsics.checkNotNullParameter(callListener, "$this$callListener");
        callListener.onVerifying();
    }
}
