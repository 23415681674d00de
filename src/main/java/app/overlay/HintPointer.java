/*
 * An overlay icon that cannot be touched and repeatedly shows a motion from a start point to an
 * end point. show stores the points, places the icon at the start, mirrors it by direction and
 * starts a looping set: fade in while shrinking, glide along the line, fade out, then jump back to
 * the start. attach and detach add and remove the window, and detach also ends the loop. Window
 * params hold the position and reach the window manager only while attached.
 */
package app.overlay;

import app.ui.util.ViewAnimator;
import app.ui.util.DimensionUtils;

import app.overlay2.ForegroundTypeCompat;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

public class HintPointer extends AppCompatImageView {

    private Point startPoint, endPoint;
    private boolean attached;
    private WindowManager.LayoutParams params;
    private Animator animator;
    /**
     * Ten percent of the icon size, subtracted so the drawn image, not the window corner, lands on
     * the point. A 250 px icon gives 25 px.
     */
    private int padding;

    public HintPointer(Context context) {
        super(context);
        init();
    }

    private void cancelAnimator() {
        if (animator != null) {
            // Listeners are removed before end() so ending the set does not fire end actions such
            // as moveToStart.
            animator.removeAllListeners();
            animator.end();
        }
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private void init() {
        int iconSize = DimensionUtils.dpToPx(125);
        padding = (int) (0.1f * iconSize);
        params = new WindowManager.LayoutParams(iconSize, iconSize,
                ForegroundTypeCompat.resolveWindowType(WindowManager.LayoutParams.TYPE_PHONE),
                (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS),
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        setAlpha(0f);
        setPadding(padding, padding, padding, padding);
        setImageResource(2131230939);
    }

    private boolean isMovingLeft() {
        if (startPoint == null || endPoint == null) {
            return false;
        }
        return startPoint.x > endPoint.x;
    }

    private void updatePosition(ValueAnimator valueAnimator) {
        // Linear interpolation by the eased fraction: start x 0, end x 540 and fraction 0.5 give
        // 270.
        int x = (int) (startPoint.x + ((endPoint.x - startPoint.x)) *
                valueAnimator.getAnimatedFraction());
        int y = (int) (startPoint.y + ((endPoint.y - startPoint.y)) *
                valueAnimator.getAnimatedFraction());
        setPosition(x, y);
    }

    private void moveToStart() {
        if (startPoint != null) {
            setPosition(startPoint.x, startPoint.y);
        }
    }

    private void setPosition(int x, int y) {
        // When the icon is mirrored, the point is anchored a padding width in from its right side
        // instead of its left.
        params.x = x - (isMovingLeft() ? params.width - padding : padding);
        params.y = y - padding;
        if (isAttachedToWindow()) {
            getWindowManager().updateViewLayout(this, params);
        }
    }

    private void startAnimation() {
        if (startPoint == null || endPoint == null) {
            return;
        }
        // A running loop is ended first so two never play at once.
        if (animator != null) {
            cancelAnimator();
        }

        Animator revealing = ViewAnimator.fadeScaleRange(this, 0f, 1f, 1.1f, 1.0f)
                .withDuration(250L)
                .build();

        ValueAnimator moving = ValueAnimator.ofFloat(0f, 1f);
        moving.setDuration(1250L).setStartDelay(250L);
        moving.setInterpolator(new DecelerateInterpolator(1.7f));
        moving.addUpdateListener(this::updatePosition);

        Animator fadeOut = ViewAnimator.fadeScaleRange(this, 1f, 0f, 1.0f, 1.1f)
                .withDuration(250L)
                .withStartDelay(250L)
                .onEnd(this::moveToStart)
                .build();

        // The set reveals for 250 ms, moves for 1250 ms after a further 250 ms delay, and fades
        // out for 250 ms after another 250 ms. The whole set starts after 1000 ms, with 3000 ms
        // passed to repeatEvery.
        AnimatorSet animationSet = (AnimatorSet) ViewAnimator.chainWithDelay(new AnimatorSet(), 3000L);
        animationSet.play(revealing);
        animationSet.play(moving).after(revealing);
        animationSet.play(fadeOut).after(moving);
        animationSet.setStartDelay(1000L);
        animationSet.start();
        animator = animationSet;
    }

    public void attach() {
        if (attached) {
            return;
        }
        getWindowManager().addView(this, params);
        attached = true;
    }

    public void detach() {
        if (!attached) {
            return;
        }
        cancelAnimator();
        animator = null;
        getWindowManager().removeView(this);
        attached = false;
    }

    public void show(Point start, Point end) {
        startPoint = start;
        endPoint = end;
        // Alpha is reset so the icon stays hidden until the reveal phase starts.
        setAlpha(0f);
        cancelAnimator();
        setPosition(start.x, start.y);
        setRotationY(isMovingLeft() ? 180f : 0f);
        startAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sends the params again once attached, because setPosition skips window updates while
        // detached.
        getWindowManager().updateViewLayout(this, params);
    }
}
