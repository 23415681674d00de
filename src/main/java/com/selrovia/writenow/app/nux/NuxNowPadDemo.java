/*
 * Shows a scaled, self-playing demo of the pad. A cursor pops in, slides to the centre while a
 * pulse expands, fades out, and then a ring and check mark appear. Layout and size changes
 * recompute a scale factor that shrinks the view and its child images to fit the available height,
 * and set the cursor's start point and the centre target. startDemo stores a finish callback and
 * plays once with an extra initial delay. Tapping replays the same timeline with no delay, unless
 * a run is still in progress.
 */
package com.selrovia.writenow.app.nux;

import app.ui.util.DimensionUtils;
import app.ui.util.ViewAnimator;
import app.ui.util.LayoutUtils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selrovia.writenow.R;

public class NuxNowPadDemo extends FrameLayout {

    private ImageView backgroundImage;
    private ImageView ringImage;
    private ImageView pulseImage;
    private ImageView cursorImage;
    private ImageView checkImage;

    /**
     * These stay null until the first size change or layout pass, and playDemo does nothing while
     * either is null.
     */
    private Point startPoint;
    private Point centerPoint;
    private Animator currentAnimator;
    /**
     * Set only by startDemo but attached to every run, so a tap-triggered replay invokes the same
     * callback again when its check mark finishes.
     */
    private ViewAnimator.AnimationCallback finishCallback;

