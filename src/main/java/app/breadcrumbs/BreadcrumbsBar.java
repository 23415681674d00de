/*
 * Shows a trail of crumbs as a row inside a horizontal scroll view: each crumb except the last is
 * a clickable button followed by a separator icon, and the last crumb is a plain text view.
 * setChips grows or shrinks the row by the change in chip count. refreshChips then relabels the
 * views by position, resets the edge margins and scrolls to the end after layout. A click reaches
 * the listener as the id of the chip stored in the button's tag. selectColor animates every
 * button's text color, and new buttons start in the current selected color.
 */
package app.breadcrumbs;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.text.UiTextStyle;
import com.selrovia.writenow.ui.text.UiTextView;
import com.google.common.collect.n_2;

import java.util.ArrayList;
import java.util.List;

import app.ui.util.DimensionUtils;
import app.ui.util.LayoutUtils;
import app.ui.util.ViewAnimator;
import app.graphics.ColorIconUtils;

/** Horizontally scrolling bar of breadcrumb chips separated by icons. */
public class BreadcrumbsBar extends HorizontalScrollView {
    /**
     * Represents a breadcrumb chip.
     */
    public static class Chip {
        /**
         * Id handed to OnChipClickListener when this chip's button is clicked.
         */
        final long chipId;
        final String label;

        private Chip(long chipId, String label) {
            this.chipId = chipId;
            this.label = label;
        }

        public static Chip of(long chipId, String label) {
            return new Chip(chipId, label);
        }
    }

    /**
     * Read once when the class loads; it is the starting selected color and the target of
     * resetSelectedColor.
     */
    private static final int primaryColor = UiColor.PRIMARY.value();
    private LinearLayout container;
    /**
     * Holds the target of the latest color change, so buttons created mid-animation start at the
     * final color.
     */
    private int selectedColor = primaryColor;
    private OnChipClickListener chipClickListener;
    /**
     * Starts as an empty list in init, so the first setChips sees an old size of 0.
     */
    private List<Chip> chips;

    /**
     * One listener shared by every chip button; the clicked view's tag identifies which chip it
     * was.
     */
    private final View.OnClickListener clickListener = this::onChipClicked;

    public BreadcrumbsBar(Context context) {
        super(context);
        init();
    }

    /**
     * Gives the first child a start margin and the last child an end margin.
     */
    private void applyMargins() {
        int childCount = container.getChildCount();

        // Margins are reset on every child because adding at the front and removing near the end
        // shift positions; a single child gets both the start and end margin.
        for (int i = 0; i < childCount; i++) {
            View child = container.getChildAt(i);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();

            params.setMarginStart(i == 0 ? this.dimenToPx(R.dimen.u2) : 0);
            params.setMarginEnd(i == childCount - 1 ? this.dimenToPx(R.dimen.u2) : 0);
            child.setLayoutParams(params);
        }
    }

    private void animateSelectedColor(int newColor) {
        selectedColor = newColor;

        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);

            if (child instanceof Button) {
                Button button = (Button) child;
                // Kept under a keyed tag so it does not clash with the plain tag that holds the
                // Chip.
                Animator animator = (Animator) button.getTag(R.id.tag_animator);

                // Cancelling first stops an older animator from overwriting the new color on later
                // frames.
                if (animator != null && animator.isRunning()) {
                    animator.cancel();
                }

                // Starting from the current text color lets an interrupted animation continue from
                // where it stopped instead of jumping.
                ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                        button.getCurrentTextColor(), newColor);
                colorAnimator.setDuration(250);
                colorAnimator.addUpdateListener(anim -> updateChipTextColor(button, anim));
                colorAnimator.start();

