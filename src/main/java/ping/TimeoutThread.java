/*
 * Watchdog thread that starts itself when constructed and cancels its Pinger if the latch is not
 * counted down within timeoutMillis. Completion is signalled with latch.countDown(), and timedOut
 * records whether cancel ran. The Pinger is held only through a WeakReference; if it has been
 * collected, the timeout does nothing.
 */
package ping;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

final class TimeoutThread extends Thread {
    private final WeakReference owner;
    private final long timeoutMillis;
    final CountDownLatch latch;
    boolean timedOut;

    public TimeoutThread(Pinger pinger, long timeout) {
        owner = new WeakReference(pinger);
        timeoutMillis = timeout;
        latch = new CountDownLatch(1);
        timedOut = false;
        start();
    }

    private final void onTimeout() {
        Pinger pinger = (Pinger) owner.get();
        if (pinger != null) {
            pinger.cancel();
            // Set only after cancel returns, and never set when the Pinger is already gone.
            timedOut = true;
        }
    }

    @Override
    public final void run() {
        try {
            if (!latch.await(timeoutMillis, TimeUnit.MILLISECONDS))
                onTimeout();

        } catch (InterruptedException ex) {
            // An interrupted wait is treated the same as an expired timeout.
            onTimeout();
        }
    }
}
