/*
 * Resolves, once at class load, the composition local that supplies the current LifecycleOwner,
 * and exposes it through getLifecycleOwner. It uses reflection to look up getLocalLifecycleOwner
 * through the class loader of LifecycleOwner. It takes that method's value only when the method
 * carries no DeprecatedMarker annotation and returns a ProvidableLocal. Any lookup or invocation
 * error is caught. A failed or null lookup leaves a static local whose default value throws when
 * it is read without a provider.
 */
package compose.lifecycle;

import androidx.lifecycle.LifecycleOwner;

import runtime.CompositionLocals;
import runtime.ProvidableLocal;

import stdlib.DeprecatedMarker;
import stdlib.Outcome;
import stdlib.OutcomeFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public abstract class LifecycleOwnerLocal {
    /**
     * Assigned exactly once, at the end of the static initializer; never null after class load.
     */
    private static final ProvidableLocal owner;
    /**
     * Default factory for the fallback local, so reading it with no provider fails loudly instead
     * of yielding null.
     */
    private static final LifecycleOwner missingLifecycleOwner() {
        throw new IllegalStateException("CompositionLocal LocalLifecycleOwner not present");
    }

    // Reuses the platform's LocalLifecycleOwner when it exists and is not deprecated,
    // otherwise falls back to a local that fails when read.
    static {
        Object result;
        try {
            Outcome.Companion companion = Outcome.companion;
            // Any Throwable here, such as a missing class or method, is caught below and routed to
            // the fallback.
            Method method = LifecycleOwner.class.getClassLoader()
                    .loadClass("androidx.compose.ui.platform.AndroidCompositionLocals_androidKt")
                    .getMethod("getLocalLifecycleOwner");
            ProvidableLocal localLifecycleOwner2 = null;
            boolean deprecated = false;
            // One DeprecatedMarker annotation is enough to skip invoking the method and leave the
            // local null.
            for (Annotation annotation : method.getAnnotations()) {
                if (annotation instanceof DeprecatedMarker) {
                    deprecated = true;
                    break;
                }
            }
            if (!deprecated) {
                // Static getter, so the receiver is null; a return value that is not a
                // ProvidableLocal is ignored.
                Object local = method.invoke(null);
                if (local instanceof ProvidableLocal) {
                    localLifecycleOwner2 = (ProvidableLocal) local;
                }
            }
            result = Outcome.wrap(localLifecycleOwner2);
        } catch (Throwable th) {
            Outcome.Companion companion = Outcome.companion;
            result = Outcome.wrap(OutcomeFactory.failure(th));
        }

        ProvidableLocal localLifecycleOwner = null;
        // Failure and a null success both end in the fallback local built below.
        if (!Outcome.isFailure(result)) {
            localLifecycleOwner = (ProvidableLocal) result;
        }
        if (localLifecycleOwner == null)
            localLifecycleOwner = CompositionLocals.staticLocalOf(() -> missingLifecycleOwner());

        owner = localLifecycleOwner;
    }

    public static final ProvidableLocal getLifecycleOwner() {
        return owner;
    }
}
