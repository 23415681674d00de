/*
 * Settings bundle that SurfaceModal.show reads to decide what to display, with no public setters.
 * Instances come only from Builder. Builder's methods write straight into one params object
 * through the private setters, and build returns that same object. Unset values keep their
 * defaults: 0 for icon and text resources, null for listeners and message, progress off and NORMAL
 * prompt style. SurfaceModal treats each default as leaving that part hidden or plain.
 */
package com.selrovia.writenow.ui.modal.surface;

import android.view.View;

import app.ui.dialog.ViewItem;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class SurfaceModalParams {
    private int iconRes;
    private int primaryTextRes;
    private View.OnClickListener primaryListener;
    private int secondaryTextRes;
    private View.OnClickListener secondaryListener;
    private int tertiaryTextRes;
    private View.OnClickListener tertiaryListener;
    private boolean progressVisible;
    private String message;
    private PromptStyle promptStyle;
    /**
     * Either null or a non-empty immutable list of ViewItem. build never stores an empty list, so
     * readers only need to check for null.
     */
    private List extensions;

    public enum PromptStyle {
        NORMAL,
        WARNING
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Each builder owns exactly one params object, and build hands out that object rather than
         * a copy. Setter calls made on the builder after build therefore still change the returned
         * params.
         */
        private final SurfaceModalParams params;
        /**
         * Extensions are collected separately and copied into params only in build.
         */
        private final ImmutableList.Builder extensionsBuilder;

        private Builder() {
            this.params = new SurfaceModalParams();
            this.extensionsBuilder = ImmutableList.builder();
        }

        public Builder addExtension(ViewItem extension) {
            // Guava's ImmutableList.Builder rejects null elements, so a null extension throws
            // NullPointerException here.
            this.extensionsBuilder.add(extension);
            return this;
        }

        // Extensions are only set when at least one was added.
        public SurfaceModalParams build() {
            // Calling build again rebuilds the list from everything added so far and replaces the
            // stored list.
            List extensions = this.extensionsBuilder.build();
            if (!extensions.isEmpty()) {
                this.params.setExtensions(extensions);
            }
            return this.params;
        }

        public Builder setIconRes(int res) {
            this.params.setIconRes(res);
            return this;
        }

        public Builder setPrimaryTextRes(int res) {
            this.params.setPrimaryTextRes(res);
            return this;
        }

        public Builder setPrimaryListener(View.OnClickListener listener) {
            this.params.setPrimaryListener(listener);
            return this;
        }

        public Builder setMessage(String message) {
            this.params.setMessage(message);
            return this;
        }

        public Builder setPromptStyle(PromptStyle style) {
            // Null is rejected with NullPointerException, so promptStyle always holds a value when
            // SurfaceModal switches on it.
            this.params.setPromptStyle(Preconditions.checkNotNull(style));
            return this;
        }

        public Builder setSecondaryTextRes(int res) {
            this.params.setSecondaryTextRes(res);
            return this;
        }

        public Builder setSecondaryListener(View.OnClickListener listener) {
            this.params.setSecondaryListener(listener);
            return this;
        }

        public Builder setProgressVisible(boolean isVisible) {
            this.params.setProgressVisible(isVisible);
            return this;
        }

        public Builder setTertiaryTextRes(int res) {
            this.params.setTertiaryTextRes(res);
            return this;
        }

        public Builder setTertiaryListener(View.OnClickListener listener) {
            this.params.setTertiaryListener(listener);
            return this;
        }
    }

    /**
     * Private, so Builder is the only way to obtain an instance.
     */
    private SurfaceModalParams() {
        // NORMAL is the default, so a message shown without setPromptStyle uses the regular
        // secondary body color.
        this.promptStyle = PromptStyle.NORMAL;
    }

    private void setExtensions(List extensions) {
        this.extensions = extensions;
    }

    public List getExtensions() {
        return this.extensions;
    }

    private void setIconRes(int res) {
        this.iconRes = res;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    private void setPrimaryTextRes(int res) {
        this.primaryTextRes = res;
    }

    /**
     * 0 means unset. SurfaceModal shows the primary button only when this is nonzero and the
     * primary listener is not null.
     */
    public int getPrimaryTextRes() {
        return this.primaryTextRes;
    }

    private void setPrimaryListener(View.OnClickListener listener) {
        this.primaryListener = listener;
    }

    public View.OnClickListener getPrimaryListener() {
        return this.primaryListener;
    }

    private void setMessage(String message) {
        this.message = message;
    }

    /**
     * Raw string. SurfaceModal skips it when null or empty and otherwise parses it as HTML.
     */
    public String getMessage() {
        return this.message;
    }

    private void setPromptStyle(PromptStyle style) {
        this.promptStyle = style;
    }

    public PromptStyle getPromptStyle() {
        return this.promptStyle;
    }

    private void setSecondaryTextRes(int res) {
        this.secondaryTextRes = res;
    }

    public int getSecondaryTextRes() {
        return this.secondaryTextRes;
    }

    private void setSecondaryListener(View.OnClickListener listener) {
        this.secondaryListener = listener;
    }

    public View.OnClickListener getSecondaryListener() {
        return this.secondaryListener;
    }

    private void setProgressVisible(boolean isVisible) {
        this.progressVisible = isVisible;
    }

    /**
     * False unless set, in which case SurfaceModal keeps the progress bar hidden.
     */
    public boolean isProgressVisible() {
        return this.progressVisible;
    }

    private void setTertiaryTextRes(int res) {
        this.tertiaryTextRes = res;
    }

    public int getTertiaryTextRes() {
        return this.tertiaryTextRes;
    }

    private void setTertiaryListener(View.OnClickListener listener) {
        this.tertiaryListener = listener;
    }

    public View.OnClickListener getTertiaryListener() {
        return this.tertiaryListener;
    }
}
