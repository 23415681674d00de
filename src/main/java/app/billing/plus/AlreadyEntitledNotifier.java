/*
 * Function object that calls onAlreadyEntitled on the listener it receives; TorviTorManager posts
 * it to the main thread when a state broadcast reports ENTITLED while no purchase flow is pending.
 */
package app.billing.plus;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class AlreadyEntitledNotifier extends Lambda implements Function1<TorviTorManager.Listener, Unit> {
    /**
     * Stateless, so the same instance is reused for every post.
     */
    public static final AlreadyEntitledNotifier instance = new AlreadyEntitledNotifier();

    AlreadyEntitledNotifier() {
        super(1);
    }

    @Override
    public Unit invoke(TorviTorManager.Listener listener) {
        notifyListener(listener);
        return Unit.INSTANCE;
    }

    public final void notifyListener(TorviTorManager.Listener callListener) {
        Intrinsics.checkNotNullParameter(callListener, "$this$callListener");
        callListener.onAlreadyEntitled();
    }
}
