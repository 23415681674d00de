/*
 * Scrollable modal panel that can show a progress indicator, an icon, an HTML message, a list of
 * extensions and up to three buttons, all taken from one SurfaceModalParams. Every show call
 * starts with reset, which hides each part and the panel itself. Each call therefore describes the
 * whole content, and nothing carries over from the previous one. The extension container sits
 * behind a ViewStub and is only inflated the first time the params carry extensions. The color
 * scheme tints the primary button, the progress bar and the extensions.
 */
package com.selrovia.writenow.ui.modal.surface;

import app.graphics.ColorIconUtils;
import app.ui.util.ViewAnimator;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.modal.extension.ModalExtensionContainer;
import com.selrovia.writenow.ui.text.UiTextView;

import java.util.List;


public class SurfaceModal extends ScrollView {
    /**
     * Null until the first showExtensions call inflates the stub, so every other use checks for
     * null.
     */
    private ModalExtensionContainer extensionContainer;
    private UiColorScheme colorScheme;
    private ProgressBar progressBar;
    private ImageView iconView;
    private UiTextView messageView;
    private Button primaryButton;
    private Button secondaryButton;
    private Button tertiaryButton;

    private void applyColorScheme() {
        if (this.extensionContainer != null) {
            // This only hands the scheme over; extensions already rendered keep their colors until
            // the next render.
            this.extensionContainer.setColorScheme(this.colorScheme);
        }

        primaryButton.setTextColor(colorScheme.getAccentColor().value());
        // SRC_ATOP replaces the indeterminate drawable's color with the accent color while keeping
        // its shape.
        progressBar.getIndeterminateDrawable().setColorFilter(new PorterDuffColorFilter(colorScheme.getAccentColor().value(), PorterDuff.Mode.SRC_ATOP));
    }

    private void clearExtensions() {
        if (this.extensionContainer != null) {
            this.extensionContainer.clearExtensions();
            // The container's own clearExtensions does not hide it, so it is hidden here.
            this.extensionContainer.setVisibility(GONE);
        }
    }

    private void hideIcon() {
        iconView.setVisibility(GONE);
    }

    private void hidePrimaryButton() {
        primaryButton.setVisibility(GONE);
    }

    private void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    private void hideMessage() {
        messageView.setVisibility(GONE);
    }

    private void hideSecondaryButton() {
        secondaryButton.setVisibility(GONE);
    }

    private void hideTertiaryButton() {
        tertiaryButton.setVisibility(GONE);
    }

    private void initViews() {
        // Inflating into this view attaches the layout's contents directly to the ScrollView.
        inflate(getContext(), R.layout.write_now_surface_modal, this);
        setForegroundGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        setFocusable(true);
        progressBar = findViewById(R.id.surfaceModalProgress);
        iconView = findViewById(R.id.surfaceModalIcon);
        messageView = findViewById(R.id.surfaceModalMessage);
        primaryButton = findViewById(R.id.surfaceModalPrimaryButton);
        secondaryButton = findViewById(R.id.surfaceModalSecondaryButton);
        tertiaryButton = findViewById(R.id.surfaceModalTertiaryButton);
        // Ending with reset means a newly built modal starts hidden, with every part collapsed.
        reset();
    }

    // The extension container is inflated from its stub on first use.
    private void showExtensions(List extensions) {
        if (this.extensionContainer == null) {
            // A ViewStub can only be inflated once and is replaced by the container, so the result
            // is kept in the field and reused.
            this.extensionContainer = (ModalExtensionContainer) ((ViewStub) findViewById(R.id.surfaceModalExtensionStub)).inflate();
        }

        // Clearing first stops extensions from an earlier show being rendered again next to the
        // new ones.
        this.extensionContainer.clearExtensions();
        this.extensionContainer.setColorScheme(this.colorScheme);
        this.extensionContainer.addExtensions(extensions);
        this.extensionContainer.render();
    }