    public NuxNowPadDemo(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public void startDemo(ViewAnimator.AnimationCallback finishCallback) {
        this.finishCallback = finishCallback;
        playDemo(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        computePositions();
    }

    private void initViews() {
        inflate(getContext(), R.layout.nux_demo, this);

        setForegroundGravity(Gravity.CENTER);

        backgroundImage = findViewById(R.id.background);
        ringImage = findViewById(R.id.ring);
        pulseImage = findViewById(R.id.pulse);
        cursorImage = findViewById(R.id.cursor);
        checkImage = findViewById(R.id.check_mark);

        setOnClickListener(this::onDemoClicked);
        // Positions are recomputed on layout as well as size change, because applyScale changes
        // layout params and the points depend on the resulting size.
        LayoutUtils.runAfterLayout(this, this::computePositions);
    }

    private void onDemoClicked(View view) {
        playDemo(false);
    }

    /**
     * Example: height 300 px against a nowpad_height of 400 px gives scale 0.75. With a width of
     * 400 px the start point is (400*0.1*0.75, 300*0.2*0.75) = (30, 45). The centre uses the newly
     * set layout-param width, not getWidth(), so it already reflects the new scale.
     */
    private void computePositions() {
        float scale = getScale();
        applyScale(scale);

        startPoint = new Point((int) (getWidth() * 0.1f * scale), (int) (getHeight() * 0.2f * scale));
        centerPoint = new Point((int) (getLayoutParams().width / 2f), (int) (getHeight() / 2f));
    }

    /**
     * The scale never exceeds 1, so the demo shrinks to fit but never grows. A 600 px height
     * against a 400 px nowpad_height still gives 1.0.
     */
    private float getScale() {
        return Math.min(1.0f, getHeight() / (float) DimensionUtils.getDimenPixelSize(getContext(), R.dimen.nowpad_height));
    }

    private void applyScale(float scale) {
        // Only this view's width is set from the scale; its height is left as laid out.
        getLayoutParams().width = (int) (scale * DimensionUtils.getDimenPixelSize(getContext(), R.dimen.nowpad_width));

        scaleView(backgroundImage, scale);
        scaleView(ringImage, scale);
        scaleView(pulseImage, scale);
        scaleView(cursorImage, scale);
        scaleView(checkImage, scale);
    }

    /**
     * The original size is stored in view tags on the first call, so each scale is applied to that
     * original. A 100 px image becomes 75 at scale 0.75, and later 50 at scale 0.5, rather than
     * 37.
     */
    private static void scaleView(View view, float scale) {
        // Remember the original size so repeated scaling stays relative to it.
        if(view.getTag(R.id.originalWidth) == null || view.getTag(R.id.originalHeight) == null) {
            view.setTag(R.id.originalWidth, view.getLayoutParams().width);
            view.setTag(R.id.originalHeight, view.getLayoutParams().height);
        }
        view.getLayoutParams().width = (int) ((int) view.getTag(R.id.originalWidth) * scale);
        view.getLayoutParams().height = (int) ((int) view.getTag(R.id.originalHeight) * scale);
        view.requestLayout();
    }

    /**
     * This is hooked to the start of the cursor-in animation, so each replay clears the previous
     * run's ring, pulse and check mark and moves the cursor back to the start point.
     */
    private void resetViews() {
        ringImage.setAlpha(0.0f);
        ringImage.setVisibility(View.INVISIBLE);

        pulseImage.setAlpha(0.0f);
        pulseImage.setVisibility(View.INVISIBLE);

        if(startPoint != null) {
            cursorImage.setX(startPoint.x);
            cursorImage.setY(startPoint.y);
        }

        checkImage.setAlpha(0.0f);
        checkImage.setVisibility(View.INVISIBLE);
    }

    private void playDemo(boolean initialShown) {
        if(startPoint == null || centerPoint == null) {
            return;
        }
        // A tap while a run is in progress is ignored rather than restarting it.
        if(currentAnimator != null && currentAnimator.isRunning()) {
            return;
        }

        Animator cursorInAnimation = ViewAnimator.fadeScaleRange(cursorImage, 0.0f, 1.0f, 1.1f, 1.0f)
                .withStartDelay(300)
                .withLayer()
                .onStart(this::resetViews)
                .build();

        Animator cursorMoveXAnimation = ViewAnimator.translateX(cursorImage, startPoint.x, centerPoint.x)
                .withDuration(1000)
                .withStartDelay(1500)
                .withInterpolator(new AccelerateDecelerateInterpolator())
                .withLayer()
                .build();

        Animator cursorMoveYAnimation = ViewAnimator.translateY(cursorImage, startPoint.y, centerPoint.y)
                .withDuration(1000)
                .withStartDelay(1500)
                .withInterpolator(new AccelerateDecelerateInterpolator())
                .withLayer()
                .build();

        Animator pulseScaleUpAnimation = ViewAnimator.scaleFrom(pulseImage, 0.0f, 0.8f)
                .withDuration(1000)
                .withInterpolator(new OvershootInterpolator())
                .withLayer()
                .build();

        Animator pulseScaleDownAnimation = ViewAnimator.scaleFrom(pulseImage, 0.8f, 1f)
                .withDuration(700)
                .build();

        Animator pulseAlphaAnimation = ViewAnimator.fade(pulseImage, 1.0f, 0.0f)
                .withDuration(1000)
                .build();

        Animator cursorOutAnimation = ViewAnimator.fadeScaleRange(cursorImage, 1.0f, 0.0f, 1.0f, 1.1f)
                .withDuration(1000)
                .build();

        Animator finalRingAnimation = ViewAnimator.fade(ringImage, 0.0f, 1.0f)
                .withLayer()
                .build();

        Animator finalCheckAnimation = ViewAnimator.scaleFrom(checkImage, 0.0f, 1.0f)
                .withLayer()
                .withStartDelay(500)
                .withInterpolator(new OvershootInterpolator())
                .onEnd(finishCallback)
                .build();

        AnimatorSet set = new AnimatorSet();
        // Timeline: the cursor pops in after a 300 ms delay, plus 1000 ms on the first run only.
        // Next the pulse expands at once while the cursor waits 1500 ms, then moves for 1000 ms.
        // The cursor and pulse fade when the X move ends. Finally the ring fades in and the check
        // scales in after 500 ms, and its end fires finishCallback.
        set.play(cursorInAnimation).after(initialShown ? 1000L : 0L);
        set.play(cursorMoveXAnimation).with(cursorMoveYAnimation).with(pulseScaleUpAnimation).after(cursorInAnimation);
        set.play(pulseScaleDownAnimation).after(pulseScaleUpAnimation);
        set.play(cursorOutAnimation).with(pulseAlphaAnimation).after(cursorMoveXAnimation);
        set.play(finalRingAnimation).with(finalCheckAnimation).after(cursorOutAnimation);
        set.start();

        // The set is stored only after start() is called, which is what lets the isRunning() guard
        // block a second run.
        currentAnimator = set;
    }
}
