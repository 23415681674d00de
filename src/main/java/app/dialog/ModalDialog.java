/*
 * Custom-layout dialog whose title, message, two extension containers and two buttons come from an
 * inflated layout and are made visible as each is set. Extensions are routed by exact class into
 * either the scrollable body or a post-body container, and both containers render only when show()
 * runs. A button click dismisses first, unless dismissOnClick is off, and then calls its listener.
 * The color scheme's accent color tints both buttons.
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
import com.google.common.base.Preconditions;

import app.ui.picker.TextExtension;
import app.ui.picker.ModalExtension;

import app.ui.util.DimensionUtils;

import app.overlay2.ForegroundTypeCompat;

public class ModalDialog extends Dialog {

    private final UiTextView titleView;
    private final ScrollView bodyScroll;
    /**
     * Receives extensions whose class is listed in ModalTypes; its scroll parent is made visible
     * whenever something is added.
     */
    private final ModalExtensionContainer bodyExtension;
    /**
     * Receives every other extension, outside the scrolling area.
     */
    private final ModalExtensionContainer postBodyExtension;
    private final Button positiveButton;
    private final Button negativeButton;

    /**
     * Created by the first setMessage call and reused afterwards, so the body holds at most one
     * message extension.
     */
    private TextExtension message;
    private UiColorScheme colorScheme = UiColorScheme.DEFAULT;
    /**
     * When true, either button dismisses the dialog before its listener runs.
     */
    private boolean dismissOnClick = true;
    /**
     * Becomes true only after enableSystemWindow actually changed the window type.
     */
    private boolean systemWindow;

    public interface ButtonListener {
        void onClick(ModalDialog dialog);
    }

    public ModalDialog(Context context) {
        super(context);
        // Must precede setContentView, because Android rejects window feature requests once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final View content = getLayoutInflater().inflate(R.layout.ui_dialog, null);
        setContentView(content);
        titleView = content.findViewById(R.id.ui_dialog_title);
        bodyScroll = content.findViewById(R.id.ui_dialog_body_scroll);
        bodyExtension = content.findViewById(R.id.ui_dialog_body_extension_container);
        postBodyExtension = content.findViewById(R.id.ui_dialog_post_body_extension_container);
        positiveButton = content.findViewById(R.id.ui_dialog_button_positive);
        negativeButton = content.findViewById(R.id.ui_dialog_button_negative);
        // Applies the DEFAULT scheme so the buttons are tinted even if setColorScheme is never
        // called.
        applyColorScheme();
    }

    private void applyColorScheme() {
        final int accent = colorScheme.getAccentColor().value();
        bodyExtension.setColorScheme(colorScheme);
        postBodyExtension.setColorScheme(colorScheme);
        positiveButton.setTextColor(accent);
        negativeButton.setTextColor(accent);
    }

    @SuppressWarnings("deprecation")
    static boolean applySystemWindowType(Dialog dialog) {
        final Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setType(ForegroundTypeCompat.resolveWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT));
            return true;
        }
        return false;
    }

    /**
     * Dismissal happens before the listener, so the listener runs on an already dismissed dialog.
     * A null listener only dismisses.
     */
    private void onNegativeClicked(ButtonListener listener, View v) {
        if (dismissOnClick) {
            dismiss();
        }
        if (listener != null) {
            listener.onClick(this);
        }
    }

    private void onPositiveClicked(ButtonListener listener, View v) {
        if (dismissOnClick) {
            dismiss();
        }
        if (listener != null) {
            listener.onClick(this);
        }
    }

    public void addContent(ModalExtension extension) {
        // The check matches the exact runtime class, so subclasses of listed types go to the
        // post-body container. For example, an InputField lands in the scroll body, while a folder
        // picker view does not.
        final boolean isBodyContent = ModalTypes.modalTypes.contains(extension.getClass());
        if (isBodyContent) {
            addBodyContent(extension);
        }
        else {
            addPostBodyContent(extension);
        }
    }

    public void addBodyContent(ModalExtension extension) {
        // Shows the scroll area on every add; nothing in this class hides it again.
        bodyScroll.setVisibility(View.VISIBLE);
        bodyExtension.addExtension(extension);
    }

    public void addPostBodyContent(ModalExtension extension) {
        postBodyExtension.addExtension(extension);
    }

    public void addContents(ModalExtension... extensions) {
        for (ModalExtension extension : extensions) {
            addContent(extension);
        }
    }

    public boolean isSystemWindow() {
        return systemWindow;
    }

    public void setColorScheme(UiColorScheme colorScheme) {
        // A null scheme throws NullPointerException before any state changes. The new scheme is
        // applied to the buttons and containers at once.
        this.colorScheme = Preconditions.checkNotNull(colorScheme);
        applyColorScheme();
    }

    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }

    public void setMessage(int messageRes) {
        // The first call inserts the message ahead of any body content already added; later calls
        // only replace its text.
        if (message == null) {
            message = TextExtension.ofTextRes(messageRes);
            bodyScroll.setVisibility(View.VISIBLE);
            bodyExtension.addExtensionFirst(message);
        }
        else {
            message.setTextRes(messageRes);
        }
    }

    public void setMessage(CharSequence text) {
        if (message == null) {
            message = TextExtension.ofText(text);
            bodyScroll.setVisibility(View.VISIBLE);
            bodyExtension.addExtensionFirst(message);
        }
        else {
            message.setText(text);
        }
    }

    public void setNegativeButton(int resId, ButtonListener listener) {
        setNegativeButton(getContext().getString(resId), listener);
    }

    public void setNegativeButton(String label, ButtonListener listener) {
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(label);
        negativeButton.setMinimumWidth(DimensionUtils.getDimenPixelSize(getContext(), R.dimen.u7));
        // Each call replaces the previous click listener, so only the most recently set listener
        // is invoked.
        negativeButton.setOnClickListener((View v) -> onNegativeClicked(listener, v));
    }

    public void setPositiveButton(int resId, ButtonListener listener) {
        setPositiveButton(getContext().getString(resId), listener);
    }

    public void setPositiveButton(String label, ButtonListener listener) {
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(label);
        positiveButton.setMinimumWidth(DimensionUtils.getDimenPixelSize(getContext(), R.dimen.u7));
        positiveButton.setOnClickListener((View v) -> onPositiveClicked(listener, v));
    }

    @Override
    public void setTitle(int resId) {
        // Goes through the CharSequence overload so the custom title view shows the text, since
        // the platform title bar is disabled.
        setTitle(getContext().getString(resId));
    }

    @Override
    public void show() {
        // Containers lay out their extensions just before the window appears, using whatever
        // content has been added by that point.
        bodyExtension.render();
        postBodyExtension.render();
        super.show();
    }

    public void enableSystemWindow() {
        // If the dialog had no window, systemWindow stays false and the dialog keeps its normal
        // type.
        final boolean success = applySystemWindowType(this);
        if (success) {
            systemWindow = true;
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }
}
