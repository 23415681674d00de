/*
 * Modal progress indicator inflated from modal_progress: an indeterminate progress bar tinted with
 * the colour scheme's accent colour, plus a text line. Static helpers create it cancelable or not,
 * with or without a message. The fluent setters return the dialog for chaining, and applyOverlay
 * reuses MessageDialog's window-type helper.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.text.UiTextView;

public class ProgressDialog extends Dialog {
    private final ProgressBar progress;
    private final UiTextView messageView;
    private UiColorScheme colorScheme = UiColorScheme.DEFAULT;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = getLayoutInflater().inflate(R.layout.modal_progress, null);
        setContentView(view);

        progress = view.findViewById(R.id.progress_progress);
        messageView = view.findViewById(R.id.progress_text);

        applyColor();
    }

    private void applyColor() {
        // SRC_ATOP paints the accent colour only over the drawable's visible pixels, which keeps
        // its shape.
        progress.getIndeterminateDrawable().setColorFilter(new PorterDuffColorFilter(colorScheme.getAccentColor().value(), PorterDuff.Mode.SRC_ATOP));
    }

    public static ProgressDialog createNonCancelable(Context context) {
        return makeNonCancelable(new ProgressDialog(context));
    }

    public static ProgressDialog createNonCancelableWithMessage(Context context, int messageResId) {
        ProgressDialog dialog = createNonCancelable(context);
        dialog.setMessageResId(messageResId);
        return dialog;
    }

    public static ProgressDialog makeNonCancelable(ProgressDialog dialog) {
        // After this the user can no longer cancel the dialog, for example with the back key.
        dialog.setCancelable(false);
        return dialog;
    }

    public static ProgressDialog createWithMessage(Context context, int resId) {
        return new ProgressDialog(context).setMessageResId(resId);
    }

    public boolean isAttached() {
        return getWindow() != null;
    }

    public void setColorScheme(UiColorScheme colorScheme) {
        // A null scheme makes applyColor throw NullPointerException when it calls getAccentColor.
        this.colorScheme = colorScheme;
        applyColor();
    }

    public ProgressDialog setMessageResId(int resId) {
        messageView.setText(resId);
        return this;
    }

    public ProgressDialog setMessage(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    public void applyOverlay() {
        // The boolean result is ignored, so a dialog without a window is left unchanged and
        // nothing signals it.
        MessageDialog.setOverlayWindow(this);
    }
}
