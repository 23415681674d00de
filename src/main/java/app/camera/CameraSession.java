/*
 * Counts the sessions that are writing into the app's storage: a camera capture pending in
 * another activity, or a snapshot being written or merged. While one is open, a storage export
 * is refused. begin and end must be paired.
 */
package app.camera;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class CameraSession {
    private static final AtomicInteger openSessions = new AtomicInteger();

    public static void begin() {
        openSessions.incrementAndGet();
    }

    public static void end() {
        openSessions.updateAndGet(count -> Math.max(0, count - 1));
    }

    public static boolean isActive(Context context) {
        return openSessions.get() > 0;
    }
}
