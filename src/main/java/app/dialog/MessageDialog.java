/*
 * Custom modal dialog built from the modal_dialog layout. It has an optional title, a scrolling
 * area and a footer that hold ViewItem extensions, and positive and negative buttons tinted with
 * the colour scheme's accent colour. Content is routed to the scrolling area or the footer by
 * class, and buttons dismiss the dialog before running their callback. Both containers render only
 * when show() runs. enableOverlay switches the window to a type based on TYPE_SYSTEM_ALERT, and
 * ProgressDialog reuses the same helper.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.modal.extension.ModalExtensionContainer;
import com.selrovia.writenow.ui.text.UiTextView;

import app.overlay2.ForegroundTypeCompat;
import app.ui.dialog.TextItem;
import app.ui.dialog.ViewItem;
import app.ui.util.DimensionUtils;

public class MessageDialog extends Dialog {
    private final UiTextView titleView;
    private final ScrollView scrollView;
    private final ModalExtensionContainer scrollContainer;
    private final ModalExtensionContainer footerContainer;
    private final Button positiveButton;
    private final Button negativeButton;
    /**
     * Starts as DEFAULT so the constructor can apply colours before any caller sets a scheme.
     */
    private UiColorScheme colorScheme = UiColorScheme.DEFAULT;
    private boolean overlayEnabled;
    /**
     * When true, either button dismisses the dialog before running its callback.
     */
    private boolean dismissOnButton = true;
    /**
     * Created by the first setMessage or setMessageResId call and reused afterwards, so the
     * message stays a single item at the top of the scrolling area.
     */
    private TextItem message;

    public MessageDialog(Context context) {
        super(context);
        // This must come before setContentView, because Android rejects window features requested
        // after content is set. It removes the platform title bar, so setTitle writes to titleView
        // instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View view = getLayoutInflater().inflate(R.layout.modal_dialog, null);
        setContentView(view);

        titleView = view.findViewById(R.id.dialog_title);
        scrollView = view.findViewById(R.id.dialog_scroll);
        scrollContainer = view.findViewById(R.id.dialog_scroll_extensions);
        footerContainer = view.findViewById(R.id.dialog_footer_extensions);
        positiveButton = view.findViewById(R.id.dialog_positive);
        negativeButton = view.findViewById(R.id.dialog_negative);

        applyColorScheme();
    }

    private void applyColorScheme() {
        int accentColor = colorScheme.getAccentColor().value();

        scrollContainer.setColorScheme(colorScheme);
        footerContainer.setColorScheme(colorScheme);

        positiveButton.setTextColor(accentColor);
        negativeButton.setTextColor(accentColor);
    }

    public void addContent(ViewItem content) {
        // Matching uses the exact runtime class, so a subclass of a listed type goes to the
        // footer.
        if (DialogExtensions.supportedTypes.contains(content.getClass())) {
            addScrollContent(content);
        } else {
            addFooterContent(content);
        }
    }

    public void addScrollContent(ViewItem content) {
        scrollView.setVisibility(View.VISIBLE);
        scrollContainer.addExtension(content);
    }

    public void addFooterContent(ViewItem content) {
        footerContainer.addExtension(content);
    }

    public void addContents(ViewItem... items) {
        for (ViewItem item : items) {
            addContent(item);
        }
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    public void setColorScheme(UiColorScheme colorScheme) {
        this.colorScheme = com.google.common.base.Preconditions.checkNotNull(colorScheme);
        applyColorScheme();
    }

    public void setDismissOnButton(boolean dismissOnButton) {
        this.dismissOnButton = dismissOnButton;
    }

    public void setAddPaddingToContents(boolean addPadding) {
        // Side padding of the scrolling contents; without it, lists run edge to edge.
        int padding = addPadding ? DimensionUtils.dpToPx(24) : 0;
        scrollContainer.setPadding(padding, 0, padding, 0);
    }

    public void setMessageResId(int messageRes) {
        // Shares the message item with setMessage: whichever runs first creates it, and later
        // calls of either method only change its text.
        if (message == null) {
            message = TextItem.ofResource(messageRes);
            scrollView.setVisibility(View.VISIBLE);
            scrollContainer.addExtensionFirst(message);
        } else {
            message.setTextResource(messageRes);
        }
    }

    public void setMessage(CharSequence message) {
        if (this.message == null) {
            this.message = TextItem.ofText(message);
            scrollView.setVisibility(View.VISIBLE);
            scrollContainer.addExtensionFirst(this.message);
        } else {
            this.message.setText(message);
        }
    }

    public void setNegativeButton(int textId, ButtonCallback callback) {
        setNegativeButton(getContext().getString(textId), callback);
    }

    public void setNegativeButton(String text, ButtonCallback callback) {
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(text);
        negativeButton.setMinimumWidth(DimensionUtils.getDimenPixelSize(getContext(), R.dimen.modalDialogButtonMinWidth));
        // The callback is captured per call, so calling this again replaces both the listener and
        // the previous callback.
        negativeButton.setOnClickListener(clickedView -> onNegativeClick(callback, clickedView));
    }

    public void setPositiveButton(int textId, MessageDialog.ButtonCallback callback) {
        setPositiveButton(getContext().getString(textId), callback);
    }

    public void setPositiveButton(String text, ButtonCallback callback) {
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(text);
        positiveButton.setMinimumWidth(DimensionUtils.getDimenPixelSize(getContext(), R.dimen.modalDialogButtonMinWidth));
        positiveButton.setOnClickListener(clickedView -> onPositiveClick(callback, clickedView));
    }

    private void onNegativeClick(ButtonCallback callback, View view) {
        // Dismissal comes first, so callbacks always run on a dialog that has already been
        // dismissed when dismissOnButton is true.
        if (dismissOnButton) {
            dismiss();
        }

        if (callback != null) {
            callback.onClick(this);
        }
    }

    private void onPositiveClick(ButtonCallback callback, View view) {
        if (dismissOnButton) {
            dismiss();
        }

        if (callback != null) {
            callback.onClick(this);
        }
    }

    /**
     * The platform title setters are overridden because the window has no title bar; both route to
     * titleView and make it visible.
     */
    @Override
    public void setTitle(int resId) {
        setTitle(getContext().getString(resId));
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }

    @Override
    public void show() {
        // Extensions added so far are rendered here; render() is not called anywhere else in this
        // class.
        scrollContainer.render();
        footerContainer.render();
        super.show();
    }

    public void enableOverlay() {
        // overlayEnabled is set only when the dialog has a window whose type could be changed.
        if (setOverlayWindow(this)) {
            overlayEnabled = true;
        }
    }

    static boolean setOverlayWindow(Dialog dialog) {
        if (dialog.getWindow() != null) {
            // The window type becomes whatever ForegroundTypeCompat resolves for
            // TYPE_SYSTEM_ALERT; the return value tells whether a window existed.
            dialog.getWindow().setType(ForegroundTypeCompat.resolveWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
            return true;
        }

        return false;
    }


    public interface ButtonCallback {
        void onClick(MessageDialog dialog);
    }
}
