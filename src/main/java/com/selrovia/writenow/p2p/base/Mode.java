/*
 * Names the two roles a peer takes: sending or receiving.
 */
package com.selrovia.writenow.p2p.base;

public enum Mode {
    SENDER, RECEIVER;
}
