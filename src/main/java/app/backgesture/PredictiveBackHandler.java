/*
 * Bridges the platform back-invoked dispatcher to the BackHandler hooks. One callback is built in
 * the constructor and reused for its whole life. setEnabled adds it to the dispatcher or removes
 * it, and the registered flag makes repeated enables or disables do nothing. On most versions the
 * callback sends start, progress, cancel and invoke events to onStarted, onProgressed, onCancelled
 * and onInvoked, converting each BackEvent through BackEventCompat first.
 */
package app.backgesture;

import android.os.Build;
import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class PredictiveBackHandler extends BackHandler {
    private final OnBackInvokedDispatcher dispatcher;
    private final int priority;
    private final OnBackInvokedCallback callback;
    /**
     * Whether callback is currently registered with dispatcher; it starts false, so the handler
     * stays inactive until setEnabled(true).
     */
    private boolean registered;

    private PredictiveBackHandler(OnBackInvokedDispatcher dispatcher, int priority) {
        this.dispatcher = dispatcher;
        this.priority = priority;
        // API 33 only gets the plain invoke callback, later versions the animated one
        this.callback = Build.VERSION.SDK_INT == 33
                ? () -> dispatchBackInvoked(this)
                : createCallback();
    }

    /**
     * Entry point for subclasses; the marker argument is ignored, and DefaultBackHandler passes
     * null for it.
     */
    public PredictiveBackHandler(OnBackInvokedDispatcher onBackInvokedDispatcher, int priority, DefaultConstructorMarker defaultConstructorMarker) {
        this(onBackInvokedDispatcher, priority);
    }

    private final OnBackInvokedCallback createCallback() {
        return androidx.appcompat.app.q_2.a(new OnBackAnimationCallback() {
            public void onBackCancelled() {
                PredictiveBackHandler.this.onCancelled();
            }

            public void onBackInvoked() {
                PredictiveBackHandler.this.onInvoked();
            }

            public void onBackProgressed(BackEvent backEvent) {
                Intrinsics.checkNotNullParameter(backEvent, "backEvent");
                PredictiveBackHandler.this.onProgressed(BackEventCompat.convert(backEvent));
            }

            public void onBackStarted(BackEvent backEvent) {
                Intrinsics.checkNotNullParameter(backEvent, "backEvent");
                PredictiveBackHandler.this.onStarted(BackEventCompat.convert(backEvent));
            }
        });
    }

    /**
     * Target of the API 33 lambda. On that version only onInvoked reaches the subclass, so the
     * start, progress and cancel hooks never fire there.
     */
    private static final void dispatchBackInvoked(PredictiveBackHandler handler) {
        handler.onInvoked();
    }

    /**
     * Acts only on a change of state. Enabling while unregistered registers at the stored
     * priority, and disabling while registered unregisters the same callback instance. Any other
     * call leaves the dispatcher untouched, so no double registration can happen.
     */
    private final void updateRegistration(boolean isEnabled) {
        if (isEnabled && !registered) {
            dispatcher.registerOnBackInvokedCallback(priority, callback);
            registered = true;
        } else if (!isEnabled && registered) {
            dispatcher.unregisterOnBackInvokedCallback(callback);
            registered = false;
        }
    }

    @Override
    protected void setEnabled(boolean enabled) {
        updateRegistration(enabled);
    }
}
