/*
 * Key-value container keyed by ExtraKey markers and backed by an insertion-ordered LinkedHashMap,
 * with lookup left to subclasses. EmptyExtras is a shared singleton whose get returns null for
 * every key.
 */
package app.viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public abstract class ExtraMap {
    public interface ExtraKey {
    }

    private final Map extras = new LinkedHashMap();

    public abstract Object get(ExtraKey extraKey);

    public final Map getExtras() {
        return this.extras;
    }

    public static final class EmptyExtras extends ExtraMap {
        public static final EmptyExtras INSTANCE = new EmptyExtras();

        private EmptyExtras() {
        }

        @Override
        public Object get(ExtraKey key) {
            Intrinsics.checkNotNullParameter(key, "key");
            return null;
        }
    }
}
