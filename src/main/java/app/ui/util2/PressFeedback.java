/*
 * Attaches one shared press-feedback touch listener to any non-null view; all such views share its
 * state.
 */
package app.ui.util2;

import android.view.View;

public abstract class PressFeedback {

    private final static View.OnTouchListener pressListener = new PressFeedbackListener();

    public static void attachPressFeedback(View view) {
        if (view != null) {
            view.setOnTouchListener(pressListener);
        }
    }
}
