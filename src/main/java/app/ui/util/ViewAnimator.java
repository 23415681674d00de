/*
 * Fluent wrapper around one Animator that animates view properties by name: x, y, alpha, scaleX
 * and scaleY. The static factories create the animator, the setters configure it, and build()
 * attaches one listener. That listener reads the flags and callbacks when each event fires, so
 * flags set after build still take effect. Optionally the animator is stored in the view's
 * tag_animator slot. This lets the static cancelAnimation and endAnimation stop it from anywhere,
 * without a reference to this ViewAnimator.
 */
package app.ui.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.Interpolator;

import androidx.annotation.Nullable;

import com.selrovia.writenow.R;
import com.google.common.base.Preconditions;

public class ViewAnimator {
    /**
     * The view whose visibility, layer type and tag are managed. When it is null, each of those
     * steps is skipped.
     */
    @Nullable
    private View view;

    private final Animator animator;

    @Nullable
    private AnimationCallback startCallback;

    @Nullable
    private AnimationCallback repeatCallback;

    @Nullable
    private AnimationCallback endCallback;

    @Nullable
    private AnimationCallback cancelCallback;

    /**
     * Both flags are applied from the listener added in build(). showOnStart makes the view
     * VISIBLE when the animation starts. hideOnEnd makes it GONE on the end event.
     */
    private boolean hideOnEnd = false;
    private boolean showOnStart = false;

    private boolean tagWhileRunning = false;

    private boolean withLayer = false;

    private ViewAnimator(@Nullable View view, Animator animator) {
        this.view = view;
        this.animator = animator;
    }

    public static ViewAnimator translateX(@Nullable View view, float fromX, float toX) {
        return new ViewAnimator(view, ObjectAnimator.ofFloat(view, "x", fromX, toX));
    }

    public static ViewAnimator translateY(@Nullable View view, float fromY, float toY) {
        return new ViewAnimator(view, ObjectAnimator.ofFloat(view, "y", fromY, toY));
    }

    public static ViewAnimator fadeTo(@Nullable View view, float fadeTo) {
        // Reads the current alpha, so the view must be non-null here.
        return fade(view, view.getAlpha(), fadeTo);
    }

    public static ViewAnimator fade(@Nullable View view, float fadeFrom, float fadeTo) {
        return new ViewAnimator(view, ObjectAnimator.ofFloat(view, "alpha", fadeFrom, fadeTo));
    }

    /**
     * Each time target ends, this listener sets the start delay and starts it again. Android also
     * sends the end event after cancel() and end(), so the loop continues until this listener is
     * removed. The first run uses whatever start delay target already had.
     */
    public static Animator chainWithDelay(final Animator target, final long delay) {
        target.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                target.setStartDelay(delay);
                animation.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        return target;
    }

    /**
     * Uses one range for both alpha and scale. For example, fadeAndScale(v, 0, 1) fades the view
     * in while it grows from zero to full size.
     */
    public static ViewAnimator fadeAndScale(@Nullable View view, float fadeAndScaleFrom,
                                            float fadeAndScaleTo) {
        return fadeScaleRange(view, fadeAndScaleFrom, fadeAndScaleTo, fadeAndScaleFrom,
                fadeAndScaleTo);
    }

    public static ViewAnimator fadeScaleRange(@Nullable View view, float fadeFrom, float fadeTo,
                                              float scaleFrom, float scaleTo) {
        ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(view, "alpha", fadeFrom, fadeTo);
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", scaleFrom, scaleTo);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", scaleFrom, scaleTo);

        AnimatorSet animatorSet = new AnimatorSet();
        // The three children start together. withDuration and withInterpolator act on the set,
        // which passes those values on to every child.
        animatorSet.play(fadeAnimator).with(scaleXAnimator).with(scaleYAnimator);

