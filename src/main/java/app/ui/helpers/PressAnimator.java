/*
 * Attaches one shared PressFeedbackListener to views. Null views are ignored, and every attached
 * view shares that listener's press state.
 */
package app.ui.helpers;

import android.view.View;

public abstract class PressAnimator {
	private static final View.OnTouchListener touchListener = new PressFeedbackListener();

	public static void attachPressListener(View view) {
		if (view != null) {
			view.setOnTouchListener(touchListener);
		}
	}
}
