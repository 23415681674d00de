/*
 * Holds the display settings for one popover: title, subtitle, icon, style, click handler, id,
 * duration and whether a swipe may dismiss it. Instances come only from builder(). Each Builder
 * setter writes straight into a single PopoverSpec through package-level static setters. build
 * returns that same object after checking that an icon was set.
 */
package com.selrovia.writenow.ui.banner.popover;

import android.view.View;

import com.google.common.base.Preconditions;

public class PopoverSpec {
    /**
     * The default 5000 makes a spec timed under PopoverQueue; 0 or less makes it stay until
     * dismissed.
     */
    private long duration = 5000;
    private int iconRes;
    private String subtitle;
    private String title;
    /**
     * -1 means no id: PopoverQueue skips it in duplicate checks, so such specs may be queued more
     * than once.
     */
    private int id = -1;
    /**
     * When false, PopoverQueue ignores swipes on this banner, though an action tap still removes
     * it.
     */
    private boolean dismissable = true;
    private View.OnClickListener onClick;
    private PopoverBanner.Style style;

    public static class Builder {
        /**
         * The only PopoverSpec this builder fills. build hands out this instance itself, so setter
         * calls after build still change the returned spec, and a second build returns the same
         * object.
         */
        private final PopoverSpec spec;

        public PopoverSpec build() {
            // Guava's checkArgument throws IllegalArgumentException when no icon was set, since
            // iconRes defaults to 0.
            Preconditions.checkArgument(PopoverSpec.iconResOf(this.spec) != 0);
            return this.spec;
        }

        /**
         * Example: duration(3000) makes the entry expire 3000 after PopoverQueue.show queues it;
         * duration(0) makes it untimed.
         */
        public Builder duration(long duration) {
            PopoverSpec.setDuration(this.spec, duration);
            return this;
        }

        public Builder iconRes(int iconRes) {
            PopoverSpec.setIconRes(this.spec, iconRes);
            return this;
        }

        public Builder id(int id) {
            PopoverSpec.setId(this.spec, id);
            return this;
        }

        public Builder dismissable(boolean dismissable) {
            PopoverSpec.setDismissable(this.spec, dismissable);
            return this;
        }

        public Builder onClick(View.OnClickListener onClickListener) {
            PopoverSpec.setOnClick(this.spec, onClickListener);
            return this;
        }

        public Builder style(PopoverBanner.Style style) {
            PopoverSpec.setStyle(this.spec, style);
            return this;
        }

        /**
         * Unlike title, a null subtitle is accepted and stored as is.
         */
        public Builder subtitle(String str) {
            PopoverSpec.setSubtitle(this.spec, str);
            return this;
        }

        private Builder() {
            this.spec = new PopoverSpec();
        }

        public Builder title(String str) {
            // A null argument throws NullPointerException here, though a spec built without
            // calling title keeps a null title.
            PopoverSpec.setTitle(this.spec, Preconditions.checkNotNull(str));
            return this;
        }
    }

    /**
     * Static package-level accessors that Builder uses to read and write its spec's private
     * fields.
     */
    static int iconResOf(PopoverSpec popoverSpec) {
        return popoverSpec.iconRes;
    }

    static void setDuration(PopoverSpec popoverSpec, long duration) {
        popoverSpec.duration = duration;
    }

    static void setIconRes(PopoverSpec popoverSpec, int iconRes) {
        popoverSpec.iconRes = iconRes;
    }

    static void setId(PopoverSpec popoverSpec, int id) {
        popoverSpec.id = id;
    }

    static void setDismissable(PopoverSpec popoverSpec, boolean dismissable) {
        popoverSpec.dismissable = dismissable;
    }

    static void setOnClick(PopoverSpec popoverSpec, View.OnClickListener onClickListener) {
        popoverSpec.onClick = onClickListener;
    }

    static void setStyle(PopoverSpec popoverSpec, PopoverBanner.Style style) {
        popoverSpec.style = style;
    }

    static void setSubtitle(PopoverSpec popoverSpec, String str) {
        popoverSpec.subtitle = str;
    }

    static void setTitle(PopoverSpec popoverSpec, String str) {
        popoverSpec.title = str;
    }

    public static Builder builder() {
        return new Builder();
    }

    public long getDuration() {
        return this.duration;
    }

    public int getIconRes() {
        return this.iconRes;
    }

    public int getId() {
        return this.id;
    }

    public View.OnClickListener getOnClick() {
        return this.onClick;
    }

    public PopoverBanner.Style getStyle() {
        return this.style;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getTitle() {
        return this.title;
    }

    public boolean isDismissable() {
        return this.dismissable;
    }

    /**
     * Private, so specs are made only through builder().
     */
    private PopoverSpec() {
    }
}
