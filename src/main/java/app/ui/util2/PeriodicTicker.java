/*
 * A Handler that, between start and stop, calls a TickListener every interval milliseconds with
 * the time elapsed since start, measured through TimeUtils. Each tick reposts itself, and the
 * running flag lets a tick that was already dispatched stop the chain.
 */
package app.ui.util2;

import android.os.Handler;

import app.util.TimeUtils;

public class PeriodicTicker extends Handler {

    private final long interval;
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // A tick that runs while stopped ends here instead of reposting.
            if (!running) {
                return;
            }

            elapsed = TimeUtils.elapsedSince(startTime);
            notifyListener();
            postDelayed(tickRunnable, interval);
        }
    };

    private TickListener tickListener;
    private long elapsed;
    private long startTime;
    private boolean running = false;

    public PeriodicTicker(long interval) {
        this.interval = interval;
    }

    private void notifyListener() {
        if (tickListener != null) {
            tickListener.onTick(elapsed);
        }
    }

    public void setTickListener(TickListener tickListener) {
        this.tickListener = tickListener;
    }

    public void start() {
        running = true;
        startTime = TimeUtils.now();
        postDelayed(tickRunnable, interval);
    }

    public void stop() {
        running = false;
        // After the callbacks are removed, the listener gets the elapsed value from the last tick
        // rather than a recomputed one, so it can trail the stop time by up to one interval.
        removeCallbacks(tickRunnable);

        // updating one last time
        notifyListener();
    }

    public interface TickListener {
        void onTick(long elapsed);
    }
}
