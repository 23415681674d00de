/*
 * Obtains the object from the com.google.firebase.functions package. When the endpoint override
 * flag is on, it is redirected to a host and port stored in preferences; otherwise the default
 * endpoint is kept.
 */
package app.util;

import app.config.FeatureFlags;

import android.content.Context;

import com.google.firebase.functions.FirebaseFunctions;

import preferences.PrefsStore;

import preferences.PreferenceKeys;

public final class FunctionsProvider {
    public static final FunctionsProvider INSTANCE = new FunctionsProvider();

    private FunctionsProvider() {
    }

    public static final FirebaseFunctions createFunctions(Context context) {
        FirebaseFunctions functions = FirebaseFunctions.getInstance();
        if (FeatureFlags.isEnabled()) {
            String host = PrefsStore.getString(context, PreferenceKeys.cloudFunctionsEndpointHost);
            int port = PrefsStore.getInt(context, PreferenceKeys.cloudFunctionsEndpointPort);
            // The redirect needs both a non-null host and a port other than -1; if either is
            // missing, the default endpoint stays.
            if (host != null && port != -1) {
                functions.useEmulator(host, port);
            }
        }
        return functions;
    }
}
