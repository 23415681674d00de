/*
 * Stand-in for Firebase App Check's Play Integrity provider
 * (com.google.firebase:firebase-appcheck-playintegrity is not served; Play Integrity is a device
 * service that is not rebuilt): the factory the app installs.
 */
package com.google.firebase.appcheck.playintegrity;

import com.google.firebase.appcheck.AppCheckProviderFactory;

public class PlayIntegrityAppCheckProviderFactory implements AppCheckProviderFactory {

    private static final PlayIntegrityAppCheckProviderFactory instance = new PlayIntegrityAppCheckProviderFactory();

    public static PlayIntegrityAppCheckProviderFactory getInstance() {
        return instance;
    }
}
