/*
 * Carries the error code from a failed connection reported to PurchaseFlowCallback.onError and
 * forwards it unchanged to onError when posted.
 */
package app.billing.plus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class FlowErrorNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Captured at construction so the value survives the hop to the main thread.
     */
    final int errorCode;

    FlowErrorNotifier(int errorCode) {
        super(1);
        this.errorCode = errorCode;
    }

    @Override
    public Unit invoke(TorviTorManager.Listener listener) {
        notifyListener(listener);
        return Unit.INSTANCE;
    }

    public final void notifyListener(TorviTorManager.Listener callListener) {
        Intrinsics.checkNotNullParameter(callListener, "$this$callListener");
        callListener.onError(this.errorCode);
    }
}
