package com.selrovia.writenow.composer;

/**
 * Each type represents a kind of client that hosts a ComposerView.
 */
public enum ComposerClientType {
    // Client that embeds ComposerView in a Fragment
    FRAGMENT,
    // Client that shows ComposerView in the Nowpad
    NOWPAD
}
