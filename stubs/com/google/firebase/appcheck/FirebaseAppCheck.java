/*
 * Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck is not served; device
 * attestation is a Play service that is not rebuilt): keeps the installed provider factory. No
 * backend here asks for App Check tokens, so none are made.
 */
package com.google.firebase.appcheck;

public class FirebaseAppCheck {

    private static FirebaseAppCheck instance;

    private AppCheckProviderFactory providerFactory;

    public static synchronized FirebaseAppCheck getInstance() {
        if (instance == null) {
            instance = new FirebaseAppCheck();
        }
        return instance;
    }

    public void installAppCheckProviderFactory(AppCheckProviderFactory factory) {
        this.providerFactory = factory;
    }
}
