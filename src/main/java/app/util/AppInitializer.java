/*
 * Start-up setup: a Firebase-package call with the context runs first, then the default provider
 * factory is installed into the shared service registry.
 */
package app.util;

import android.content.Context;

import providers.DefaultProviderFactory;

import services.ServiceRegistry;

public abstract class AppInitializer {
    public static void initialize(Context context) {
        com.google.firebase.f_2.q(context);
        ServiceRegistry.getInstance().installProvider(DefaultProviderFactory.getInstance());
    }
}
