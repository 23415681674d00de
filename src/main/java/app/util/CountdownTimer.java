/*
 * Wraps android.os.CountDownTimer as a one-shot delay that calls a listener when it expires. The
 * duration and listener are set at creation or supplied when starting. start creates a fresh
 * platform timer, while restart reuses the existing timer to run the same delay again.
 */
package app.util;

import android.os.CountDownTimer;

import com.google.common.base.Preconditions;

public class CountdownTimer {
    public interface OnFinishListener {
        void onFinish();
    }

    private long millis;
    private OnFinishListener listener;
    private CountDownTimer timer;

    private CountdownTimer(long ms, OnFinishListener onFinishListener) {
        millis = ms;
        listener = onFinishListener;
    }

    public static CountdownTimer create() {
        // Leaves the duration at -1 and the listener null; startWith supplies both later.
        return new CountdownTimer(-1, null);
    }

    public static CountdownTimer create(long millis, OnFinishListener listener) {
        return new CountdownTimer(millis, listener);
    }

    public static CountdownTimer create(OnFinishListener listener) {
        return new CountdownTimer(-1, listener);
    }

    public void cancel() {
        if (timer != null) {
            timer.cancel();
        }
    }

    public void restart() {
        // Restart reuses the timer built by the last start, with its original duration; a new
        // millis value takes effect only through start or startWith.
        if (timer != null) {
            timer.cancel();
            timer.start();
        } else {
            start();
        }
    }

    public CountdownTimer start() {
        Preconditions.checkArgument(millis > 0);
        Preconditions.checkNotNull(listener);
        // The tick interval equals the whole duration, so onTick does no work and only onFinish
        // matters.
        cancel();
        timer = new CountDownTimer(millis, millis) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                listener.onFinish();
            }
        }.start();
        return this;
    }

    public CountdownTimer startWithDelay(long millis) {
        // Keeps the current listener and replaces only the delay.
        return startWith(millis, listener);
    }

    public CountdownTimer startWith(long millis, OnFinishListener onFinishListener) {
        this.millis = millis;
        listener = onFinishListener;
        return start();
    }
}
