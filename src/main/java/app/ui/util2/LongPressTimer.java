/*
 * Fires once when its countdown ends: it ends the owner's press animation, drops the view's
 * pending input events, then performs a long click. Ticks do nothing.
 */
package app.ui.util2;

import android.os.CountDownTimer;
import android.view.View;

class LongPressTimer extends CountDownTimer {
    final PressFeedbackListener owner;
    final View view;

    LongPressTimer(PressFeedbackListener owner, long millisInFuture, long countDownInterval, View view) {
        super(millisInFuture, countDownInterval);
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        PressFeedbackListener.onLongPressTimeout(owner, view);
        view.cancelPendingInputEvents();
        view.performLongClick();
    }
}
