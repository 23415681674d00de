/*
 * The background task delivers its result and its error on the main thread, and a disposed bag
 * keeps a finished task's result from its owner.
 */
package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

    private final DisposableBag bag = new DisposableBag();

    /** Waits until the work has run, then lets the main looper deliver until done holds. */
    private static void settle(CountDownLatch workDone, BooleanSupplier done) throws InterruptedException {
        assertEquals(true, workDone.await(5, TimeUnit.SECONDS));
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void deliversResultOnMainThread() throws Exception {
        CountDownLatch workDone = new CountDownLatch(1);
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Thread> receiver = new AtomicReference<>();
        AtomicReference<String> result = new AtomicReference<>();

        AsyncTask.create(() -> {
            worker.set(Thread.currentThread());
            workDone.countDown();
            return "done";
        }).onSuccess(value -> {
            receiver.set(Thread.currentThread());
            result.set(value);
        }).addTo(bag);
        settle(workDone, () -> result.get() != null);

        assertEquals("done", result.get());
        assertSame(Looper.getMainLooper().getThread(), receiver.get());
        assertEquals(false, worker.get() == receiver.get());
    }

    @Test
    public void deliversErrorOnMainThread() throws Exception {
        CountDownLatch workDone = new CountDownLatch(1);
        AtomicReference<Throwable> error = new AtomicReference<>();
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<Thread> receiver = new AtomicReference<>();

        AsyncTask.create(() -> {
            workDone.countDown();
            throw new IOException("unreadable");
        }).onSuccess(result::set).onError(e -> {
            receiver.set(Thread.currentThread());
            error.set(e);
        }).addTo(bag);
        settle(workDone, () -> error.get() != null);

        assertEquals("unreadable", error.get().getMessage());
        assertSame(Looper.getMainLooper().getThread(), receiver.get());
        assertNull(result.get());
    }

    @Test
    public void disposedBagCancelsDelivery() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch workDone = new CountDownLatch(1);
        AtomicReference<String> result = new AtomicReference<>();
        AtomicReference<Boolean> slow = new AtomicReference<>(false);

        AsyncTask.create(() -> {
            release.await();
            workDone.countDown();
            return "late";
        }).onSuccess(result::set).onSlow(10, () -> slow.set(true)).addTo(bag);
        bag.dispose();
        release.countDown();
        settle(workDone, () -> false);
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);

        assertNull(result.get());
        assertEquals(false, slow.get());
    }
}
