/*
 * Contract for something offering an enabled flag, a label and a click handler.
 */
package app.action;

import android.view.View;

public interface ActionSource {

    boolean isEnabled();
    String getLabel();
    View.OnClickListener getClickListener();
}
