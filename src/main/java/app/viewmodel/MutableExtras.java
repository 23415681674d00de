/*
 * A writable ExtraMap whose get and put work directly on the inherited map; it starts either empty
 * or as a copy of another map's entries.
 */
package app.viewmodel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableExtras extends ExtraMap {
    public MutableExtras() {
        this(null, 1, null);
    }

    public MutableExtras(ExtraMap initialExtras) {
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        // Entries are copied into this instance's own map, so later puts here do not add keys to
        // initialExtras.
        getExtras().putAll(initialExtras.getExtras());
    }

    @Override
    public Object get(ExtraMap.ExtraKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return getExtras().get(key);
    }

    public final void put(ExtraMap.ExtraKey key, Object value) {
        Intrinsics.checkNotNullParameter(key, "key");
        getExtras().put(key, value);
    }

    // Bit 0 of the mask selects the empty default for initialExtras
    public MutableExtras(ExtraMap initialExtras, int mask, DefaultConstructorMarker marker) {
        // Mask 1, as passed by the no-argument constructor, ignores initialExtras and starts from
        // EmptyExtras, which adds no entries.
        this((mask & 1) != 0 ? ExtraMap.EmptyExtras.INSTANCE : initialExtras);
    }
}
