/*
 * One piece of background work. The work runs off the main thread; its result (or each value an
 * emitting task hands on), its error and a "slow" notice reach the callbacks on the main thread.
 * A task starts when it is executed or added to a DisposableBag; once cancelled, by itself or by
 * its bag, it delivers nothing more. The callers name the same steps in several ways, so each
 * name below is one of them.
 */
package tasks;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class AsyncTask<T> {

    /** Work that hands on any number of values through the emitter, then completes. */
    public interface Source<T> {
        void emit(Emitter<T> emitter) throws Exception;
    }

    private static final ExecutorService POOL = Executors.newCachedThreadPool(AsyncTask::daemon);
    private static final ExecutorService SERIAL = Executors.newSingleThreadExecutor(AsyncTask::daemon);

    private final Source<T> work;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable slowNotice = this::onSlowElapsed;
    private Consumer<? super T> successCallback;
    private Consumer<Throwable> errorCallback;
    private Runnable slowCallback;
    private long slowDelayMs;
    private boolean serial;
    private boolean started;
    private volatile boolean cancelled;
    private boolean finished;
    private DisposableBag bag;

    private AsyncTask(Source<T> work) {
        this.work = work;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "AsyncTask");
        thread.setDaemon(true);
        return thread;
    }

    public static <T> AsyncTask<T> fromEmitter(Source<T> source) {
        return new AsyncTask<>(source);
    }

    public static <T> AsyncTask<T> create(Callable<T> callable) {
        return new AsyncTask<>(emitter -> {
            emitter.onNext(callable.call());
            emitter.onComplete();
        });
    }

    public static <T> AsyncTask<T> fromCallable(Callable<T> callable) { return create(callable); }
    public static <T> AsyncTask<T> fromSupplier(Callable<T> callable) { return create(callable); }
    public static <T> AsyncTask<T> of(Callable<T> callable) { return create(callable); }
    public static <T> AsyncTask<T> call(Callable<T> callable) { return create(callable); }
    public static <T> AsyncTask<T> supply(Callable<T> callable) { return create(callable); }
    public static <T> AsyncTask<T> run(Callable<T> callable) { return create(callable); }

    public AsyncTask<T> onSuccess(Consumer<? super T> callback) {
        successCallback = callback;
        return this;
    }

    public AsyncTask<T> onResult(Consumer<? super T> callback) { return onSuccess(callback); }
    public AsyncTask<T> then(Consumer<? super T> callback) { return onSuccess(callback); }
    public AsyncTask<T> map(Consumer<? super T> callback) { return onSuccess(callback); }
    public AsyncTask<T> onComplete(Consumer<? super T> callback) { return onSuccess(callback); }

    public AsyncTask<T> onError(Consumer<Throwable> callback) {
        errorCallback = callback;
        return this;
    }

    /** Runs the callback once on the main thread if nothing was delivered within delayMs. */
    public AsyncTask<T> onSlow(long delayMs, Runnable callback) {
        slowDelayMs = delayMs;
        slowCallback = callback;
        return this;
    }

    public AsyncTask<T> showProgressAfter(long delayMs, Runnable callback) { return onSlow(delayMs, callback); }
    public AsyncTask<T> whenSlow(long delayMs, Runnable callback) { return onSlow(delayMs, callback); }
    public AsyncTask<T> withDelay(long delayMs, Runnable callback) { return onSlow(delayMs, callback); }
    public AsyncTask<T> withTimeout(long delayMs, Runnable callback) { return onSlow(delayMs, callback); }
    public AsyncTask<T> onTimeout(long delayMs, Runnable callback) { return onSlow(delayMs, callback); }

    /** Starts the task without a bag; nothing cancels it. */
    public AsyncTask<T> execute() {
        return startIn(null);
    }

    public AsyncTask<T> start() { return execute(); }
    public AsyncTask<T> start(DisposableBag bag) { return execute(bag); }

    public AsyncTask<T> execute(DisposableBag bag) {
        bag.add(this);
        return this;
    }

    public AsyncTask<T> run(DisposableBag bag) { return execute(bag); }
    public AsyncTask<T> runIn(DisposableBag bag) { return execute(bag); }
    public AsyncTask<T> addTo(DisposableBag bag) { return execute(bag); }
    public AsyncTask<T> bindTo(DisposableBag bag) { return execute(bag); }
    public AsyncTask<T> disposeWith(DisposableBag bag) { return execute(bag); }
    public AsyncTask<T> executeIn(DisposableBag bag) { return execute(bag); }
    public AsyncTask<T> submit(DisposableBag bag) { return execute(bag); }

    /** Runs after every other serial task has finished its work, one at a time. */
    public AsyncTask<T> submitSerial(DisposableBag bag) {
        serial = true;
        return execute(bag);
    }

    public void cancel() {
        cancelled = true;
        main.removeCallbacks(slowNotice);
        if (bag != null) {
            bag.remove(this);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    synchronized AsyncTask<T> startIn(DisposableBag owner) {
        if (started) {
            return this;
        }
        started = true;
        bag = owner;
        if (slowCallback != null) {
            main.postDelayed(slowNotice, slowDelayMs);
        }
        (serial ? SERIAL : POOL).execute(this::runWork);
        return this;
    }

    private void runWork() {
        try {
            work.emit(new Emitter<T>() {
                @Override
                public void onNext(T value) {
                    main.post(() -> deliver(value));
                }

                @Override
                public void onComplete() {
                    main.post(AsyncTask.this::finish);
                }
            });
        } catch (Throwable error) {
            main.post(() -> fail(error));
        }
    }

    private void deliver(T value) {
        if (cancelled || finished) {
            return;
        }
        main.removeCallbacks(slowNotice);
        if (successCallback != null) {
            successCallback.accept(value);
        }
    }

    private void fail(Throwable error) {
        if (cancelled || finished) {
            return;
        }
        finish();
        if (errorCallback != null) {
            errorCallback.accept(error);
        } else {
            Log.e("AsyncTask", "Background task failed", error);
        }
    }

    private void finish() {
        finished = true;
        main.removeCallbacks(slowNotice);
        if (bag != null) {
            bag.remove(this);
        }
    }

    private void onSlowElapsed() {
        if (!cancelled && !finished && slowCallback != null) {
            slowCallback.run();
        }
    }
}
