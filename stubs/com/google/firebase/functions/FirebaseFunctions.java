/*
 * Stand-in for Firebase Functions (com.google.firebase:firebase-functions is not served, and the
 * app's functions server can't be had). Callables are answered on the device (see
 * HttpsCallableReference), or, once useEmulator has named a host and port, by the functions
 * emulator there.
 */
package com.google.firebase.functions;

public class FirebaseFunctions {

    private static FirebaseFunctions instance;

    String emulatorHost;
    int emulatorPort = -1;

    public static synchronized FirebaseFunctions getInstance() {
        if (instance == null) {
            instance = new FirebaseFunctions();
        }
        return instance;
    }

    public void useEmulator(String host, int port) {
        this.emulatorHost = host;
        this.emulatorPort = port;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }
}
