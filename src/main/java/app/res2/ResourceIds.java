/*
 * Holds one integer resource id constant, set in a static initializer.
 */
package app.res2;

public abstract class ResourceIds {
    public static final int resourceId;

    static {
        resourceId = 2131886109;
    }
}
