/*
 * Plays the image viewer's transitions. It scales and moves the PhotoView between a source rect
 * and the full frame, resets zoom, and fades the background wash with a progress value from 0 to
 * 1. Only one animator runs at a time: each animate method cancels the running one and disables
 * the PhotoView, and animatorEndListener re-enables it and clears runningAnimator. progress holds
 * the last background alpha, so refreshBackground can reapply it after a color change and progress
 * animators start from it.
 */
package com.selrovia.writenow.composer.module.image.viewer;

import app.ui.util.ViewAnimator;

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

import com.selrovia.writenow.ui.photo.PhotoView;
import com.google.common.base.Preconditions;

import androidx.core.graphics.ColorUtils;

import theme.ThemeState;

class ViewerAnimator {
    private final PhotoView photoView;
    private final View background;
    private final ThemeState colorSource;

    private Animator runningAnimator;
    private float progress;

    public ViewerAnimator(View background, PhotoView photoView, ThemeState colorSource) {
        this.background = background;
        this.photoView = photoView;
        this.colorSource = colorSource;
    }

    private Animator createProgressAnimator(float targetProgress) {
        // Starts from the current progress, not a fixed value, so an interrupted fade continues
        // without a jump. For example, after a drag left progress at 0.6, animating out runs from
        // 0.6 to 0.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, targetProgress);
        animator.addUpdateListener(this::onProgressChanged);
        return animator;
    }

    private static float lerp(float source, float destination, float fraction) {
        return source + (destination - source) * fraction;
    }

    private Animator createZoomAnimator() {
        // Captures the scroll position and zoom when the animator is created, then moves them
        // toward scroll (0.5, 0.5) and zoom 1.
        PointF start = photoView.getScrollPosition();
        float initialZoom = photoView.getCurrentZoom();

        PointF focus = new PointF(0.5f, 0.5f);

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(animation -> applyZoomFrame(start, focus, initialZoom, animation));

        return animator;
    }

    private void onProgressChanged(ValueAnimator animation) {
        setBackgroundAlpha((float) animation.getAnimatedValue());
    }

    private void applyZoomFrame(PointF start, PointF target, float startZoom, ValueAnimator animation) {
        float progress = (float) animation.getAnimatedValue();
        float translationX = lerp(start.x, target.x, progress);
        float translationY = lerp(start.y, target.y, progress);
        // Interpolates linearly. For example, a start zoom of 3 at progress 0.5 gives zoom 2.
        float zoom = lerp(startZoom, 1f, progress);

        photoView.setZoom(zoom, translationX, translationY, ImageView.ScaleType.FIT_CENTER);
    }

    private TransitionRects computeTransitionRects(Rect targetRect) {
        // TransitionRects changes targetRect in place.
        return new TransitionRects(targetRect, background);
    }

    private final AnimatorListenerAdapter animatorEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationCancel(Animator animation) {
            onAnimationFinished();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            onAnimationFinished();
        }

