/*
 * An ArrayList whose lookup and removal methods accept only TypeProjectionMarker elements. For any
 * other object, contains, indexOf, lastIndexOf and remove return false or -1 without searching.
 * Otherwise they go through the typed methods to the ArrayList versions. size goes through
 * typeCount.
 */
package app.types;

import java.util.ArrayList;

public final class TypeVariableList extends ArrayList implements TypeProjectionListMarker {
    /**
     * The capacity only presizes the backing array; the list starts empty.
     */
    public TypeVariableList(int capacity) {
        super(capacity);
    }

    public int indexOfType(TypeProjectionMarker projection) {
        return super.indexOf(projection);
    }

    public int lastIndexOfType(TypeProjectionMarker projection) {
        return super.lastIndexOf(projection);
    }

    public boolean removeType(TypeProjectionMarker projection) {
        return super.remove(projection);
    }

    public boolean containsType(TypeProjectionMarker projection) {
        return super.contains(projection);
    }

    @Override
    public final boolean contains(Object obj) {
        return (obj instanceof TypeProjectionMarker) && containsType((TypeProjectionMarker) obj);
    }

    @Override
    public final int indexOf(Object obj) {
        return obj instanceof TypeProjectionMarker ? indexOfType((TypeProjectionMarker) obj) : -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        return obj instanceof TypeProjectionMarker ? lastIndexOfType((TypeProjectionMarker) obj) : -1;
    }

    public int typeCount() {
        return super.size();
    }

    @Override
    public final boolean remove(Object obj) {
        // This overrides only the Object overload, so removal by index still uses
        // ArrayList.remove(int).
        return (obj instanceof TypeProjectionMarker) && removeType((TypeProjectionMarker) obj);
    }

    @Override
    public final int size() {
        return typeCount();
    }
}
