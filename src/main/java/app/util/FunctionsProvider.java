/*
 * Obtains the object from the com.google.firebase.functions package. When the endpoint override
 * flag is on, it is redirected to a host and port stored in preferences; otherwise the default
 * endpoint is kept.
 */
package app.util;

import app.config.FeatureFlags;

import android.content.Context;

import preferences.PrefsStore;

import preferences.PreferenceKeys;

public final class FunctionsProvider {
    public static final FunctionsProvider INSTANCE = new FunctionsProvider();

    private FunctionsProvider() {
    }

    public static final com.google.firebase.functions.b_2 createFunctions(Context context) {
        com.google.firebase.functions.b_2 functions =
                com.google.firebase.functions.e_2.a(com.google.firebase.c_2.a);
        if (FeatureFlags.isEnabled()) {
            String host = PrefsStore.getString(context, PreferenceKeys.cloudFunctionsEndpointHost);
            int port = PrefsStore.getInt(context, PreferenceKeys.cloudFunctionsEndpointPort);
            // The redirect needs both a non-null host and a port other than -1; if either is
            // missing, the default endpoint stays.
            if (host != null && port != -1) {
                functions.r(host, port);
            }
        }
        return functions;
    }
}
