/*
 * Turns a drag on a view into offsets and a progress value for a DragListener. Progress is the
 * straight-line drag distance divided by dismissDistance. On release, progress of 1 or more
 * dismisses, progress between 0 and 1 animates back to the origin, and exactly 0 counts as a
 * click. Positions are raw screen coordinates measured from the ACTION_DOWN point, and any new
 * touch event cancels a running reset.
 */
package com.selrovia.writenow.composer.module.image.viewer;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.google.common.base.Preconditions;

class DragDismissHandler {
    /**
     * The drag distance, in raw pixels, at which progress reaches 1.
     */
    private final int dismissDistance;
    private final DragListener listener;
    private float originX;
    private float originY;
    private Animator resetAnimator;

    private DragDismissHandler(int dismissDistance, DragListener listener) {
        this.dismissDistance = dismissDistance;
        this.listener = Preconditions.checkNotNull(listener);
    }

    private void resetGesture() {
        originX = 0;
        originY = 0;
    }

    private void cancelAnimation() {
        if (resetAnimator != null) {
            resetAnimator.cancel();
            resetAnimator = null;
        }
    }

    private void animateReset(MotionEvent e) {
        cancelAnimation();
        float deltaX = deltaX(e);
        float deltaY = deltaY(e);
        // Runs from 1 to 0 as a multiplier on the release offset, so the reported offset shrinks
        // back to the origin.
        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.addUpdateListener(animation -> applyReset(deltaX, deltaY, animation));
        animator.setDuration(400);
        animator.setInterpolator(new DecelerateInterpolator(1.7f));
        animator.start();
        resetAnimator = animator;
    }

    private float distanceScale(MotionEvent e) {
        // For example, a drag of dx 180 and dy 240 gives 300; with dismissDistance 300 that is
        // progress 1.0, which dismisses.
        float currentDistance = (float) Math.hypot(deltaX(e), deltaY(e));
        return currentDistance / dismissDistance;
    }

    private float deltaX(MotionEvent e) {
        return e.getRawX() - originX;
    }

    private float deltaY(MotionEvent e) {
        return e.getRawY() - originY;
    }

    private void applyReset(float deltaX, float deltaY, ValueAnimator animation) {
        float scale = (float) animation.getAnimatedValue();
        deltaX *= scale;
        deltaY *= scale;
        // Progress is recomputed from the shrunken offset, so the listener's background fades back
        // in step with the position.
        float distScale = (float) Math.hypot(deltaX, deltaY) / dismissDistance;
        listener.onDrag(deltaX, deltaY, distScale);
    }

    private boolean onTouch(View v, MotionEvent e) {
        // Any new event stops a reset in progress, so the new gesture takes over.
        cancelAnimation();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                originX = e.getRawX();
                originY = e.getRawY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // A finger lifting while another stays down does not end the gesture.
                return true;
            case MotionEvent.ACTION_UP:
                float delta = distanceScale(e);
                // Exactly 0 only when the release point is the same as the down point; any
                // movement at all avoids the click.
                if (delta == 0) {
                    v.performClick();
                } else if (delta < 1f) {
                    animateReset(e);
                } else {
                    listener.onDismiss();
                }
                resetGesture();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture always animates back and never dismisses.
                animateReset(e);
                resetGesture();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Every case returns true, so the view keeps getting the rest of the gesture.
                listener.onDrag(deltaX(e), deltaY(e), distanceScale(e));
                // fallthrough
            default:
                return true;
        }
    }

    public View.OnTouchListener getTouchListener() {
        // Each call returns a new listener, but all of them share this handler's origin and reset
        // animator.
        return this::onTouch;
    }

    public static DragDismissHandler create(int dismissDistance, DragListener listener) {
        return new DragDismissHandler(dismissDistance, listener);
    }

    public interface DragListener {
        void onDrag(float x, float y, float progress);
        void onDismiss();
    }
}
