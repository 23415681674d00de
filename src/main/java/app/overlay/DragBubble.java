/*
 * A full-screen overlay that shows a draggable icon and a drop target while a drag from the edge
 * strip is in progress. show adds the window and starts a countdown that every move restarts. If
 * the countdown runs out, the bubble is suppressed and hidden, and the strip ignores touches until
 * release. handleTouch keeps the icon under the finger, highlights the target and vibrates when
 * the finger enters it, and on release over the target fires the listener before hiding.
 */
package app.overlay;

import app.ui.util.ViewAnimator;

import app.overlay2.ForegroundTypeCompat;

import app.util.CountdownTimer;
import app.util.Vibration;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selrovia.writenow.R;

public class DragBubble extends FrameLayout {

    /**
     * If no move arrives within this time, the timer calls suppress.
     */
    private static final long MAX_HOVER_MS = 3000L;
    private WindowManager.LayoutParams params;
    private ImageView icon, target;
    private boolean shown, suppressed;
    /**
     * A buffer reused by getOffset so each touch does not allocate a new array.
     */
    private int[] location;
    private final CountdownTimer timer = CountdownTimer.create(MAX_HOVER_MS, this::suppress);
    private BubbleListener listener;

    public DragBubble(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), 2131492945, this);
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                ForegroundTypeCompat.resolveWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS),
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        icon = findViewById(R.id.bubble);
        target = findViewById(R.id.target);
        setWillNotDraw(false);
        // A null event counts as not over the target, so this puts the target into its not-over
        // state.
        updateTarget(null);
    }

    private boolean isOverTarget(MotionEvent event) {
        if (event == null) {
            return false;
        }
        Rect boundaries = new Rect();
        target.getGlobalVisibleRect(boundaries);
        // getGlobalVisibleRect is relative to this window. Shifting it by the window's screen
        // location gives screen coordinates to compare with the raw event position.
        boundaries.offset(getOffset()[0], getOffset()[1]);
        return boundaries.contains((int) event.getRawX(), (int) event.getRawY());
    }

    private int[] getOffset() {
        if (location == null) {
            location = new int[2];
        }
        getLocationOnScreen(location);
        return location;
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private void removeBubble() {
        target.setEnabled(false);
        if (isAttachedToWindow()) {
            getWindowManager().removeView(this);
        }
        shown = false;
    }

    private void suppress() {
        suppressed = true;
        hide();
    }

    private void moveIcon(MotionEvent event) {
        icon.setVisibility(VISIBLE);
        icon.setX(event.getRawX() - getOffset()[0]);
        // Converts raw screen coordinates to window coordinates and lifts the icon by its height,
        // so its bottom edge sits at the finger.
        icon.setY(event.getRawY() - icon.getHeight() - getOffset()[1]);
    }

    private void updateTarget(MotionEvent ev) {
        boolean over = isOverTarget(ev);
        // The target's enabled state doubles as the over-target flag. The animation and vibration
        // run only when that flag flips, not on every move: entering goes to alpha 1 and scale
        // 1.1, leaving goes back to 0.75 and 1.
        if ((target.isEnabled() && !over) || (!target.isEnabled() && over)) {
            target.setEnabled(over);

            ViewAnimator.cancelAnimation(target);
            ViewAnimator.fadeScaleRange(target, target.getAlpha(), over ? 1f : 0.75f, target.getScaleX(),
                    over ? 1.1f : 1f)
                    .withInterpolator(new DecelerateInterpolator(1.7f))
                    .withDuration(100L)
                    .start();

            if (over) {
                Vibration.vibrateShort(getContext());
            }
        }
    }

    public void show() {
        if (shown) {
            return;
        }
        getWindowManager().addView(this, params);
        shown = true;
        // Clears suppression so a new drag starts fresh. The icon stays hidden until the first
        // moveIcon.
        suppressed = false;
        icon.setVisibility(GONE);

        ViewAnimator.fadeScaleRange(icon, 0.7f, 0.9f, 0.5f, 1.0f)
                .withDuration(200L)
                .start();

        ViewAnimator.fadeScaleRange(target, 0f, 0.75f, 0.7f, 1.0f)
                .withInterpolator(new OvershootInterpolator(2.3f))
                .withLayer()
                .withDuration(350L)
                .start();

        Vibration.vibrateShort(getContext());
        timer.start();
    }

    public void hide() {
        if (!shown) {
            return;
        }
        // shown stays true until removeBubble runs at the end of the target fade, so a show during
        // the fade-out is ignored.
        timer.cancel();
        ViewAnimator.fadeTo(icon, 0f).withDuration(200L).start();
        ViewAnimator.fadeTo(target, 0f).withDuration(200L).onEnd(this::removeBubble).start();
    }

    public boolean isBubbleShown() {
        return shown;
    }

    public void handleTouch(MotionEvent ev) {
        moveIcon(ev);
        // Other actions, such as down, only move the icon.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Each move restarts the hover countdown, so only a finger held still for the full
                // period suppresses the drag.
                timer.restart();
                updateTarget(ev);
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                if (isOverTarget(ev)) {
                    if (listener != null) {
                        listener.onTriggered();
                    }
                    Vibration.vibrateShort(getContext());
                }
                hide();
                break;
        }
    }

    public void unsuppress() {
        suppressed = false;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setListener(BubbleListener listener) {
        this.listener = listener;
    }

    public interface BubbleListener {
        void onTriggered();
    }

}
