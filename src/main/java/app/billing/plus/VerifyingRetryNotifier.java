/*
 * Function object that also calls onVerifying; TorviTorManager posts it for VERIFYING when no
 * purchase flow is pending, so the listener sees the same callback as from VerifyingNotifier.
 */
package app.billing.plus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class VerifyingRetryNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Stateless shared instance.
     */
    public static final VerifyingRetryNotifier instance = new VerifyingRetryNotifier();

    VerifyingRetryNotifier() {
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
