/*
 * A touch listener that shrinks a view to 95% on touch down, restores it on release, and delivers
 * the click or long click itself. startPress begins a 100 ms shrink and a one-second
 * LongPressTimer. endPress restores the scale, cancels the timer and sets longPressed. A release
 * during the 100 ms is held by pressPending and finished by the delayed runnable once
 * releaseRequested is set.
 */
package app.ui.util2;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

class PressFeedbackListener implements View.OnTouchListener {

    private Rect bounds;
    private boolean pressPending = false;
    private boolean releaseRequested = false;
    /**
     * longPressed is set by every completed endPress, not only by the timer. ACTION_UP posts a
     * click only while it is false, and startPress clears it.
     */
    private CountDownTimer longPressTimer;
    private boolean longPressed = false;

    private void startPress(final View view) {
        longPressed = false;

        pressPending = true;
        view.animate().scaleY(0.95f).scaleX(0.95f).setDuration(100);
        view.postDelayed(() -> {
            pressPending = false;
            // if the press was marked for release while the animation was running,
            // release it now once that pending time has passed
            if (releaseRequested) {
                endPress(view);
            }
        }, 100);

        // Handling long press
        if (longPressTimer != null) {
            longPressTimer.cancel();
        }
        longPressTimer = new LongPressTimer(
                this,
                1000,
                500,
                view
        );
        longPressTimer.start();
    }

    static void onLongPressTimeout(PressFeedbackListener listener, View view) {
        listener.endPress(view);
    }

    private void endPress(final View view) {
        // while the press animation is still running, the release is done once it has finished
        if (pressPending) {
            return;
        }

        view.animate().scaleY(1f).scaleX(1f).setDuration(100);
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer = null;
        }

        longPressed = true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(final View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            releaseRequested = false;
            startPress(view);

            bounds = new Rect(
                    view.getLeft(),
                    view.getTop(),
                    view.getRight(),
                    view.getBottom()
            );
        } else if (bounds != null && event.getAction() == MotionEvent.ACTION_MOVE) {
            // Bounds are in parent coordinates while event positions are view-local, so the view's
            // left and top are added. For example, a view spanning x 100 to 150 with a touch at x
            // 60 checks 160, which is outside, and the press is released.
            if (!bounds.contains(
                    view.getLeft() + (int) event.getX(),
                    view.getTop() + (int) event.getY()
            )) {
                // the input left the bounds of the button - release it
                releaseRequested = true;
                endPress(view);
                bounds = null;
            }
        } else if (bounds != null && event.getAction() == MotionEvent.ACTION_UP) {
            // After a long press no click follows, because the timer's endPress has already set
            // longPressed. Otherwise the click is posted with a 100 ms delay.
            if (!longPressed) {
                releaseRequested = true;
                endPress(view);

                // posting the performClick message to the queue
                view.postDelayed(view::performClick, 100);
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            releaseRequested = true;
            endPress(view);
            bounds = null;
        }
        // Returning true consumes every event, so clicks reach the view only through the posted
        // performClick and the timer's performLongClick.
        return true;
    }

}
