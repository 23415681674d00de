/*
 * Hosts the composer screen: it inflates the composer layout into itself and keeps the editor
 * container, editor view, toolbar and banner container found there. showModal and hideModal switch
 * between the editing layout and a modal surface. On entering modal mode the editor is hidden, the
 * toolbar is removed and the banner is pinned to the bottom; hideModal undoes this. The color
 * scheme is stored so that a surface inflated later still gets the current colors.
 */
package com.selrovia.writenow.composer.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.editor.EditorView;
import com.selrovia.writenow.composer.toolbar.ComposerToolbar;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.modal.surface.SurfaceModal;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;

import app.ui.util.ViewInsets;

public class ComposerView extends RelativeLayout {
    private ViewGroup bannerContainer;
    private FrameLayout editorContainer;
    private ComposerToolbar toolbar;
    private EditorView editorView;
    private SurfaceModal modal;
    /**
     * True between showModal and hideModal; it makes the layout changes happen once per
     * transition, however many times showModal is called.
     */
    private boolean modalActive;
    /**
     * Starts at DEFAULT so that applyColorScheme during construction has a scheme before any
     * caller sets one.
     */
    private UiColorScheme colorScheme = UiColorScheme.DEFAULT;

    public ComposerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The surface is inflated lazily, so it may still be null here; showModal applies the scheme
     * when it creates the surface.
     */
    private void applyColorScheme() {
        setBackgroundColor(colorScheme.getWashColor().value());
        if (modal != null) {
            modal.setColorScheme(colorScheme);
        }
    }

    private void dismissModal() {
        if (modal != null) {
            modal.reset();
        }
    }

    private void initViews() {
        // The layout is inflated with this view as parent, so the findViewById lookups below
        // search the inflated children.
        View.inflate(getContext(), R.layout.composer, this);
        editorContainer = findViewById(R.id.composer_editor_container);
        editorView = findViewById(R.id.composer_editor_view);
        toolbar = findViewById(R.id.composer_toolbar);
        bannerContainer = findViewById(R.id.composer_banner_container);
        applyColorScheme();
    }

    public void requestRefresh() {
        ViewInsets.apply(this, ViewInsets.TOP | ViewInsets.RIGHT | ViewInsets.BOTTOM, null);
    }

    void addEditorView(View view, ViewGroup.LayoutParams params) {
        editorContainer.addView(view, params);
    }

    void removeEditorView(View view) {
        editorContainer.removeView(view);
    }

    public void showModal(SurfaceModalParams params) {
        // Only the first call after hideModal changes visibility and banner rules, so repeated
        // calls don't add the rule twice.
        if (!modalActive) {
            editorContainer.setVisibility(View.INVISIBLE);
            toolbar.setVisibility(View.GONE);
            ((RelativeLayout.LayoutParams)bannerContainer.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        modalActive = true;
        // Null params still enter modal mode (editor hidden, toolbar gone) but only reset an
        // existing surface instead of showing one.
        if (params == null) {
            dismissModal();
            return;
        }
        if (modal == null) {
            // A ViewStub can be inflated only once and is replaced in the hierarchy, so the
            // inflated surface is cached and reused.
            modal = (SurfaceModal) ((ViewStub) findViewById(R.id.edit_modal)).inflate();
        }
        modal.setColorScheme(colorScheme);
        modal.show(params);
    }

    public ViewGroup getBannerContainer() {
        return bannerContainer;
    }

    public ViewGroup getEditorContainer() {
        return editorContainer;
    }

    public EditorView getEditorView() {
        return editorView;
    }

    public ComposerToolbar getToolbar() {
        return toolbar;
    }

    public void hideModal() {
        // Restores the layout only if modal mode was entered; the surface is reset after the
        // editor is visible again.
        if (modalActive) {
            editorContainer.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
            ((RelativeLayout.LayoutParams)bannerContainer.getLayoutParams()).removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            dismissModal();
        }
        modalActive = false;
    }

    public void setColorScheme(UiColorScheme colorScheme) {
        this.colorScheme = colorScheme;
        applyColorScheme();
    }
}
