/*
 * Stand-in for Firebase Functions (com.google.firebase:firebase-functions is not served): the data
 * a callable answered with.
 */
package com.google.firebase.functions;

public class HttpsCallableResult {

    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