    private void showIcon(int iconRes) {
        iconView.setImageDrawable(ColorIconUtils.load(getResources(), iconRes));
        iconView.setVisibility(VISIBLE);
    }

    private void showPrimaryButton(String text, View.OnClickListener listener) {
        primaryButton.setText(text);
        primaryButton.setOnClickListener(listener);
        primaryButton.setVisibility(VISIBLE);
    }

    private void showProgress() {
        // Animates only when the bar is not already visible. Because show calls reset first,
        // which hides the bar, this runs on every show that asks for progress.
        if (progressBar.getVisibility() != View.VISIBLE) {
            ViewAnimator.fade(progressBar, 0.0f, 1.0f).withInterpolator(new DecelerateInterpolator(1.7f)).showOnStart().start();
        }
    }

    private void showMessage(CharSequence message, SurfaceModalParams.PromptStyle promptStyle) {
        messageView.setText(message);
        messageView.setVisibility(VISIBLE);
        // Only NORMAL and WARNING exist; the default branch leaves the current color as it is.
        switch (promptStyle) {
            case NORMAL:
                messageView.setTextColor(UiColor.BODY_SECONDARY.value());
                return;
            case WARNING:
                messageView.setTextColor(UiColor.RED.value());
                return;
            default:
                return;
        }
    }

    private void showSecondaryButton(String text, View.OnClickListener listener) {
        secondaryButton.setText(text);
        secondaryButton.setOnClickListener(listener);
        secondaryButton.setVisibility(VISIBLE);
    }

    private void showTertiaryButton(String text, View.OnClickListener listener) {
        tertiaryButton.setText(text);
        tertiaryButton.setOnClickListener(listener);
        tertiaryButton.setVisibility(VISIBLE);
    }

    public SurfaceModal(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.colorScheme = UiColorScheme.DEFAULT;
        initViews();
    }

    public void reset() {
        hideProgress();
        hideIcon();
        hideMessage();
        clearExtensions();
        hidePrimaryButton();
        hideSecondaryButton();
        hideTertiaryButton();
        // The panel itself is hidden too, and show makes it visible again.
        setVisibility(GONE);
    }

    public void show(SurfaceModalParams params) {
        reset();
        // Runs before showExtensions, which passes the scheme to the container again, so a newly
        // inflated container gets it as well.
        applyColorScheme();
        setVisibility(VISIBLE);
        if (params.isProgressVisible()) {
            showProgress();
        } else {
            hideProgress();
        }
        if (params.getIconRes() != 0) {
            showIcon(params.getIconRes());
        }
        // A null or empty message leaves the view hidden. Otherwise the string is parsed as HTML,
        // so markup is rendered instead of shown literally.
        if (!TextUtils.isEmpty(params.getMessage())) {
            showMessage(Html.fromHtml(params.getMessage()), params.getPromptStyle());
        }
        if (params.getExtensions() != null) {
            showExtensions(params.getExtensions());
        }
        // A button appears only when its text resource is nonzero and its listener is set. For
        // example, primary text with no primary listener leaves the primary button hidden.
        if (params.getPrimaryTextRes() != 0 && params.getPrimaryListener() != null) {
            showPrimaryButton(getContext().getString(params.getPrimaryTextRes()), params.getPrimaryListener());
        }
        if (params.getSecondaryTextRes() != 0 && params.getSecondaryListener() != null) {
            showSecondaryButton(getContext().getString(params.getSecondaryTextRes()), params.getSecondaryListener());
        }
        if (params.getTertiaryTextRes() != 0 && params.getTertiaryListener() != null) {
            showTertiaryButton(getContext().getString(params.getTertiaryTextRes()), params.getTertiaryListener());
        }
    }

    public void setColorScheme(UiColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        // Applied at once to the primary button and progress bar; extensions change only on their
        // next render.
        applyColorScheme();
    }
}
