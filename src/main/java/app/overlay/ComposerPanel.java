/*
 * Hosts the composer and its title bar in a full-screen overlay window, which sits over a
 * separately added dim scrim and scales and fades in and out. show and reopen add the window and
 * start the entry animation. close marks the panel hidden, and startHide removes the window once
 * any running animation ends. Together the attached, animating and hidden flags decide whether a
 * call acts now, waits, or only clears state. While attached, a global layout listener tracks the
 * window height to switch the inner panel between half and full height, and the title bar's back
 * button flips between expand and collapse to match.
 */
package app.overlay;

import app.util.KeyboardUtil;
import app.overlay2.ForegroundTypeCompat;


import app.util.TimeUtils;

import app.telemetry.AnalyticsEvents;

import app.ui.util.ViewAnimator;

import app.ui.util.DimensionUtils;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.core.ComposerView;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.titlebar.TitleBar;

public class ComposerPanel extends ConstraintLayout {

    private ComposerView composerView;
    private TitleBar titleBar;
    private DimScrim scrim;
    private PanelCallback callback;
    private WindowManager.LayoutParams overlayParams;
    private LinearLayout panel;
    /**
     * Layout tracking for onLayoutChanged. All three are reset to 0 whenever the width changes, so
     * the next layout records a fresh maximum height.
     */
    private int lastHeight = 0;
    private int lastWidth = 0;
    private int maxHeight = 0;
    /**
     * Set by the expand button and cleared by collapse; it only matters while the window is at its
     * recorded maximum height.
     */
    private boolean expanded;
    /**
     * Set by reopen and read by close to log the session length; 0 means there is nothing to log.
     */
    private long startTime;
    /**
     * attached means the view is added to the window manager. animating blocks show and startHide
     * while an entry or exit animation runs. hidden records that close was requested, so a hide
     * blocked by the entry animation runs when that animation ends.
     */
    private boolean attached, animating, hidden;
    /**
     * Kept in a field so the same listener instance can be removed in onDetachedFromWindow.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onLayoutChanged;

    public ComposerPanel(Context context) {
        super(context);
        initViews();
    }

    /**
     * Earlier animations are cancelled first so a pending exit cannot run against the entry. The
     * panel grows from 60% scale and zero alpha with an overshoot.
     */
    private void animateIn(ViewAnimator.AnimationCallback end) {
        ViewAnimator.cancelAnimation(this);
        ViewAnimator.fadeScaleRange(this, 0f, 1f, 0.6f, 1f)
                .withDuration(400)
                .withInterpolator(new OvershootInterpolator(1.3f))
                .showOnStart()
                .onEnd(end)
                .withLayer()
                .start();
    }

    /**
     * Starts from the current alpha and scale rather than fixed values, so an exit that cuts into
     * an entry continues from where the panel is.
     */
    private void animateOut(ViewAnimator.AnimationCallback end) {
        ViewAnimator.cancelAnimation(this);
        ViewAnimator.fadeScaleRange(this, getAlpha(), 0f, getScaleX(), 0.6f)
                .withDuration(400)
                .withInterpolator(new AnticipateInterpolator(1.3f))
                .hideOnEnd()
                .onEnd(end)
                .withLayer()
                .start();
    }

    /**
     * Returns false only when the panel is already expanded and the window is at its maximum
     * height. This choice picks the expand or collapse icon for the title button.
     */
    private boolean canExpand() {
        return !expanded || !isAtMaxHeight();
    }

    private void setHalfHeight() {
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        // Uses half of the overlay's own height: a 2000 px overlay gives a 1000 px panel.
        params.height = getHeight() / 2;
        panel.setLayoutParams(params);
        updateTitleAction();
    }

    private void setFullHeight() {
        ViewGroup.LayoutParams params = panel.getLayoutParams();
        // Leaves twice a dimension resource as a margin, so a 2000 px overlay with a 16 px
        // dimension gives 2000 - 32 = 1968 px.
        int pad = 2 * getResources().getDimensionPixelSize(2131165286);
        params.height = getHeight() - pad;
        panel.setLayoutParams(params);
        updateTitleAction();
    }

    private void initViews() {
        inflate(getContext(), 2131492905, this);
        int padding = DimensionUtils.getDimenPixelSize(getContext(), 2131166025);
        setPadding(padding, padding, padding, padding);
        // Lets children draw into the padding area instead of being cut at it.
        setClipToPadding(false);

        panel = findViewById(R.id.composer_panel);
        // Clipping to the rounded outline makes the panel's children follow its rounded corners.
        panel.setClipToOutline(true);
        panel.setOutlineProvider(new RoundedOutline(getResources().getDimension(2131165287)));
        titleBar = findViewById(R.id.toolbar);
        // expanded is still false here, so canExpand is true and the title starts with the expand
        // button.
        updateTitleAction();

        composerView = findViewById(R.id.composer);
        setAlpha(0f);

        // No window flags are set, so this window can take focus and receives key events such as
        // the Back release in dispatchKeyEvent.
        overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                ForegroundTypeCompat.resolveWindowType(WindowManager.LayoutParams.TYPE_PHONE),
                0,
                PixelFormat.TRANSLUCENT);

