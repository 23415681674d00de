/*
 * Supplies one fixed integer flag set for building PendingIntent objects.
 */
package app.util;

import android.app.PendingIntent;

public final class PendingIntentFlags {
    public static final PendingIntentFlags INSTANCE = new PendingIntentFlags();

    private PendingIntentFlags() {
    }

    public static final int immutableFlag() {
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }
}
