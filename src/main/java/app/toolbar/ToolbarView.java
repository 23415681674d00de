/*
 * Shows the items of an OptionSheet as a horizontal row of equally wide views inside a popover.
 * Each view comes from a ToolbarViewPool and is mapped by item title, so single items can later be
 * rebound or enabled. attach() rebuilds the row only when a different OptionSheet instance
 * arrives, and clicks on enabled items are forwarded to that sheet's select listener. The enter
 * and exit animations stagger a fade-and-scale across the children and block clicks and focus
 * until they finish.
 */
package app.toolbar;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import app.action.ActionSource;
import app.ui.option.OptionItem;
import app.ui.option.OptionSheet;
import app.ui.popover.PopoverView;
import app.ui.util.ViewAnimator;
import com.selrovia.writenow.R;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.Map;

public class ToolbarView extends LinearLayout implements PopoverView {

    /**
     * Keyed by item title; if two items share a title, only the view added last is kept.
     */
    private final Map<String,View> viewsById = new ArrayMap<>();
    private OptionSheet content;
    private ToolbarViewPool viewPool;

    public ToolbarView(Context context) {
        super(context);
        init();
    }

    /**
     * Child i starts after i × 50 ms and each runs 200 ms, so with four children the last one
     * starts at 150 ms and the set ends at 350 ms.
     */
    private Animator createAnimator(final boolean enter) {
        final int count = getChildCount();
        final int delay = 50;
        ImmutableList.Builder<Animator> animations = ImmutableList.builder();
        for (int i = 0; i < count; i++) {
            animations.add(createItemAnimator(getChildAt(i), enter, (long) i * delay));
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animations.build());
        set.addListener(new Animator.AnimatorListener() {
            // Each child's clickable and focusable flags are stored in view tags before being
            // switched off, so taps during the animation are ignored and the earlier state can be
            // restored.
            @Override public void onAnimationStart(Animator animation) {
                for (int i = 0; i < count; i++) {
                    View child = getChildAt(i);
                    child.setTag(R.id.tag_was_clickable, child.isClickable());
                    child.setTag(R.id.tag_was_focusable, child.isFocusable());
                    child.setClickable(false);
                    child.setFocusable(false);
                }
            }

            @Override public void onAnimationEnd(Animator animation) {
                // Reads the child count again; a child without stored tags keeps its current
                // flags.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    Object wasClickable = child.getTag(R.id.tag_was_clickable);
                    Object wasFocusable = child.getTag(R.id.tag_was_focusable);
                    if (wasClickable instanceof Boolean) {
                        child.setClickable((Boolean) wasClickable);
                    }
                    if (wasFocusable instanceof Boolean) {
                        child.setFocusable((Boolean) wasFocusable);
                    }
                    child.setTag(R.id.tag_was_clickable, null);
                    child.setTag(R.id.tag_was_focusable, null);
                }
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        return set;
    }

    private static Animator createItemAnimator(View view, boolean enter, long startDelay) {
        final float start = enter ? 0 : 1;
        final float end = enter ? 1 : 0;
        // Any running animation on the view is ended first, so the new one starts from a settled
        // state.
        ViewAnimator.endAnimation(view);
        return ViewAnimator.fadeAndScale(view, start, end)
                .withDuration(200)
                .withInterpolator(new DecelerateInterpolator(1.3f))
                .withStartDelay(startDelay)
                .showOnStart()
                .tagWhileRunning()
                .build();
    }

    private static ViewGroup.LayoutParams createItemParams() {
        // All items get an equal width.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        return params;
    }

    private void init() {
        setGravity(Gravity.CENTER_VERTICAL);
        viewPool = new ToolbarViewPool(getContext());
    }

    /**
     * Does nothing when no sheet is attached or the sheet has no select listener.
     */
    private void onItemClicked(OptionItem item, View v) {
        if (content != null && content.getSelectListener() != null) {
            content.getSelectListener().onOptionSelected(item);
        }
    }

    private void bindClick(final View v, final OptionItem item) {
        // Disabled items get no listener here; the pool's binders clear the listener on every
        // bind, so a disabled item ends up with none.
        if (item.isEnabled()) {
            v.setOnClickListener(clicked -> onItemClicked(item, clicked));
        }
    }

    private static void setItemEnabled(final View view, boolean enabled) {
        final float targetAlpha = enabled ? 1 : 0.3f;
        // A view with no window token is not attached yet, so its alpha is set directly instead of
        // animated over 250 ms.
        if (view.getWindowToken() == null) {
            view.setAlpha(targetAlpha);
        } else {
            view.animate().alpha(targetAlpha).setDuration(250);
        }
        view.setClickable(enabled);
        view.setFocusable(enabled);
    }

    private void setItems(OptionSheet opts) {
        // Views must be detached before the pool hands them out again, because addView rejects a
        // child that still has a parent.
        removeAllViews();
        viewsById.clear();
        viewPool.recycleAll();

        Iterator<OptionItem> iter = opts.getItems().iterator();
        while (iter.hasNext()) {
            OptionItem opt = iter.next();
            View child = viewPool.getView(opt);
            bindClick(child, opt);
            viewsById.put(opt.getTitle(), child);
            addView(child, createItemParams());
        }
    }

    @Override
    public void attach(ActionSource actions) {
        final boolean attachable = actions instanceof OptionSheet;
        // Compared by reference, so attaching the same sheet again keeps the current views even if
        // its items changed.
        final boolean contentChanged = content != actions;
        if (attachable && contentChanged) {
            content = (OptionSheet) actions;
            setItems(content);
        }
    }

    /**
     * The title must match the one the view was registered under in setItems; unknown titles are
     * ignored. Rebinding clears the listener, so bindClick restores it for enabled items.
     */
    public void updateItem(String title, OptionItem item) {
        View v = findItemView(title);
        if (v != null) {
            viewPool.bindView(v, item);
            bindClick(v, item);
        }
    }

    public View findItemView(String title) {
        return viewsById.get(title);
    }

    @Override
    public Animator getEnterAnimation() {
        return createAnimator(true);
    }

    @Override
    public Animator getExitAnimation() {
        return createAnimator(false);
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Also needs the attached sheet to hold an item with this id; the view is brought back to full
     * alpha before the item is rebound.
     */
    @SuppressWarnings("unused")
    public void enableItem(String id) {
        if (content == null) return;
        View v = findItemView(id);
        OptionItem item = content.getItem(id);
        if (v != null && item != null) {
            setItemEnabled(v, true);
            viewPool.bindView(v, item);
            bindClick(v, item);
        }
    }

    /**
     * Changes only the flags, not the click listeners, and a running enter or exit animation
     * overwrites them when it ends.
     */
    @Override
    public void setContentClickable(boolean clickable) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            v.setClickable(clickable);
            v.setFocusable(clickable);
        }
    }
}
