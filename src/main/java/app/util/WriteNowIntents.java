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
        Intent intentPackage = intent.setPackage("com.selrovia.writenow");
        return intentPackage;
    }

    public static final Intent createWriteNowIntent(String action) {
        Intent intentPackage = new Intent(action).setPackage("com.selrovia.writenow");
        return intentPackage;
    }
}
