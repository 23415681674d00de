/*
 * Immutable receiver settings pairing a merge-or-replace method with a replace-existing flag.
 */
package com.selrovia.writenow.p2p.base;

public class ReceiverParams {

    public enum Method {
        MERGE, REPLACE
    }

    private final Method method;
    private final boolean replaceExisting;

    /**
     * Private, so instances come only from the static factory, which stores both values unchanged.
     */
    private ReceiverParams(Method method, boolean replaceExisting) {
        this.method = method;
        this.replaceExisting = replaceExisting;
    }

    public static ReceiverParams of(Method method, boolean replaceExisting) {
        return new ReceiverParams(method, replaceExisting);
    }

    public Method getMethod() {
        return method;
    }
}
