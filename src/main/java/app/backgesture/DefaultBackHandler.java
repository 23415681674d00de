/*
 * Concrete back handler that registers with the given dispatcher at the fixed priority 1000000
 * whenever it is enabled.
 */
package app.backgesture;

import android.window.OnBackInvokedDispatcher;

import kotlin.jvm.internal.Intrinsics;

public final class DefaultBackHandler extends PredictiveBackHandler {
    public DefaultBackHandler(OnBackInvokedDispatcher onBackInvokedDispatcher) {
        super(onBackInvokedDispatcher, 1000000, null);
        Intrinsics.checkNotNullParameter(onBackInvokedDispatcher, "onBackInvokedDispatcher");
    }
}