        private void onAnimationFinished() {
            photoView.setEnabled(true);
            runningAnimator = null;
        }
    };

    public void animateFromRect(Rect startRect) {
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        photoView.setEnabled(false);
        TransitionRects rects = computeTransitionRects(startRect);

        AnimatorSet animatorSet = new AnimatorSet();
        // Scales from the source scale to 1 and moves from the widened source rect's top-left to
        // the frame origin, while the background fades in from its current progress to 1.
        animatorSet.play(
                ViewAnimator.scaleFrom(photoView, rects.scale, 1f)
                        .build())
                .with(ViewAnimator.translateX(photoView, rects.sourceRect.left, rects.targetRect.left)
                        .build())
                .with(ViewAnimator.translateY(photoView, rects.sourceRect.top, rects.targetRect.top)
                        .build())
                .with(createProgressAnimator(1f));

        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.7f));
        animatorSet.addListener(animatorEndListener);
        animatorSet.start();
        runningAnimator = animatorSet;
    }

    public void animateToRect(Rect targetRect, Animator.AnimatorListener listener) {
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        photoView.setEnabled(false);
        TransitionRects rects = computeTransitionRects(targetRect);

        AnimatorSet animatorSet = new AnimatorSet();

        // Starts from the current scale and position, which may be offset by a drag, and also
        // resets zoom, so the image shrinks back into the source rect.
        animatorSet.play(
                        ViewAnimator.scaleFrom(photoView, photoView.getScaleX(), rects.scale)
                                .build())
                .with(ViewAnimator.translateX(photoView, photoView.getX(), rects.sourceRect.left)
                        .build())
                .with(ViewAnimator.translateY(photoView, photoView.getY(), rects.sourceRect.top)
                        .build())
                .with(createProgressAnimator(0f))
                .with(createZoomAnimator());

        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new DecelerateInterpolator(1.7f));
        animatorSet.addListener(animatorEndListener);
        // The caller's listener is added after animatorEndListener, so the PhotoView is re-enabled
        // before the caller reacts.
        animatorSet.addListener(listener);
        animatorSet.start();
        runningAnimator = animatorSet;
    }

    public void animateZoomReset(Animator.AnimatorListener listener) {
        if (runningAnimator != null) {
            runningAnimator.cancel();
        }
        photoView.setEnabled(false);
        // Resets only zoom and scroll; position, scale and background stay as they are.
        runningAnimator = createZoomAnimator();
        runningAnimator.setDuration(400);
        runningAnimator.setInterpolator(new DecelerateInterpolator(1.7f));
        runningAnimator.addListener(animatorEndListener);
        runningAnimator.addListener(listener);
        runningAnimator.start();
    }

    public void refreshBackground() {
        setBackgroundAlpha(progress);
    }

    public void setBackgroundAlpha(float progress) {
        this.progress = progress;
        // Clamped to 0..255. For example, 1.3 gives 331, which is capped at 255, and -0.2 gives 0.
        int alpha = Math.max((int)(progress * 255), 0);
        alpha = Math.min(alpha, 255);
        background.setBackgroundColor(ColorUtils.setAlphaComponent(colorSource.getColorScheme().getWashColor().value(), alpha));
    }

    /**
     * Converts a screen-space rect into the background view's coordinates, widens it to the view's
     * aspect ratio, and finds the matching scale factor.
     */
    static class TransitionRects {
        final Rect targetRect;
        final Rect sourceRect;
        final float scale;

        TransitionRects(Rect sourceRect, View targetView) {
            this.sourceRect = Preconditions.checkNotNull(sourceRect);

            int[] targetLocation = new int[2];
            targetView.getLocationOnScreen(targetLocation);
            Point targetOffset = new Point(targetLocation[0], targetLocation[1]);

            targetRect = new Rect(0, 0, targetView.getWidth(), targetView.getHeight());
            // Changes the passed Rect in place, turning screen coordinates into coordinates
            // relative to the frame.
            sourceRect.offset(-targetOffset.x, -targetOffset.y);

            float startRatio = (float) sourceRect.width() / sourceRect.height();
            float targetRatio = (float) targetRect.width() / targetRect.height();

            // For a 1000x2000 frame (ratio 0.5) and a 200x200 source (ratio 1), the else branch
            // runs: scale is 0.2, h is 400, and hInset is 100. The source becomes 200x400.
            if (targetRatio > startRatio) {
                // scale vertical
                scale = (float) sourceRect.height() / targetRect.height();
                float w = scale * targetRect.width();
                float vInset = (w - sourceRect.width()) / 2;
                // Rect fields are ints, so the float inset is truncated by the compound
                // assignment.
                sourceRect.left -= vInset;
                sourceRect.right += vInset;
            } else { // scale horizontal
                scale = (float) sourceRect.width() / targetRect.width();
                float h = scale * targetRect.height();
                float hInset = (h - sourceRect.height()) / 2;
                sourceRect.top -= hInset;
                sourceRect.bottom += hInset;
            }
        }
    }
}
