package perf;

import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Watches one file for outside changes (FileObserver events in the given mask) and reports them on
 * the main thread. The composer mutes or skips event types around its own writes.
 */
public class PerfTracer {
    public interface Listener {
        void onEvent(int event, String path);
    }

    private final int mask;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FileObserver observer;
    private Listener listener;
    private int pausedEvents;
    private int skippedEvents;

    public PerfTracer(int mask) {
        this.mask = mask;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Watches the file at path; a previous watch is stopped. */
    public synchronized void start(String path) {
        stop();
        observer = new FileObserver(new File(path), mask) {
            @Override
            public void onEvent(int event, String name) {
                dispatch(event & FileObserver.ALL_EVENTS, path);
            }
        };
        observer.startWatching();
    }

    public synchronized void stop() {
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
    }

    /** Ignores the next event of this type. */
    public synchronized void skipEvent(int event) {
        skippedEvents |= event;
    }

    public synchronized void pauseEvent(int event) {
        pausedEvents |= event;
    }

    public synchronized void resumeEvent(int event) {
        pausedEvents &= ~event;
    }

    /** Drops the events that were reported but not yet delivered. */
    public void flush() {
        handler.removeCallbacksAndMessages(null);
    }

    synchronized void dispatch(int event, String path) {
        if ((pausedEvents & event) != 0) {
            return;
        }
        if ((skippedEvents & event) != 0) {
            skippedEvents &= ~event;
            return;
        }
        handler.post(() -> {
            if (listener != null) {
                listener.onEvent(event, path);
            }
        });
    }
}
