/*
 * Shows a touch graphic in its own overlay window that neither takes focus nor receives touches,
 * and animates it from a start point to an end point to hint at a gesture. setEndpoints stores
 * both points, places the window at the start, flips the graphic when the motion runs right to
 * left and restarts the animation. show and hide add and remove the window. Every position change
 * goes through moveTo, which writes the shared params and pushes them to the window manager only
 * while attached, so endpoints can be set before show.
 */
package app.overlay;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.r_2;

import app.ui.util.DimensionUtils;
import app.ui.util.ViewAnimator;

import com.selrovia.writenow.R;

import app.overlay2.ForegroundTypeCompat;

public class TouchHintView extends r_2 {

    /**
     * Because gravity is TOP|START, params.x and params.y are offsets from the top-left corner.
     */
    private WindowManager.LayoutParams params;
    private boolean attached;
    private Point start;
    private Point end;
    private Animator animator;
    private int padding;

    public TouchHintView(Context context) {
        super(context);
        initView();
    }

    private void cancelAnimator() {
        if (animator != null) {
            animator.removeAllListeners();
            animator.end();
        }
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private void initView() {
        int size = DimensionUtils.dpToPx(125);
        // One tenth of the window size on every side, so a 250 px window gets 25 px; moveTo
        // subtracts it so the graphic, not the window corner, lands on the target.
        padding = (int) (size * 0.1f);

        params = new WindowManager.LayoutParams(size,
                                                size,
                                                ForegroundTypeCompat.resolveWindowType(WindowManager.LayoutParams.TYPE_PHONE),
                                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;

        setAlpha(0f);
        setPadding(padding, padding, padding, padding);
        setImageResource(R.drawable.graphic_touch);
    }

    // True when the hint moves from right to left, so the graphic is flipped.
    private boolean isMirrored() {
        return start != null && end != null && start.x > end.x;
    }

    /**
     * Interpolates linearly by the fraction that the decelerating interpolator has already shaped;
     * with start (100, 200), end (300, 200) and fraction 0.5 the target is (200, 200).
     */
    private void updatePosition(ValueAnimator animation) {
        moveTo((int) (start.x + (end.x - start.x) * animation.getAnimatedFraction()),
               (int) (start.y + (end.y - start.y) * animation.getAnimatedFraction()));
    }

    private void moveToStart() {
        if (start != null) {
            moveTo(start.x, start.y);
        }
    }

    // Places the window so that the touch point of the graphic lands on (x, y).
    private void moveTo(int x, int y) {
        // The flipped graphic's touch point sits near the right edge, so the offset becomes width
        // minus padding: with width 250 and padding 25, a target x of 400 gives params.x 175, not
        // 375.
        x = x - (isMirrored() ? params.width - padding : padding);
        y = y - padding;
        params.x = x;
        params.y = y;

        if (isAttachedToWindow()) {
            getWindowManager().updateViewLayout(this, params);
        }
    }

    private void startAnimation() {
        if (start == null || end == null) {
            return;
        }

        if (animator != null) {
            cancelAnimator();
        }

        Animator animatorIn = ViewAnimator
                .fadeScaleRange(this, 0f, 1f, 1.1f, 1f)
                .withDuration(250)
                .build();

        ValueAnimator animatorMotion = ValueAnimator.ofFloat(0f, 1f);
        animatorMotion.setDuration(1250).setStartDelay(250);
        animatorMotion.setInterpolator(new DecelerateInterpolator(1.7f));
        animatorMotion.addUpdateListener(this::updatePosition);

        Animator animatorOut = ViewAnimator
                .fadeScaleRange(this, 1f, 0f, 1f, 1.1f)
                .withDuration(250)
                .withStartDelay(250)
                .onEnd(this::moveToStart)
                .build();

        final long delay = 3000;
        AnimatorSet set = ViewAnimator.chainWithDelay(new AnimatorSet(), delay);
        // After the set's 1000 ms start delay the graphic fades in for 250 ms. It moves for 1250
        // ms starting 250 ms later, then fades out 250 ms after the move ends, so one pass
        // finishes 3250 ms after start().
        set.play(animatorIn);
        set.play(animatorMotion).after(animatorIn);
        set.play(animatorOut).after(animatorMotion);
        set.setStartDelay(1000);
        set.start();
        animator = set;
    }

    public void show() {
        if (attached) {
            return;
        }

        // The attached flag keeps addView and removeView paired, so repeated show or hide calls do
        // nothing.
        getWindowManager().addView(this, params);
        attached = true;
    }

    public void hide() {
        if (!attached) {
            return;
        }

        cancelAnimator();
        animator = null;
        getWindowManager().removeView(this);
        attached = false;
    }

    public void setEndpoints(Point start, Point end) {
        this.start = start;
        this.end = end;
        setAlpha(0f);
        cancelAnimator();
        // The fields are set before moveTo because its offset depends on isMirrored; start must
        // not be null here.
        moveTo(start.x, start.y);
        setRotationY(isMirrored() ? 180f : 0f);
        startAnimation();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getWindowManager().updateViewLayout(this, params);
    }
}
