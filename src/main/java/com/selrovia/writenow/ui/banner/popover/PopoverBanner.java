/*
 * Renders a single popover banner and reports user interaction to a Listener. bindBanner fills the
 * icon, title, optional message and background tint, and sets the click and swipe handlers, all
 * from a PopoverBannerConfig. animateIn and animateOut slide the view and switch its clickability.
 * Listener.onHidden fires only after the out animation ends, which a queue can use to decide what
 * to show next.
 */
package com.selrovia.writenow.ui.banner.popover;

import app.graphics.ColorIconUtils;
import app.ui.util.ViewAccessibility;
import app.ui.util.ViewAnimator;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.text.UiTextView;


/**
 * Popover banner view. Used by {@link PopoverBannerQueue}.
 */

public class PopoverBanner extends FrameLayout {
    /**
     * Set in bindViews from the constructor, so every other method can use them without null
     * checks.
     */
    private ViewGroup container;
    private ImageView iconView;
    private UiTextView titleView;
    private UiTextView subtitleView;
    private Listener listener;

    public PopoverBanner(Context context) {
        super(context);
        bindViews();
    }

    public void animateIn() {
        // Clicks are accepted only while the banner is coming in or shown; animateOut turns them
        // off again.
        container.setClickable(true);
        int height = getHeight();
        // Before layout, getHeight() is 0, so measure(0, 0) supplies the wrapped height as the
        // start offset. For a 120 px banner, translationY animates from 120 to 0.
        if (height == 0) { // Not laid out yet; measure to get the height.
            measure(0, 0);
            height = getMeasuredHeight();
        }

        ViewAnimator.translateY(this, height, 0).withDuration(400).withInterpolator(new DecelerateInterpolator(1.3f))
                .start();

        ViewAccessibility.announce(container, titleView.getText());
    }

    public void animateOut() {
        container.setClickable(false);

        // Runs from the current Y to the view's height. notifyHidden is attached to onEnd, so
        // listeners hear of the hide only after the motion finishes.
        ViewAnimator.translateY(this, getY(), getHeight()).withDuration(300).withInterpolator(new DecelerateInterpolator(1.3f))
                .onEnd(this::notifyHidden).start();
    }

    private void notifyHidden() {
        if (listener != null) {
            listener.onHidden();
        }
    }

    /**
     * @param config Populated banner configuration
     */
    public void bindBanner(PopoverBannerConfig config) {
        // 1. Bind icon & text.
        Drawable icon = ColorIconUtils.load(getResources(), config.getIconRes());
        iconView.setImageDrawable(icon);
        titleView.setText(config.getTitle());
        titleView.setTextColor(UiColor.BODY_PRIMARY_INVERSE.value());

        // A null message hides the subtitle with GONE so it takes no space; an empty string still
        // shows it.
        if (config.getMessage() != null) {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(config.getMessage());
            subtitleView.setTextColor(UiColor.BODY_SECONDARY_INVERSE.value());
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        // 2. Bind color.
        int color = config.getStyle().color;
        // SRC_ATOP keeps the background drawable's shape and alpha and paints the style color over
        // it.
        container.getBackground().setColorFilter(createColorFilter(color));
        container.setOnClickListener(v -> onBannerClicked(config, v));
        // 3. Bind swipe dismiss.
        setupSwipeToDismiss();
    }

    private void setupSwipeToDismiss() {
        container.setOnTouchListener(new OnTouchListener() {
            // Per-gesture state: where the touch began and whether this gesture has already
            // dismissed.
            private float startY;
            private boolean handled;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        handled = false;
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (handled) {
                            return true;
                        }
                        // Fires when the finger has moved up by more than half the view's height,
                        // with integer division. With height 200, a start at 150 and a move to 40
                        // give 110 > 100, which dismisses; handled then blocks repeat calls for
                        // the rest of the gesture.
                        if (startY - event.getY() > getHeight() / 2) {
                            handled = true;
                            if (listener != null) {
                                listener.onSwipeDismiss();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Consumes the up event only when the gesture dismissed, so a plain tap
                        // still reaches the click listener.
                        return handled;
                }
                return false;
            }
        });
    }

    private void onBannerClicked(PopoverBannerConfig config, View v) {
        if (config.getClickListener() != null) {
            // The config's own listener runs before Listener.onAction is called.
            config.getClickListener().onClick(v);
        }
        if (listener != null) {
            listener.onAction();
        }
    }

    private void bindViews() {
        View.inflate(getContext(), R.layout.popover_banner, this);
        container = findViewById(R.id.psk_banner_container);
        iconView = findViewById(R.id.psk_banner_icon);
        titleView = findViewById(R.id.psk_banner_title);
        subtitleView = findViewById(R.id.psk_banner_subtitle);
    }

    private static ColorFilter createColorFilter(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Color styles for banner types.
     *
     */
    public enum Style {
        WARNING(UiColor.RED.value()),
        SUCCESS(UiColor.GREEN.value()),
        INFO(UiColor.BLUE.value());

        /**
         * Int color that bindBanner applies as the background tint.
         */
        private final int color;

        private Style(int color) {
            this.color = color;
        }
    }

    /**
     * Callbacks triggered by popover banner.
     *
     */
    public interface Listener {
        /**
         * Called when popover has been hidden from user's screen (animation is completed) and
         * it's time for queue to show next one, if needed.
         */
        void onHidden();
        /**
         * Called when user has clicked the banner.
         */
        void onAction();

        /**
         * Called when user has swiped the banner.
         */
        void onSwipeDismiss();
    }
}
