/*
 * Builds a horizontally scrolling row in chipContainer: every chip but the last is a clickable
 * Button followed by an icon, and the last chip is a plain text label. setChips adds or removes
 * child views until they match the list. refreshChips then binds text and tags, sets the edge
 * margins and scrolls to the end. A Button click reads the Chip from the view's tag and reports
 * its id, while enabling, disabling and color selection touch only the Buttons.
 */
package app.ui.chips;

import app.ui.util.ViewAnimator;
import app.ui.util.DimensionUtils;
import app.ui.util.LayoutUtils;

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

import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.text.UiTextStyle;
import com.selrovia.writenow.ui.text.UiTextView;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import app.graphics.ColorIconUtils;

public class ChipsScrollView extends HorizontalScrollView {
  private static final int defaultColor = UiColor.PRIMARY.value();
  private OnChipClickListener chipClickListener;
  private LinearLayout chipContainer;
  private final View.OnClickListener chipClickHandler = this::onChipClicked;
  /**
   * Chip i is bound to child i*2. The list passed to setChips is kept by reference, so later edits
   * to it only show after another setChips call.
   */
  private List chips;
  /**
   * Remembered so that Buttons created later by createChipButton start in the currently selected
   * color.
   */
  private int selectedColor = defaultColor;

  public ChipsScrollView(Context context) {
    super(context);
    init();
  }

  public void enableChips() {
    setChipsEnabled(true);
  }

  public void disableChips() {
    setChipsEnabled(false);
  }

  public void selectColor(int color) {
    animateSelection(color);
  }

  public void setChips(List<Chip> chips) {
    int previousCount = this.chips.size();
    if (chips == null) {
      // Null is replaced by ImmutableList.of() rather than stored, so the size() calls here and in later
      // calls have a list to read.
      this.chips = ImmutableList.of();
    } else {
      this.chips = chips;
    }
    // Example: going from 1 chip to 3 gives diff 2 and two addChip calls. Going from 3 to 0 gives
    // three removeLastChip calls, taking 5 children down to 3, then 1, then 0.
    int diff = Math.abs(previousCount - this.chips.size());
    for (int i = 0; i < diff; i++) {
      if (previousCount < this.chips.size()) {
        addChip();
      } else {
        removeLastChip();
      }
    }
    refreshChips();
  }

  public void setOnChipClickListener(OnChipClickListener listener) {
    this.chipClickListener = listener;
  }

  private void updateMargins() {
    int count = chipContainer.getChildCount();
    for (int i = 0; i < count; i++) {
      View child = chipContainer.getChildAt(i);
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams();
      // Only the first child gets a start margin and only the last gets an end margin, so the
      // spacing sits at the row's edges and not between chips. A single child gets both.
      lp.setMarginStart(i == 0 ? toPixels(2131166023) : 0);
      lp.setMarginEnd(i == count - 1 ? toPixels(2131166023) : 0);
      child.setLayoutParams(lp);
    }
  }

