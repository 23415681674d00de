/*
 * Animates a photo between an on-screen source rectangle and the full area of a backdrop view,
 * while fading the backdrop's wash color in or out. animateIn and animateOut combine scale,
 * translation and background-progress animators, driven by a TransitionBounds built from the
 * caller's rectangle. animateOut and animateToCenter also tween the photo's pan and zoom to the
 * point (0.5, 0.5) at zoom 1. Each call cancels any running animation first, and the photo view
 * stays disabled until the shared end listener re-enables it and clears runningAnimator. The
 * progress field keeps the last background level, so a new fade starts where the previous one
 * stopped.
 */
package com.selrovia.writenow.composer.module.image.viewer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.core.graphics.ColorUtils;

import com.selrovia.writenow.ui.photo.PhotoView;
import com.google.common.base.Preconditions;

import theme.ThemeState;

import app.ui.util.ViewAnimator;

class PhotoTransitionAnimator {
    private final ThemeState colorScheme;
    private final View backdrop;
    private final PhotoView photoView;

    /**
     * The animation in progress, or null once endListener has handled its end or cancel.
     */
    private Animator runningAnimator;
    /**
     * Last level given to setBackgroundProgress, stored unclamped; 0 means a transparent backdrop
     * and 1 a fully opaque wash.
     */
    private float progress;

    public PhotoTransitionAnimator(
            View backdrop, PhotoView photoView, ThemeState colorScheme) {
        this.backdrop = backdrop;
        this.photoView = photoView;
        this.colorScheme = colorScheme;
    }

    private Animator animateBackground(float to) {
        // The start value is read from progress when the animator is built, so a fade that follows
        // a cancelled one continues from the level it reached.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, to);
        animator.addUpdateListener((a) -> {
            this.onBackgroundUpdate((ValueAnimator) a);
        });
        return animator;
    }

    private static float lerp(float a, float b, float t) {
        // For example, lerp(2, 4, 0.25) = 2.5.
        return a + (b - a) * t;
    }

    private Animator createPanZoomAnimator() {
        // Start position and zoom are captured once here, so the tween runs from the view's state
        // at build time, not from any later change.
        PointF from = photoView.getScrollPosition();
        float initialZoom = photoView.getCurrentZoom();
        PointF to = new PointF(0.5f, 0.5f);

        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener((a) -> {
            this.onPanZoomUpdate(from, to,
                initialZoom, (ValueAnimator) a);
        });
        return animator;
    }

    private void onBackgroundUpdate(ValueAnimator animator) {
        setBackgroundProgress((float) animator.getAnimatedValue());
    }

    private void onPanZoomUpdate(
            PointF from, PointF to, float initialZoom, ValueAnimator animator) {
        float t = (float) animator.getAnimatedValue();
        float x = lerp(from.x, to.x, t);
        float y = lerp(from.y, to.y, t);
        // At t = 1 the view ends at zoom 1 centered on (0.5, 0.5).
        float z = lerp(initialZoom, 1, t);

        photoView.setScale(z, x, y, ImageView.ScaleType.FIT_CENTER);
    }

    private TransitionBounds computeBounds(Rect bounds) {
        return new TransitionBounds(bounds, backdrop);
    }

    public void animateIn(Rect bounds) {
        if (runningAnimator != null) {
            // Cancelling fires endListener's onAnimationCancel, which re-enables the view and
            // nulls runningAnimator before the new animator is assigned below.
            runningAnimator.cancel();
        }

        photoView.setEnabled(false);
        TransitionBounds t = computeBounds(bounds);

        AnimatorSet animation = new AnimatorSet();
        // The photo runs from the source rectangle's scale and corner to full size at the backdrop
        // origin, while the backdrop fades in.
        animation.play(
            ViewAnimator.scaleFrom(photoView, t.scale, 1)
                .build()).with(
            ViewAnimator.translateX(photoView, t.startRect.left, t.endRect.left)
                .build()).with(
            ViewAnimator.translateY(photoView, t.startRect.top, t.endRect.top)
                .build()).with(animateBackground(1));

        animation.setDuration(400);
        animation.setInterpolator(new DecelerateInterpolator(1.7f));
        animation.addListener(endListener);
        animation.start();

        runningAnimator = animation;
    }