        return new ViewAnimator(view, animatorSet);
    }

    @Nullable
    private static Animator getRunningAnimator(@Nullable View view) {
        // Returns null when the tag is absent or holds something other than an Animator. The view
        // must be non-null, because checkNotNull throws otherwise.
        Object tagValue = Preconditions.checkNotNull(view).getTag(R.id.tag_animator);
        return tagValue instanceof Animator ? (Animator) tagValue : null;
    }

    public static void cancelAnimation(@Nullable View view) {
        Animator runningAnimator = getRunningAnimator(view);
        if (runningAnimator != null) {
            // Listeners are removed before cancelling, so none of build's steps run: no callbacks,
            // no hideOnEnd and no layer reset. The tag is cleared here instead.
            runningAnimator.removeAllListeners();
            runningAnimator.cancel();
            view.setTag(R.id.tag_animator, null);
        }
    }

    public static void endAnimation(@Nullable View view) {
        Animator runningAnimator = getRunningAnimator(view);
        if (runningAnimator != null) {
            // Same as cancelAnimation, except that end() first moves the properties to their final
            // values.
            runningAnimator.removeAllListeners();
            runningAnimator.end();
            view.setTag(R.id.tag_animator, null);
        }
    }

    public static ViewAnimator scaleFrom(@Nullable View view, float scaleFrom, float scaleTo) {
        // A null view uses alpha 1.
        float alpha = view != null ? view.getAlpha() : 1; // Ensures no fading is done
        return fadeScaleRange(view, alpha, alpha, scaleFrom, scaleTo);
    }

    public ViewAnimator showOnStart() {
        showOnStart = true;
        return this;
    }

    public ViewAnimator tagWhileRunning() {
        tagWhileRunning = true;
        return this;
    }

    /**
     * The tag is set at build time, so cancelAnimation can reach an animator that is still waiting
     * out its start delay; it is set again at start and cleared at end. Calling build twice adds a
     * second listener.
     */
    public Animator build() {
        if (tagWhileRunning && view != null) {
            view.setTag(R.id.tag_animator, animator);
        }
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (tagWhileRunning && view != null) {
                    view.setTag(R.id.tag_animator, animator);
                }
                if (withLayer && view != null) {
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                if (showOnStart) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                }
                if (startCallback != null) {
                    startCallback.invoke();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (withLayer && view != null) {
                    // The hardware layer is held only between the start and end events.
                    view.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                // Clears the tag only if it still points at this animator, so a newer tagged
                // animator on the same view keeps the slot.
                if (tagWhileRunning && view != null
                        && view.getTag(R.id.tag_animator) == animator) {
                    view.setTag(R.id.tag_animator, null);
                }
                // Runs on every end event, including the one Android sends after a cancel. A
                // cancelled animation therefore still hides the view unless its listeners were
                // removed first.
                if (hideOnEnd) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                if (endCallback != null) {
                    endCallback.invoke();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Runs before the end steps above, which follow for the same cancel.
                if (cancelCallback != null) {
                    cancelCallback.invoke();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (repeatCallback != null) {
                    repeatCallback.invoke();
                }
            }
        });
        return animator;
    }

    public ViewAnimator withDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    /**
     * Draws the view into a hardware layer while the animation runs.
     */
    public ViewAnimator withLayer() {
        withLayer = true;
        return this;
    }

    /**
     * Plays the animation once forward and then back to its start values.
     */
    public ViewAnimator reverse() {
        // For a set, each child repeats but the set itself does not. Only ValueAnimator parts are
        // changed. With a 200 ms duration, each part runs 400 ms in total.
        Iterable<Animator> parts = animator instanceof AnimatorSet
                ? ((AnimatorSet) animator).getChildAnimations()
                : java.util.Collections.singletonList(animator);
        for (Animator part : parts) {
            if (part instanceof ValueAnimator) {
                ((ValueAnimator) part).setRepeatCount(1);
                ((ValueAnimator) part).setRepeatMode(ValueAnimator.REVERSE);
            }
        }
        return this;
    }

    public ViewAnimator hideOnEnd() {
        hideOnEnd = true;
        return this;
    }

    public ViewAnimator withInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
        return this;
    }

    public ViewAnimator onCancel(AnimationCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
        return this;
    }

    public ViewAnimator onEnd(AnimationCallback endCallback) {
        this.endCallback = endCallback;
        return this;
    }

    public ViewAnimator onStart(AnimationCallback startCallback) {
        this.startCallback = startCallback;
        return this;
    }

    public void start() {
        // Builds first, so the tag and listener are in place before the start event fires.
        build();
        animator.start();
    }

    public ViewAnimator withStartDelay(long delay) {
        animator.setStartDelay(delay);
        return this;
    }

    public interface AnimationCallback {
        void invoke();
    }
}
