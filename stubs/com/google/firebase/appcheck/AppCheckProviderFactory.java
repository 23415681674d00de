/*
 * Stand-in for Firebase App Check (com.google.firebase:firebase-appcheck is not served): the kind
 * of object FirebaseAppCheck is given to make attestation providers.
 */
package com.google.firebase.appcheck;

public interface AppCheckProviderFactory {
}
