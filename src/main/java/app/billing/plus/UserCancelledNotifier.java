/*
 * Function object that calls onFlowCancelled; onPurchasesUpdated posts it for response code 1 and
 * clears purchasePending right after posting, so another flow may be launched.
 */
package app.billing.plus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class UserCancelledNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Stateless shared instance.
     */
    public static final UserCancelledNotifier instance = new UserCancelledNotifier();

    UserCancelledNotifier() {
        super(1);
    }

    @Override
    public Unit invoke(TorviTorManager.Listener listener) {
        notifyListener(listener);
        return Unit.INSTANCE;
    }

    public final void notifyListener(TorviTorManager.Listener callListener) {
        Intrinsics.checkNotNullParameter(callListener, "$this$callListener");
        callListener.onFlowCancelled();
    }
}
