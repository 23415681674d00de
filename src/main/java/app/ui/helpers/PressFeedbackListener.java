/*
 * Touch listener that shrinks a view while pressed, restores it on release and turns the gesture
 * into a click or a long click. ACTION_DOWN starts a 100 ms shrink and a 1000 ms LongPressTimer.
 * Moving outside the bounds, a cancel or a lift releases the press. A lift clicks only while
 * longPressed is still false. Every event is consumed by returning true.
 */
package app.ui.helpers;

import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

class PressFeedbackListener implements View.OnTouchListener {
	private boolean pressed = false;
	private Rect bounds;
	private CountDownTimer longPressTimer;
	private boolean cancelled = false;
	private boolean longPressed = false;

	static void cancelLongPress(PressFeedbackListener outer, View view) {
		outer.releasePress(view);
	}

	/**
	 * A release requested during the 100 ms shrink was skipped by releasePress. cancelled records
	 * it, so the release is replayed here once the shrink ends.
	 */
	private void onPressFinished(View view) {
		pressed = false;
		if (cancelled) {
			releasePress(view);
		}
	}

	private void pressDown(View view) {
		longPressed = false;
		pressed = true;
		view.animate().scaleY(0.95f).scaleX(0.95f).setDuration(100);
		view.postDelayed(() -> onPressFinished(view), 100);
		if (longPressTimer != null) {
			longPressTimer.cancel();
		}
		longPressTimer = new LongPressTimer(this, 1000, 500, view);
		longPressTimer.start();
	}

	private void releasePress(View view) {
		// Deferred until the press-down animation has finished.
		if (pressed) {
			return;
		}
		view.animate().scaleY(1.0f).scaleX(1.0f).setDuration(100);
		if (longPressTimer != null) {
			longPressTimer.cancel();
			longPressTimer = null;
		}
		// Every release, including the one from LongPressTimer, sets longPressed, so a later
		// ACTION_UP in the same gesture does not click.
		longPressed = true;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			cancelled = false;
			pressDown(view);
			bounds = new Rect(view.getLeft(), view.getTop(), view.getRight(),
					view.getBottom());
		} else if (bounds != null && event.getAction() == MotionEvent.ACTION_MOVE) {
			// Event coordinates are relative to the view, so its left and top are added to compare
			// against bounds in parent coordinates.
			if (!bounds.contains(view.getLeft() + (int) event.getX(),
					view.getTop() + (int) event.getY())) {
				cancelled = true;
				releasePress(view);
				bounds = null;
			}
		} else if (bounds != null && event.getAction() == MotionEvent.ACTION_UP && !longPressed) {
			cancelled = true;
			releasePress(view);
			// A quick tap goes DOWN at 0 ms and UP at 50 ms. releasePress returns early because
			// pressed is still true, the finish posted for 100 ms replays it, and the click runs
			// at 150 ms.
			view.postDelayed(view::performClick, 100);
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			cancelled = true;
			releasePress(view);
			bounds = null;
		}
		return true;
	}
}
