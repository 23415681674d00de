/*
 * Holds a single int resource id constant, set in a static initializer.
 */
package app.viewmodel;

public abstract class ResourceIds {
    public static final int ID;

    static {
        ID = 2131296967;
    }
}
