/*
 * Vertical LinearLayout that keeps a list of ViewItem extensions and turns them into child views
 * on request. Callers queue items with addExtension, addExtensionFirst or addExtensions, may set a
 * color scheme, and then call render. Render throws away every current child and builds one view
 * per queued item, in list order. Adding items or changing the scheme has no visible effect until
 * the next render.
 */
package com.selrovia.writenow.ui.modal.extension;

import app.ui.util.DimensionUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.ui.dialog.ViewItem;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import java.util.ArrayList;
import java.util.List;

public class ModalExtensionContainer extends LinearLayout {
    /**
     * Holds the items in render order. Every element must be a ViewItem because render casts each
     * one.
     */
    private final List extensions;
    private UiColorScheme colorScheme;

    // Fixed top margin; horizontal margins come from the extension's dimension resource, if it has one.
    private static void applyMargins(View extension, int layoutId) {
        // The cast only works because render calls this after addView, which has already replaced
        // the params with LinearLayout's margin-capable kind.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) extension.getLayoutParams();
        Context context = extension.getContext();
        int vMargin = DimensionUtils.getDimenPixelSize(context, R.dimen.vertical_content_padding_half);
        int hMargin = 0;
        if (layoutId != 0) {
            hMargin = DimensionUtils.getDimenPixelSize(context, layoutId);
        }
        params.setMargins(hMargin, vMargin, hMargin, 0);
    }

    private void configureOrientation() {
        setOrientation(VERTICAL);
    }

    public ModalExtensionContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.extensions = new ArrayList<>();
        this.colorScheme = UiColorScheme.DEFAULT;
        configureOrientation();
    }

    public void addExtensions(List extensions) {
        this.extensions.addAll(extensions);
    }

    public void addExtension(ViewItem extension) {
        this.extensions.add(extension);
    }

    public void addExtensionFirst(ViewItem extension) {
        this.extensions.add(0, extension);
    }

    public void render() {
        removeAllViews();

        // With nothing queued, the container collapses completely instead of leaving an empty gap.
        if (extensions.isEmpty()) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < extensions.size(); i++) {
            ViewItem ext = (ViewItem) extensions.get(i);
            View extView = ext.createView(inflater, this);
            ext.applyColorScheme(this.colorScheme);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(extView, params);
            // This must follow addView, because the margin cast depends on the params that addView
            // installs.
            applyMargins(extView, ext.getLayoutId());
        }
    }

    public void clearExtensions() {
        this.extensions.clear();
        // Unlike render on an empty list, this does not change visibility, so a caller that wants
        // the container hidden has to hide it itself.
        removeAllViews();
    }

    public void setColorScheme(UiColorScheme scheme) {
        // The scheme is only stored for the next render; views that already exist keep their old
        // colors.
        this.colorScheme = scheme;
    }
}