        // The scrim is a separate window. show adds it before the panel.
        scrim = new DimScrim(getContext());
        scrim.setFadeDuration(400);
    }

    private boolean isAtMaxHeight() {
        return getHeight() == maxHeight;
    }

    /**
     * If close arrived while the entry animation ran, startHide did nothing then except clear; the
     * pending hide starts here.
     */
    private void onShowAnimationEnd() {
        animating = false;
        if (hidden) {
            startHide();
        }
    }

    /**
     * Final step of a hide. Flags are reset after removal so a later show can run again.
     */
    private void onHideAnimationEnd() {
        clearCallbacks();
        getWindowManager().removeView(this);
        animating = hidden = false;
    }

    private void onLayoutChanged() {
        if (getWidth() != lastWidth) {
            lastHeight = lastWidth = maxHeight = 0;
        }
        int h = getHeight();
        // With maxHeight at 0 the first height after a reset is always taken. After that, any
        // taller height is taken as the new maximum.
        if (h > maxHeight) {
            maxHeight = h;
        }
        // Skips layouts that keep the same height. The panel's own resize then does not run this
        // logic again.
        if (lastHeight == h) {
            return;
        }
        lastWidth = getWidth();
        lastHeight = h;
        // At the maximum height the expand state decides the size. Any shorter window height
        // forces full height, so the panel fills whatever space remains.
        if (isAtMaxHeight()) {
            if (expanded) {
                setFullHeight();
            } else {
                setHalfHeight();
            }
        } else {
            setFullHeight();
        }
    }

    private void onExpand(View v) {
        expanded = true;
        // The keyboard is hidden before the panel is resized to full height.
        KeyboardUtil.hideKeyboard(this);
        setFullHeight();
    }

    private void onCollapse(View v) {
        expanded = false;
        setHalfHeight();
    }

    /**
     * Acts only while hidden is set by close. It clears the title and tells the callback.
     */
    private void clearCallbacks() {
        if (hidden) {
            if (callback != null) {
                callback.onClear();
            }
            titleBar.setTitle("");
        }
    }

    private void updateTitleAction() {
        if (canExpand()) {
            titleBar.setBackButton(
                    Icon.titleBar(Icon.EXPAND), 2131886705, this::onExpand);
        } else {
            titleBar.setBackButton(
                    Icon.titleBar(Icon.COLLAPSE), 2131886724, this::onCollapse);
        }

    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Does nothing while attached or mid-animation. Adding the window triggers onAttachedToWindow,
     * which registers the layout listener.
     */
    public void show() {
        if (!attached && !animating) {
            scrim.show();
            getWindowManager().addView(this, overlayParams);
            attached = true;
            animating = true;
            hidden = false;
            animateIn(this::onShowAnimationEnd);
        }
    }

    public void close() {
        // Calls repeated while a close is pending are ignored.
        if (hidden) {
            return;
        }
        // Logs the time since reopen at most once per reopen, because startTime is zeroed
        // afterwards.
        if (startTime > 0) {
            AnalyticsEvents.logNowpadSession(getContext(), TimeUtils.elapsedSince(startTime));
            startTime = 0L;
        }
        titleBar.dismissMenu();
        titleBar.setTitleEditable(false);
        hidden = true;
        startHide();
    }

    public void startHide() {
        // Not attached, or an animation running: only clears. If the running animation is the
        // entry, onShowAnimationEnd calls this again because hidden is set.
        if (!attached || animating) {
            clearCallbacks();
            return;
        }
        scrim.hide();
        // attached is cleared before the exit animation, so show stays blocked by animating until
        // onHideAnimationEnd.
        attached = false;
        animating = true;
        animateOut(this::onHideAnimationEnd);
    }

    public boolean isAttached() {
        return attached;
    }

    public void reopen() {
        // The timer starts before the callback and show. close measures from this point even if
        // show is blocked.
        startTime = TimeUtils.now();
        if (callback != null) {
            callback.onShow();
        }

        show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Reports Back once per press, on key release. The event still goes on to the default
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (callback != null) {
                callback.onBackPressed();
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public ComposerView getComposerView() {
        return composerView;
    }

    public TitleBar getTitleBar() {
        return titleBar;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Layout changes are tracked only while the panel is in the window manager.
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    public void setCallback(PanelCallback callback) {
        this.callback = callback;
    }

    public interface PanelCallback {

        void onShow();

        void onClear();

        void onBackPressed();
    }

    /**
     * Builds the outline from the view's size each time it is asked, so the rounded corners follow
     * resizes from setHalfHeight and setFullHeight.
     */
    private static class RoundedOutline extends ViewOutlineProvider {

        private final float radius;

        RoundedOutline(float radius) {
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
        }
    }
}
