/*
 * One-shot countdown started on each press. When it finishes, it releases the press, cancels the
 * view's pending input events and then performs a long click. The interval ticks do nothing.
 */
package app.ui.helpers;

import android.os.CountDownTimer;
import android.view.View;

class LongPressTimer extends CountDownTimer {
	final PressFeedbackListener outer;
	final View view;

	LongPressTimer(PressFeedbackListener outer, long initMill, long interval, View view) {
		super(initMill, interval);
		this.outer = outer;
		this.view = view;
	}

	@Override
	public void onFinish() {
		PressFeedbackListener.cancelLongPress(outer, view);
		view.cancelPendingInputEvents();
		view.performLongClick();
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}
}
