/*
 * Function object that calls onError with code 6; TorviTorManager posts it when a state broadcast
 * during a pending purchase flow reports UNKNOWN.
 */
package app.billing.plus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class ServiceUnavailableNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Stateless shared instance; the pending flag is cleared after it is posted.
     */
    public static final ServiceUnavailableNotifier instance = new ServiceUnavailableNotifier();

    ServiceUnavailableNotifier() {
        super(1);
    }

    @Override
    public Unit invoke(TorviTorManager.Listener listener) {
        notifyListener(listener);
        return Unit.INSTANCE;
    }

    public final void notifyListener(TorviTorManager.Listener callListener) {
        Intrinsics.checkNotNullParameter(callListener, "$this$callListener");
        callListener.onError(6);
    }
}
