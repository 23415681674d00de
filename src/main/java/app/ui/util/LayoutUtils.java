/*
 * Runs a callback once, at the next global layout of a view.
 */
package app.ui.util;

import android.view.View;
import android.view.ViewTreeObserver;

import com.google.common.base.Preconditions;

public abstract class LayoutUtils {
    public static void runAfterLayout(View view, LayoutAction action) {
        Preconditions.checkNotNull(view).getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The action is checked only here, so a null action fails at layout time,
                        // not when it is registered. Removing the listener after perform makes the
                        // callback run only once.
                        Preconditions.checkNotNull(action).perform();
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    public interface LayoutAction {
        void perform();
    }
}
