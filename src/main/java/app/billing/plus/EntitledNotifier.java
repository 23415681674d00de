/*
 * Function object that calls onEntitled; TorviTorManager posts it when the state broadcast reports
 * ENTITLED during a pending purchase flow, after which the pending flag is cleared.
 */
package app.billing.plus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class EntitledNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Stateless shared instance.
     */
    public static final EntitledNotifier instance = new EntitledNotifier();

    EntitledNotifier() {
        super(1);
    }

    @Override
    public Unit invoke(TorviTorManager.Listener listener) {
        notifyListener(listener);
        return Unit.INSTANCE;
    }

    public final void notifyListener(TorviTorManager.Listener callListener) {
        Intrinsics.checkNotNullParameter(callListener, "$this$callListener");
        callListener.onEntitled();
    }
}
