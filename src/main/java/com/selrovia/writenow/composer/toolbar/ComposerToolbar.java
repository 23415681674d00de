/*
 * Horizontal toolbar that swaps its content view for each ActionSource config and shows an optional
 * accent-colored action button. setConfig takes content from PopoverViewFactory by the
 * config's class, plays the outgoing content's exit animation when both configs allow it, and then
 * bindContent attaches the view, binds the config, updates the button and plays the enter
 * animation. Only one animator is tracked in currentAnimator, and starting an exit or enter
 * animation cancels the previous one. currentContent always points at the newest content, even
 * while the old view is still animating out.
 */
package com.selrovia.writenow.composer.toolbar;

import app.ui.util.ViewAnimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import app.action.ActionSource;

import app.ui.option.OptionItem;

import app.toolbar.ToolbarView;

import app.ui.popover.PopoverView;
import app.ui.popover.PopoverViewFactory;

/**
 * Custom view to display for Composer toolbar
 */
public class ComposerToolbar extends RelativeLayout {

    /**
     * Compared by reference in setConfig, so passing the same instance again does nothing.
     */
    private ActionSource currentConfig;
    private PopoverView currentContent;

    /**
     * The exit or enter animator that is running, or null; its listeners are removed when it is
     * replaced so it cannot bind stale content.
     */
    private Animator currentAnimator;
    private FrameLayout contentContainer;
    private Button actionButton;
    private View accentView;

    private PopoverViewFactory contentFactory;

    public ComposerToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * The layout must be inflated before the findViewById lookups, and those views must exist
     * before setColorScheme touches them.
     */
    private void initViews() {
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(getContext(), R.layout.composer_toolbar, this);

        accentView = findViewById(R.id.composer_toolbar_accent);
        actionButton = findViewById(R.id.composer_toolbar_button);
        contentContainer = findViewById(R.id.composer_toolbar_content_container);

        setColorScheme(UiColorScheme.DEFAULT);

        contentFactory = new PopoverViewFactory(getContext());
    }
    
    public PopoverView getCurrentContent() {
        return currentContent;
    }

    public ActionSource getCurrentConfig() {
        return currentConfig;
    }

    public void setColorScheme(UiColorScheme colorScheme) {
        setBackgroundColor(colorScheme.getWashColor().value());
        accentView.setBackgroundColor(colorScheme.getAccentColor().value());
        actionButton.setTextColor(colorScheme.getAccentColor().value());
    }

    /**
     * Content bound later by setConfig does not get this setting, and updateActionButton makes the
     * button clickable again whenever it shows text.
     */
    public void setClickableForAllItems(boolean clickable) {
        actionButton.setClickable(clickable);
        actionButton.setFocusable(clickable);
        if (currentContent != null)
            currentContent.setContentClickable(clickable);

    }

    /**
     * Ignored unless the current content is a ToolbarView.
     */
    public void passToCurrentContent(String subscriptionTag, OptionItem key) {
        PopoverView current = getCurrentContent();
        if (current instanceof ToolbarView)
            ((ToolbarView) current).updateItem(subscriptionTag, key);
    }
    
    /**
     * Animation is off when either the new config or the previous one skips it. Example: old
     * config skips and new does not, so the change is still instant. The first config animates
     * unless it skips itself.
     */
    public void setConfig(ActionSource config) {
        if (currentConfig == config)
            return;

        boolean contentAnimate = true;
        if (config.isEnabled())
            contentAnimate = false;
        // If the old config is not defined, i.e. this is the first config, animate it
        if (currentConfig != null) {
            if (currentConfig.isEnabled()) {
                contentAnimate = false;
            }
        }
            
        currentConfig = config;
        // The factory keeps one content view per config class.
        PopoverView newContent = contentFactory.getPresenter(config.getClass());

        if (currentContent != null && contentAnimate) {
            // The exit animation is taken from the outgoing content before currentContent moves to
            // the new one, so getCurrentContent returns the incoming content during the exit.
            Animator animator = currentContent.getExitAnimation();
            currentContent = newContent;
            if (animator != null) {
                // Clearing the old animator's listeners stops an earlier exit from binding its
                // own, now outdated, content when it is cancelled.
                cancelCurrentAnimation();

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Binding is skipped if the animation is paused when it ends.
                        if (animation.isPaused())
                            return;

                        bindContent(newContent, config, true);
                    }
                });

                animator.start();
                currentAnimator = animator;
            } else {
                // With no exit animator, the new content is bound and enters at once.
                bindContent(newContent, config, true);
            }

        } else {
            // Reached for the first content or when animation is off, and contentAnimate decides
            // whether it enters animated.
            cancelCurrentAnimation();
            currentContent = newContent;
            bindContent(currentContent, config, contentAnimate);
        }
    }

    /**
     * Empty or null button text hides the button and drops its listener. Otherwise the text and
     * listener are set, and a button that was not visible either fades in from alpha 0 to 1 or
     * simply becomes visible.
     */
    private void updateActionButton(ActionSource config, boolean animate) {
        if (TextUtils.isEmpty(config.getLabel())) {
            actionButton.setVisibility(GONE);
            actionButton.setText(null);
            actionButton.setOnClickListener(null);

        } else {
            actionButton.setText(config.getLabel());
            actionButton.setClickable(true);
            actionButton.setFocusable(true);
            actionButton.setOnClickListener(config.getClickListener());

            if (actionButton.getVisibility() != VISIBLE) {
                if (animate) {
                    ViewAnimator.cancelAnimation(actionButton);
                    ViewAnimator.fade(actionButton, 0.f, 1.f)
                            .showOnStart()
                            .start();
                } else {
                    actionButton.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * The view is attached before bind so the content is in the container when it binds; the
     * button update and enter animation follow.
     */
    private void bindContent(PopoverView content, ActionSource config, boolean animate) {
        replaceContentView(content.getView());
        content.attach(config);

        updateActionButton(config, animate);

        if (animate)
            startEnterAnimation(content);
    }

    /**
     * The container holds one child at a time, sized to fill it.
     */
    private void replaceContentView(View view) {
        contentContainer.removeAllViews();

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentContainer.addView(view, params);

    }

    private void cancelCurrentAnimation() {
        if (currentAnimator != null) {
            currentAnimator.removeAllListeners();
            currentAnimator.cancel();
            currentAnimator = null;
        }
    }

    /**
     * Content without an enter animation leaves currentAnimator unchanged.
     */
    private void startEnterAnimation(PopoverView content) {
        Animator animator;
        if ((animator = content.getEnterAnimation()) != null) {
            cancelCurrentAnimation();
            animator.start();

            currentAnimator = animator;
        }
    }
}
