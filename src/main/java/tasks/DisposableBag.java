/*
 * Holds the background tasks of one owner (a screen, a dialog, a session). Adding a task starts
 * it; dispose() cancels every task still running, so no result reaches an owner that is gone.
 */
package tasks;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class DisposableBag {

    private final Set<AsyncTask<?>> tasks = new LinkedHashSet<>();
    private boolean disposed;
    private boolean finished;

    /** Starts the task and keeps it until it ends; a disposed or finished bag cancels it. */
    public void add(AsyncTask<?> task) {
        synchronized (this) {
            if (!disposed && !finished) {
                tasks.add(task);
                task.startIn(this);
                return;
            }
        }
        task.cancel();
    }

    synchronized void remove(AsyncTask<?> task) {
        tasks.remove(task);
    }

    /** Cancels every task still running; the bag takes new tasks afterwards. */
    public void clear() {
        List<AsyncTask<?>> running;
        synchronized (this) {
            running = new ArrayList<>(tasks);
            tasks.clear();
        }
        for (AsyncTask<?> task : running) {
            task.cancel();
        }
    }

    /** Cancels every task still running and every task added later. */
    public void dispose() {
        synchronized (this) {
            disposed = true;
        }
        clear();
    }

    public synchronized boolean isDisposed() {
        return disposed;
    }

    /** Takes no new tasks; those already running still deliver. */
    public synchronized void finish() {
        finished = true;
    }

    public void shutdown() {
        finish();
    }
}
