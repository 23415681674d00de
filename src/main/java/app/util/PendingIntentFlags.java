/*
 * Supplies one fixed integer flag set for building PendingIntent objects.
 */
package app.util;

public final class PendingIntentFlags {
    public static final PendingIntentFlags INSTANCE = new PendingIntentFlags();

    private PendingIntentFlags() {
    }

    public static final int immutableFlag() {
        // FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE
        return 201326592;
    }
}
