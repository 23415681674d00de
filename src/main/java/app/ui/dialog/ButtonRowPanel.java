/*
 * Inflates a dialog row with an optional icon, a message, and a positive and a negative button,
 * all given as resource ids at construction. createView fills the inflated view from these fields
 * and attaches the given click listeners, and colors come from the shared defaults.
 */
package app.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.text.UiTextView;

public class ButtonRowPanel implements ViewItem {

    /**
     * Icon height in pixels, written to its layout params; 0 or less keeps the height from the
     * layout.
     */
    private final int height;
    /**
     * Drawable resource id; 0 hides the icon.
     */
    private final int iconRes;
    /**
     * String resource id handed to setText, not the text itself; the two button labels work the
     * same way.
     */
    private final int message;
    private final int positiveLabel;
    private final View.OnClickListener positiveListener;
    private final int negativeLabel;
    private final View.OnClickListener negativeListener;

    public ButtonRowPanel(int height, int iconRes, int message, int positiveLabel,
                          View.OnClickListener positiveListener, int negativeLabel,
                          View.OnClickListener negativeListener) {
        this.height = height;
        this.iconRes = iconRes;
        this.message = message;
        this.positiveLabel = positiveLabel;
        this.positiveListener = positiveListener;
        this.negativeLabel = negativeLabel;
        this.negativeListener = negativeListener;
    }

    public static ButtonRowPanel create(int height, int iconRes, int message, int positiveLabel,
                                        View.OnClickListener positiveListener, int negativeLabel,
                                        View.OnClickListener negativeListener) {
        return new ButtonRowPanel(height, iconRes, message, positiveLabel, positiveListener,
                negativeLabel, negativeListener);
    }

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup root) {
        // Inflated against root so it gets matching layout params, but not attached; the caller
        // adds it.
        View view = inflater.inflate(R.layout.view_button_row, root, false);

        final ImageView icon = view.findViewById(R.id.dialog_icon);
        if (iconRes != 0) {
            icon.setVisibility(View.VISIBLE);
            icon.setImageResource(iconRes);
        } else {
            icon.setVisibility(View.GONE);
        }
        // The height is set even when the icon is hidden, where it has no visible effect.
        if (height > 0) {
            icon.getLayoutParams().height = height;
        }
        UiTextView message = view.findViewById(R.id.dialog_message);
        message.setText(this.message);

        Button positiveButton = view.findViewById(R.id.positive_button);
        positiveButton.setText(positiveLabel);
        // Listeners are used as given; a null listener leaves that button without a click action.
        positiveButton.setOnClickListener(positiveListener);

        Button negativeButton = view.findViewById(R.id.negative_button);
        negativeButton.setText(negativeLabel);
        negativeButton.setOnClickListener(negativeListener);

        return view;
    }

    @Override
    public void applyColorScheme(UiColorScheme scheme) {
        ColorSchemeDefaults.applyDefaultColorScheme(this, scheme);
    }
}
