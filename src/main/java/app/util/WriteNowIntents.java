/*
 * Builds intents that target only the app's own package, com.selrovia.writenow, either by setting
 * the package on an existing intent or by creating a new intent for an action.
 */
package app.util;

import android.content.Intent;

public final class WriteNowIntents {
    public static final WriteNowIntents INSTANCE = new WriteNowIntents();

    private WriteNowIntents() {
    }

    public static final Intent setWriteNowPackage(Intent intent) {
        return intent.setPackage("com.selrovia.writenow");
    }

    public static final Intent createWriteNowIntent(String action) {
        return new Intent(action).setPackage("com.selrovia.writenow");
    }
}