    public void animateOut(
            Rect bounds, Animator.AnimatorListener l) {
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }

        photoView.setEnabled(false);
        TransitionBounds t = computeBounds(bounds);

        AnimatorSet animation = new AnimatorSet();
        // Starting from the view's current scale and position lets this run from wherever a
        // gesture or an interrupted animation left the photo.
        animation.play(ViewAnimator
            .scaleFrom(photoView, photoView.getScaleX(), t.scale)
            .build()).with(ViewAnimator
            .translateX(photoView, photoView.getX(), t.startRect.left)
            .build()).with(ViewAnimator
            .translateY(photoView, photoView.getY(), t.startRect.top)
            .build()).with(animateBackground(0))
            .with(createPanZoomAnimator());

        animation.setDuration(400);
        animation.setInterpolator(new DecelerateInterpolator(1.7f));
        animation.addListener(endListener);
        // Listeners are called in the order they were added, so the view is re-enabled and
        // runningAnimator cleared before the caller's listener runs.
        animation.addListener(l);
        animation.start();

        runningAnimator = animation;
    }

    public void animateToCenter(Animator.AnimatorListener l) {
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }

        photoView.setEnabled(false);
        runningAnimator = createPanZoomAnimator();
        runningAnimator.setDuration(400);
        runningAnimator.setInterpolator(new DecelerateInterpolator(1.7f));
        runningAnimator.addListener(endListener);
        runningAnimator.addListener(l);
        runningAnimator.start();
    }

    public void restoreBackground() {
        // Reapplies the stored level, reading the wash color from colorScheme again.
        setBackgroundProgress(progress);
    }

    public void setBackgroundProgress(float progress) {
        // For example, 0.5 gives alpha 127, 1.2 gives 306 clamped to 255, and a negative value
        // gives 0.
        int backgroundAlpha = Math.min(Math.max(
            (int) (progress * 255), 0), 255);
        this.progress = progress;

        backdrop.setBackgroundColor(
            ColorUtils.setAlphaComponent(
                colorScheme.getColorScheme().getWashColor().value(),
                backgroundAlpha));
    }

    /**
     * Converts the source rectangle into the parent's coordinates and widens it to the parent's
     * aspect ratio, so the full-size view scaled by scale covers startRect.
     */
    static class TransitionBounds {
        final Rect startRect;
        final Rect endRect;
        final float scale;

        TransitionBounds(Rect start, View parent) {
            // The Rect passed in is offset and widened in place, so the caller's object changes
            // too; a null start throws.
            startRect = Preconditions.checkNotNull(start);

            int[] offset = new int[2];
            parent.getLocationOnScreen(offset);
            Point center = new Point(offset[0], offset[1]);
            endRect = new Rect(0, 0, parent.getWidth(), parent.getHeight());

            // The source rectangle is in screen coordinates, so the parent's screen position is
            // subtracted to make it parent-relative.
            startRect.offset(-center.x, -center.y);

            // A zero height makes these ratios infinite or NaN.
            float startR = (float) startRect.width() / startRect.height();
            float endR = (float) endRect.width() / endRect.height();

            // Example: a 100x100 start in a 1000x500 parent gives endR 2 > startR 1, so scale =
            // 100/500 = 0.2, w = 200 and expand = 50, widening startRect to 200x100.
            if (endR > startR) {
                // End rect is "wider". Match top & bottom bounds,
                // and scale horizontal bounds.
                scale = (float) startRect.height() / endRect.height();
                float w = scale * endRect.width();
                float expand = (w - startRect.width()) / 2;
                // Compound assignment to the int fields truncates the fractional part of expand.
                startRect.left -= expand;
                startRect.right += expand;
            } else {
                // Start rect is "wider". Match left & right bounds,
                // and scale the vertical bounds.
                scale = (float) startRect.width() / endRect.width();
                float h = scale * endRect.height();
                float expand = (h - startRect.height()) / 2;
                startRect.top -= expand;
                startRect.bottom += expand;
            }
        }
    }

    /**
     * One listener instance is attached to every animation this class starts.
     */
    private final Animator.AnimatorListener endListener =
            new AnimatorListenerAdapter() {
        private void resetState() {
            photoView.setEnabled(true);
            runningAnimator = null;
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            resetState();
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            resetState();
        }
    };
}