                button.setTag(R.id.tag_animator, colorAnimator);
            }
        }
    }

    private void bindChips() {
        if (chips == null) {
            return;
        }

        for (int i = 0; i < chips.size(); i++) {
            BreadcrumbsBar.Chip chip = chips.get(i);
            // Chips sit at even indices with separators between them; with 3 chips the children
            // are button, separator, button, separator, text, so chip 2 maps to child 4, the text
            // view.
            View viewForChip = container.getChildAt(i * 2);

            if (viewForChip instanceof Button) {
                ((Button) viewForChip).setText(chip.label);
            } else if (viewForChip instanceof UiTextView) {
                ((UiTextView) viewForChip).setText(chip.label);
            }

            // The text view is tagged too but never gets the click listener, so only buttons
            // report clicks.
            viewForChip.setTag(chip);
        }
    }

    private View createSeparator() {
        ImageView iconView = new ImageView(getContext());
        iconView.setImageDrawable(ColorIconUtils.load(this.getResources(), 2131230851));
        return iconView;
    }

    private View createChipButton() {
        // Inflated without a parent, so its layout params come from createButtonParams when
        // addChip inserts it.
        Button button = (Button) LayoutInflater.from(this.getContext())
                .inflate(R.layout.breadcrumbs_bar_chip_button, null);
        // New buttons take the current selected color instead of animating to it.
        button.setTextColor(selectedColor);
        button.setOnClickListener(clickListener);
        return button;
    }

    private ViewGroup.LayoutParams createButtonParams() {
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) this.createWrapParams();
        linearParams.height = this.dimenToPx(R.dimen.chip_button_height);
        // Only the vertical margins are set here; applyMargins sets the start and end margins
        // later.
        linearParams.setMargins(0, this.dimenToPx(R.dimen.u1), 0,
                this.dimenToPx(R.dimen.u1));
        return linearParams;
    }

    private View createTextView() {
        UiTextView text = new UiTextView(this.getContext());
        text.setStyle(UiTextStyle.BODY_2_SECONDARY_INVERSE);
        return text;
    }

    private ViewGroup.LayoutParams createWrapParams() {
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    private int dimenToPx(int dimenRes) {
        return DimensionUtils.getDimenPixelSize(this.getContext(), dimenRes);
    }

    private void init() {
        // The layout is attached to this view, so the container can be found right after
        // inflating.
        LayoutInflater.from(getContext()).inflate(R.layout.breadcrumbs_bar, this, true);
        this.setHorizontalScrollBarEnabled(false);
        this.setHorizontalFadingEdgeEnabled(false);
        this.setOverScrollMode(OVER_SCROLL_NEVER);
        this.container = (LinearLayout) this.findViewById(R.id.breadcrumbs_bar_container);
        this.chips = new ArrayList<>();
    }

    private static void updateChipTextColor(Button button, ValueAnimator animation) {
        int animatedValue = (Integer) animation.getAnimatedValue();
        button.setTextColor(animatedValue);
    }

    private void onChipClicked(View chipView) {
        // Views without a Chip tag are ignored.
        if (chipView.getTag() != null) {
            BreadcrumbsBar.Chip clickedChip = (BreadcrumbsBar.Chip) chipView.getTag();

            if (chipClickListener != null) {
                chipClickListener.onChipClick(clickedChip.chipId);
            }
        }
    }

    private void scrollToEnd() {
        this.fullScroll(FOCUS_RIGHT);
    }

    private void setChipsEnabled(boolean enabled) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);

            if (child instanceof Button) {
                child.setEnabled(enabled);
                ViewAnimator.fadeTo(child, enabled ? 1f : 0.5f)
                        .withDuration(200)
                        .start();
            }
        }
    }

    /**
     * With 3 children (button, separator, text), removing at count-2 twice drops the separator and
     * then the button, leaving the text view as the last crumb; with 1 child the text view itself
     * is removed.
     */
    private void removeLastChip() {
        if (container.getChildCount() == 1) {
            container.removeViewAt(container.getChildCount() - 1);
        } else if (container.getChildCount() > 2) {
            container.removeViewAt(container.getChildCount() - 2);
            container.removeViewAt(container.getChildCount() - 2);
        }
    }

    private void addChip() {
        // The first view added is the text view for the last crumb; every later pair goes in at
        // index 0, so the text view stays at the end.
        if (container.getChildCount() == 0) {
            container.addView(this.createTextView(), this.createWrapParams());
        } else {
            container.addView(this.createSeparator(), 0, this.createWrapParams());
            container.addView(this.createChipButton(), 0, this.createButtonParams());
        }
    }

    private void refreshChips() {
        // Labels are bound before margins and scrolling so that all three work on the final set of
        // children.
        this.bindChips();
        this.applyMargins();
        this.scheduleScrollToEnd();
    }

    private void scheduleScrollToEnd() {
        // Deferred until after layout, because scrolling to the end needs the new widths of the
        // row.
        LayoutUtils.runAfterLayout(container, this::scrollToEnd);
    }

    /** Disables the chips. */
    public void disableChips() {
        this.setChipsEnabled(false);
    }

    /** Enables the chips. */
    public void enableChips() {
        this.setChipsEnabled(true);
    }

    /**
     * Animates the chip buttons' text to the given color.
     */
    public void selectColor(int color) {
        this.animateSelectedColor(color);
    }

    /**
     * Sets the chips to the given chips.
     *
     * @param chips  the chips to set.
     */
    public void setChips(List<BreadcrumbsBar.Chip> chips) {
        // Captured before this.chips is replaced, because the difference in size drives how many
        // views are added or removed.
        int oldChipCount = this.chips.size();

        if (chips == null) {
            this.chips = n_2.M();
        } else {
            this.chips = chips;
        }

        // Existing views are reused and only the difference is added or removed; going from 2 to 5
        // chips calls addChip three times, and bindChips then relabels every view.
        int changeCount = Math.abs(oldChipCount - this.chips.size());

        for (int i = 0; i < changeCount; i++) {
            if (oldChipCount < this.chips.size()) {
                this.addChip();
            } else {
                this.removeLastChip();
            }
        }

        // Runs even when the count is unchanged, so new labels and tags are still applied.
        this.refreshChips();
    }

    public void setOnChipClickListener(OnChipClickListener listener) {
        this.chipClickListener = listener;
    }

    public void resetSelectedColor() {
        // Animates the buttons back to the primary color from whatever color they show now.
        this.animateSelectedColor(primaryColor);
    }

    public interface OnChipClickListener {
        /**
         * Called when a chip is clicked.
         *
         * @param chipId  the chip id.
         */
        void onChipClick(long chipId);
    }
}
