/*
 * Carries the settings for one popover banner: id, icon, style, click listener, title, message,
 * display duration and whether it can be swiped away. Instances come only from Builder, which
 * writes straight into a single config object and returns that same object from build, so setter
 * calls made after build still change the built config. PopoverBannerQueue reads the id, the
 * duration and the dismissible flag, and PopoverBanner reads the rest.
 */
package com.selrovia.writenow.ui.banner.popover;

import android.view.View;

import com.google.common.base.Preconditions;

/**
 * Configuration class which defines parameters for banner display.
 * Passed to {@link PopoverBannerQueue} to show banner to user.
 *
 * @see Builder
 */

public class PopoverBannerConfig {

    /**
     * The queue's containsId never matches -1, so banners left at this value can be queued
     * repeatedly.
     */
    private int bannerId = -1;
    /**
     * Stays 0 until setIconRes is called, and build rejects 0.
     */
    private int iconRes;

    private PopoverBanner.Style style;
    private View.OnClickListener clickListener;

    private String title;
    private String message;

    /**
     * By default the banner is timed: the queue marks entries with a positive duration as timed
     * and drops them after that many milliseconds.
     */
    private long durationMillis = 5000;
    /**
     * Checked only for swipe dismissal; a click dismisses the banner either way.
     */
    private boolean dismissible = true;

    /**
     * Private, so instances only come from Builder.
     */
    private PopoverBannerConfig() {
    }

    /**
     * Returns a new instance of banner builder.
     * @return Builder instance.
     */
    public static Builder builder() {
        return new Builder();
    }

    public long getDurationMillis() {
        return durationMillis;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getBannerId() {
        return bannerId;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public PopoverBanner.Style getStyle() {
        return style;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDismissible() {
        return dismissible;
    }

    /**
     * Instance builder for {@link PopoverBannerConfig}.
     *
     */
    public static class Builder {
        /**
         * The single instance that every setter writes into and that build returns.
         */
        private final PopoverBannerConfig config = new PopoverBannerConfig();

        private Builder() {

        }

        /**
         * Defines custom banner id. A banner whose id is already queued is not queued again,
         * and all banners with this id can be cancelled together.
         *
         * @param id Optional banner id.
         * @return Builder.
         * @see PopoverBannerQueue#cancelById(int)
         */
        public Builder setBannerId(int id) {
            config.bannerId = id;
            return this;
        }

        public Builder setDismissible(boolean dismissible) {
            config.dismissible = dismissible;
            return this;
        }

        /**
         * Optional listener will be passed to banner view.
         *
         * @param listener Click listener.
         * @return Builder.
         */
        public Builder setClickListener(View.OnClickListener listener) {
            config.clickListener = listener;
            return this;
        }

        /**
         * Optional banner style.
         *
         * @param style Style.
         * @return Builder.
         * @see PopoverBanner.Style
         * @see PopoverBanner
         */
        public Builder setStyle(PopoverBanner.Style style) {
            config.style = style;
            return this;
        }

        /**
         * Optional banner message.
         *
         * @param message Message.
         * @return Builder.
         */
        public Builder setMessage(String message) {
            config.message = message;
            return this;
        }

        /**
         * Banner title; must not be null.
         *
         * @param title Banner title.
         * @return Builder.
         */
        public Builder setTitle(String title) {
            // Stores the value returned by checkNotNull for the given title.
            config.title = Preconditions.checkNotNull(title);
            return this;
        }

        /**
         * Banner display duration.
         *
         * @param milliseconds Duration in milliseconds. Use any value 0 or less to disable auto-hide.
         * @return Builder.
         */
        public Builder setDuration(long milliseconds) {
            // Stored as given; the queue treats 0 or less as no auto-hide.
            config.durationMillis = milliseconds;
            return this;
        }

        /**
         * Sets the icon resource to display as banner image.
         * This method must be called, in order for {@link #build()} method call to succeed.
         *
         * @param resId Drawable resource.
         * @return Builder.
         */
        public Builder setIconRes(int resId) {
            config.iconRes = resId;
            return this;
        }

        /**
         * Returns the banner configuration, throwing if no icon resource was set.
         *
         * @return Banner configuration.
         */
        public PopoverBannerConfig build() {
            // Check integrity.
            Preconditions.checkArgument(config.iconRes != 0);
            // Returns the same object on every call, not a copy.
            return config;
        }
    }
}
