/*
 * Test-run listener (surefire's "listener" property): an Android process always has a default
 * uncaught-exception handler, a plain JVM has none, and Crashlytics' handler ends the JVM when it
 * finds none. Under Robolectric, Firebase's session client gets a null binder for its service and
 * throws on a background thread; this handler logs such throws as Android's log would.
 */
package com.selrovia.writenow;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class HostExceptionHandler extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.println("Uncaught in " + thread.getName());
            error.printStackTrace();
        });
    }
}
