/*
 * Holds banner text, a click listener and an enabled flag, and exposes them through ActionSource,
 * reporting the subtitle as the label. Instances come only from Builder, whose with- methods write
 * into one object through the static setters and return the builder for chaining; fields left
 * unset stay null.
 */
package widget;

import android.view.View;

import app.action.ActionSource;

public class BannerConfig implements ActionSource {

    private String title;
    private String subtitle;
    private View.OnClickListener clickListener;
    /**
     * Starts true; nothing in this class changes it.
     */
    private boolean enabled = true;

    @Override
    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getLabel() {
        return subtitle;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getTitle() {
        return title;
    }

    private BannerConfig() {
    }

    public static class Builder {
        private final BannerConfig item;

        private Builder() {
            item = new BannerConfig();
        }

        public BannerConfig build() {
            // Returns the same instance every time, so with- calls made after build still change a
            // config already handed out.
            return item;
        }

        public Builder withTitle(final String title) {
            setTitle(item,title);
            return this;
        }

        public Builder withClickListener(View.OnClickListener clickListener) {
            setClickListener(item,clickListener);
            return this;
        }

        public Builder withSubtitle(final String subtitle) {
            setSubtitle(item,subtitle);
            return this;
        }
    }

    static void setTitle(BannerConfig config, final String title) {
        config.title = title;
    }

    static void setClickListener(BannerConfig config, View.OnClickListener clickListener) {
        config.clickListener = clickListener;
    }

    static void setSubtitle(BannerConfig config, final String subtitle) {
        config.subtitle = subtitle;
    }

}
