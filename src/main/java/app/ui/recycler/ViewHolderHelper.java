/*
 * Gives a clickable view the platform's borderless ripple as its background, so a press shows.
 */
package app.ui.recycler;

import android.util.TypedValue;
import android.view.View;

public abstract class ViewHolderHelper {

    public static void apply(View view) {
        TypedValue value = new TypedValue();
        if (view.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)) {
            view.setBackgroundResource(value.resourceId);
        }
    }
}