  private void animateSelection(int color) {
    selectedColor = color;
    int childCount = chipContainer.getChildCount();
    for (int i = 0; i < childCount; i++) {
      final View child = chipContainer.getChildAt(i);
      if (child instanceof Button) {
        final Button button = (Button) child;
        // The running animator is kept in the view's tag so that a new selection can cancel it and
        // start from whatever color is currently shown.
        Animator oldAnimator = (Animator) button.getTag(2131296900);
        if (oldAnimator != null && oldAnimator.isRunning()) {
          oldAnimator.cancel();
        }
        final ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), button.getCurrentTextColor(), color);
        animator.setDuration(250);
        animator.addUpdateListener(valueAnimator -> button.setTextColor((Integer) valueAnimator.getAnimatedValue()));
        animator.start();
        button.setTag(2131296900, animator);
      }
    }
  }

  private void bindChips() {
    if (chips != null) {
      for (int i = 0; i < chips.size(); i++) {
        Chip chip = (Chip) chips.get(i);
        // Children alternate chip and icon, so chip i sits at index i*2; the last chip lands on
        // the label and the others on Buttons. Example: with 3 chips, indices 0 and 2 are Buttons
        // and index 4 is the label.
        View child = chipContainer.getChildAt(i * 2);
        if (child instanceof Button) {
          ((Button) child).setText(chip.label);
        } else if (child instanceof UiTextView) {
          ((UiTextView) child).setText(chip.label);
        }
        // The tag lets onChipClicked recover the chip id. The label has no click listener, so its
        // tag is never read for clicks.
        child.setTag(chip);
      }
    }
  }

  private View createIconView() {
    ImageView icon = new ImageView(getContext());
    icon.setImageDrawable(ColorIconUtils.load(getResources(), 2131230852));
    return icon;
  }

  private View createChipButton() {
    final Button chip = (Button) LayoutInflater.from(getContext()).inflate(2131492902, null);
    chip.setTextColor(selectedColor);
    chip.setOnClickListener(chipClickHandler);
    return chip;
  }

  private ViewGroup.LayoutParams createChipLayoutParams() {
    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) createDefaultLayoutParams();
    params.height = toPixels(2131165275);
    params.setMargins(0, toPixels(2131166021), 0, toPixels(2131166021));
    return params;
  }

  private View createLabelView() {
    UiTextView textView = new UiTextView(getContext());
    textView.setStyle(UiTextStyle.BODY_2_SECONDARY_INVERSE);
    return textView;
  }

  private ViewGroup.LayoutParams createDefaultLayoutParams() {
    return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  private int toPixels(int dimenResId) {
    return DimensionUtils.getDimenPixelSize(getContext(), dimenResId);
  }

  private void init() {
    LayoutInflater.from(getContext()).inflate(2131492901, this, true);
    setHorizontalScrollBarEnabled(false);
    setHorizontalFadingEdgeEnabled(false);
    setOverScrollMode(View.OVER_SCROLL_NEVER);
    chipContainer = findViewById(2131296370);
    chips = new ArrayList();
  }

  private void onChipClicked(View view) {
    // Only Buttons carry this handler, and a Button gets its tag only once bindChips runs.
    // Untagged clicks are ignored, as are clicks when no listener is set.
    if (view.getTag() != null) {
      Chip chip = (Chip) view.getTag();
      if (chipClickListener != null) {
        chipClickListener.onChipClick(chip.chipId);
      }
    }
  }

  private void scrollToEnd() {
    // FOCUS_RIGHT brings the right end of the row, where the label sits, into view.
    fullScroll(View.FOCUS_RIGHT);
  }

  private void removeLastChip() {
    // A single child is the label and is removed on its own. Otherwise the Button and icon just
    // before the label are removed, so the label stays last. A container with exactly two children
    // is left untouched.
    if (chipContainer.getChildCount() == 1) {
      chipContainer.removeViewAt(chipContainer.getChildCount() - 1);
    } else if (chipContainer.getChildCount() > 2) {
      chipContainer.removeViewAt(chipContainer.getChildCount() - 2);
      chipContainer.removeViewAt(chipContainer.getChildCount() - 2);
    }
  }

  private void setChipsEnabled(boolean enabled) {
    int childCount = chipContainer.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = chipContainer.getChildAt(i);
      if (child instanceof Button) {
        child.setEnabled(enabled);
        ViewAnimator.fadeTo(child, enabled ? 1.0f : 0.5f).withDuration(200).start();
      }
    }
  }

  private void addChip() {
    // The first view added is the label. Every later chip inserts an icon and then a Button at
    // index 0, so each Button ends up ahead of its icon and the label stays last.
    if (chipContainer.getChildCount() == 0) {
      chipContainer.addView(createLabelView(), createDefaultLayoutParams());
    } else {
      chipContainer.addView(createIconView(), 0, createDefaultLayoutParams());
      chipContainer.addView(createChipButton(), 0, createChipLayoutParams());
    }
  }

  private void refreshChips() {
    bindChips();
    updateMargins();
    scrollAfterLayout();
  }

  private void scrollAfterLayout() {
    LayoutUtils.runAfterLayout(chipContainer, this::scrollToEnd);
  }

  public interface OnChipClickListener {
    void onChipClick(long chipId);
  }

  public void resetSelectedColor() {
    animateSelection(defaultColor);
  }

  /**
   * Immutable id and label pair created through of. ChipsScrollView reads the fields directly for
   * binding and click reporting.
   */
  public static class Chip {
    final long chipId;
    final String label;

    private Chip(long id, String label) {
      this.chipId = id;
      this.label = label;
    }

    public static Chip of(long id, String label) {
      return new Chip(id, label);
    }
  }
}
