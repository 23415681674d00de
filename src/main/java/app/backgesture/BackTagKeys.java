/*
 * Holds the single view-tag key under which back tags are stored on views.
 */
package app.backgesture;

public abstract class BackTagKeys {
    public static final int backTagId = 2131296993;
}
