/*
 * Holds three consecutive integer identifiers for large, medium and small sizes.
 */
package app.resids;

public abstract class DimenResIds {
    public static final int sizeLarge = 2131165347;
    public static final int sizeMedium = 2131165348;
    public static final int sizeSmall = 2131165349;
}
