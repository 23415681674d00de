/*
 * Resolves, once at class load, the composition local that supplies the current LifecycleOwner,
 * and exposes it through getLifecycleOwner. It uses reflection to look up getLocalLifecycleOwner
 * through the class loader of LifecycleOwner. It takes that method's value only when the method
 * carries no Deprecated annotation and returns a ProvidableCompositionLocal. Any lookup or invocation
 * error is caught. A failed or null lookup leaves a static local whose default value throws when
 * it is read without a provider.
 */
package compose.lifecycle;

import androidx.lifecycle.LifecycleOwner;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

import kotlin.Deprecated;
import kotlin.Result;
import kotlin.ResultKt;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public abstract class LifecycleOwnerLocal {
    /**
     * Assigned exactly once, at the end of the static initializer; never null after class load.
     */
    private static final ProvidableCompositionLocal owner;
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
            Result.Companion companion = Result.Companion;
            // Any Throwable here, such as a missing class or method, is caught below and routed to
            // the fallback.
            Method method = LifecycleOwner.class.getClassLoader()
                    .loadClass("androidx.compose.ui.platform.AndroidCompositionLocals_androidKt")
                    .getMethod("getLocalLifecycleOwner");
            ProvidableCompositionLocal platformLocal = null;
            boolean deprecated = false;
            // One Deprecated annotation is enough to skip invoking the method and leave the
            // local null.
            for (Annotation annotation : method.getAnnotations()) {
                if (annotation instanceof Deprecated) {
                    deprecated = true;
                    break;
                }
            }
            if (!deprecated) {
                // Static getter, so the receiver is null; a return value that is not a
                // ProvidableCompositionLocal is ignored.
                Object local = method.invoke(null);
                if (local instanceof ProvidableCompositionLocal) {
                    platformLocal = (ProvidableCompositionLocal) local;
                }
            }
            result = platformLocal;
        } catch (Throwable th) {
            Result.Companion companion = Result.Companion;
            result = ResultKt.createFailure(th);
        }

        ProvidableCompositionLocal localLifecycleOwner = null;
        // Failure and a null success both end in the fallback local built below.
        if (!(result instanceof Result.Failure)) {
            localLifecycleOwner = (ProvidableCompositionLocal) result;
        }
        if (localLifecycleOwner == null)
            localLifecycleOwner = CompositionLocalKt.staticCompositionLocalOf(() -> missingLifecycleOwner());

        owner = localLifecycleOwner;
    }

    public static final ProvidableCompositionLocal getLifecycleOwner() {
        return owner;
    }
}
