/*
 * Hosts the note editor and formatting toolbar from the composer layout, and swaps them for a
 * surface modal on demand. showSurfaceModal hides the editor container and toolbar, pins the
 * banner container to the bottom, then shows the given params in a modal inflated from a ViewStub
 * on first use. hideSurfaceModal reverses these steps, and the surfaceShown flag makes each call
 * change the layout only on a real transition.
 */
package com.selrovia.writenow.composer;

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
import com.selrovia.writenow.ui.modal.surface.SurfaceModal;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;

/**
 * Provides basic composing experience for note editing. The view contains an editor view
 * and the formatting toolbar, and can replace them with a surface modal.
 */
public class ComposerView extends RelativeLayout {

    private FrameLayout editorContainer;
    private EditorView editorView;
    private ComposerToolbar toolbar;
    private SurfaceModal surfaceModal;
    private ViewGroup bannerContainer;
    /**
     * True while the editor and toolbar are swapped out; it keeps the ALIGN_PARENT_BOTTOM rule
     * from being added or removed twice.
     */
    private boolean surfaceShown;

    public ComposerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children are looked up here so the getters return them right after construction.
        initViews();
    }

    private void clearSurfaceModal() {
        if (surfaceModal != null) {
            surfaceModal.dismiss();
        }
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.composer, this);

        editorContainer = findViewById(R.id.composer_editor_container);
        editorView = findViewById(R.id.composer_editor);
        toolbar = findViewById(R.id.composer_toolbar);
        bannerContainer = findViewById(R.id.composer_banner_container);
    }

    void addEditorView(View view, ViewGroup.LayoutParams params) {
        editorContainer.addView(view, params);
    }

    void removeEditorView(View view) {
        editorContainer.removeView(view);
    }

    public void showSurfaceModal(SurfaceModalParams params) {
        if (!surfaceShown) {
            // INVISIBLE rather than GONE keeps the editor's space in the layout.
            editorContainer.setVisibility(INVISIBLE);
            toolbar.setVisibility(GONE);
            ((RelativeLayout.LayoutParams) bannerContainer.getLayoutParams())
                    .addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
        surfaceShown = true;

        // Null params keep the surface state on and the editor hidden, but dismiss any modal
        // already showing.
        if (params == null) {
            clearSurfaceModal();
            return;
        }

        // The modal is inflated lazily on first use
        if (surfaceModal == null) {
            ViewStub stub = findViewById(R.id.composer_surface_modal_stub);
            // A ViewStub removes itself from the hierarchy once inflated, so the modal is kept in
            // surfaceModal for later calls.
            surfaceModal = (SurfaceModal) stub.inflate();
        }

        surfaceModal.show(params);
    }

    public void hideSurfaceModal() {
        if (surfaceShown) {
            editorContainer.setVisibility(VISIBLE);
            toolbar.setVisibility(VISIBLE);
            ((RelativeLayout.LayoutParams) bannerContainer.getLayoutParams())
                    .removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // Dismisses the modal only if it was ever inflated.
            clearSurfaceModal();
        }
        surfaceShown = false;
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
}
