/*
 * Builds a vertical title bar from an inflated layout: back, left and menu buttons, a title that
 * switches between a read-only view and an editable input, and a container below it for an
 * extension view that opens the bar downward. Height is set explicitly. measureCollapsedHeight
 * records the height without an extension, and showExtension and hideExtensionFor animate the
 * layout height between that value and that value plus the extension's height, while fading the
 * container in or out. Title edits and submits go out through InputListener, the overflow menu is
 * handed to OverflowPopup and filled by ItemsProvider, and background color changes run through a
 * single tracked animator.
 */
package com.selrovia.writenow.ui.titlebar;

import app.util.KeyboardUtil;
import app.graphics.ColorIconUtils;
import kotlin.Unit;


import app.ui.util.LayoutUtils;
import app.ui.util.ViewAccessibility;
import app.ui.util.ViewAnimator;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.text.UiTextInput;
import com.selrovia.writenow.ui.text.UiTextView;

import java.util.List;


public class TitleBar extends LinearLayout {
    /**
     * Default background: used at setup and by resetBackgroundColor, and the fallback when the
     * background is not a plain color.
     */
    private static final int primaryColor = UiColor.PRIMARY.value();
    private ExtensionBarListener extensionBarListener;
    private FrameLayout extensionContainer;
    private InputListener inputListener;
    private ImageView backButton;

    /**
     * Bar height with no extension showing; it is the base for both extension animations.
     * Refreshed only while no extension is present.
     */
    private int collapsedHeight;
    private ImageView leftButton;
    private ImageView menuButton;
    private View extensionView;
    private OverflowPopup overflowPopup;
    private ItemsProvider itemsProvider;
    /**
     * Set while a hide animation runs so repeated hide calls do not start another one; cleared in
     * clearExtension.
     */
    private boolean hiding = false;
    private UiTextView titleView;
    private UiTextInput titleInput;
    /**
     * Extension requested before the bar was attached to a window; showPendingExtension shows it
     * after the next layout.
     */
    private View pendingExtensionView;

    public TitleBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setupViews();
    }

    /**
     * Losing focus for any reason returns to the read-only title view, which then shows the
     * current input text.
     */
    private void onInputFocusChanged(final View view, final boolean hasFocus) {
        if (!hasFocus) {
            restoreTitle();
        }
    }

    /**
     * Done and enter both submit and are consumed. Other actions return false so default handling
     * continues. onSubmit fires only when a listener is set.
     */
    private boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        final boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (actionId == EditorInfo.IME_ACTION_DONE || enterKey) {
            if (inputListener != null && (!enterKey || event.getAction() == KeyEvent.ACTION_DOWN)) {
                inputListener.onSubmit();
            }

            return true;
        }

        return false;
    }

    private void showPendingExtension() {
        if (pendingExtensionView != null) {
            showExtension(pendingExtensionView);
        }
    }

    private void onTitleClick(final View view) {
        startEditing();
    }

    /**
     * Skipped while an extension is shown, because the measured height would include it. Measuring
     * with an unspecified width and a very large at-most height makes collapsedHeight the bar's
     * natural content height.
     */
    private void measureCollapsedHeight() {
        if (hasExtension()) {
            return;
        }

        measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(1073741823, MeasureSpec.AT_MOST)
        );

        collapsedHeight = getMeasuredHeight();
    }

    private void refreshMenu() {
        if (overflowPopup != null && itemsProvider != null) {
            overflowPopup.setItems(itemsProvider.getItems());
            overflowPopup.show();
        }
    }

    /**
     * Disabled buttons fade to half opacity over 250 ms and stop taking clicks and focus.
     */
    private void setButtonEnabled(boolean enabled, ImageView v) {
        if (enabled) {
            v.animate().alpha(1f).setDuration(250L);
            v.setClickable(true);
            v.setFocusable(true);
        } else {
            v.animate().alpha(.5f).setDuration(250L);
            v.setClickable(false);
            v.setFocusable(false);
        }
    }

    private int getBackgroundColor() {
        if (getBackground() instanceof ColorDrawable) {
            return ((ColorDrawable) getBackground()).getColor();
        }

        return primaryColor;
    }

    /**
     * The running animator is kept in a view tag so a new call cancels an unfinished one. The new
     * animation starts from the current color, which may be partway through the old one, so
     * changes chain without a jump.
     */
    private void animateBackgroundColor(int toColor) {
        final Animator currentAnimator = (Animator) getTag(R.id.titlebar_animation_tag);

        if (currentAnimator != null && currentAnimator.isRunning()) {
            currentAnimator.cancel();
        }

        final int fromColor = getBackgroundColor();
        final var animator = ValueAnimator
                .ofObject(new ArgbEvaluator(), fromColor, toColor);

        animator.setDuration(250L);
        animator.addUpdateListener(animation -> applyBackgroundColor(animation));
        animator.start();

        setTag(R.id.titlebar_animation_tag, animator);
    }

    /**
     * Animates from the current measured height with a decelerating curve. Each frame writes the
     * value into the layout params and requests a layout, because setting the params alone does
     * not trigger one.
     */
    private void animateHeight(int toHeight) {
        final int fromHeight = getMeasuredHeight();
        final var animator = ValueAnimator
                .ofInt(fromHeight, toHeight);

        animator
                .addUpdateListener(animation -> applyHeight(animation));

        animator.setInterpolator(new DecelerateInterpolator(1.3f));
        animator.setDuration(300L);
        animator.start();
    }

    /**
     * Copies the input's text to the title view so edits become the shown title, then swaps
     * visibility and scrolls the input back to its start.
     */
    private void restoreTitle() {
        titleInput.clearFocus();
        titleView.setText(getTitle());

        titleInput.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);

        titleInput.scrollTo(0, 0);
    }

    /**
     * Inflates into this view under a themed context and looks up the children. It then sets up
     * the title input as a single horizontally scrolling line that selects all on focus and
     * submits with done. The collapsed height is measured now and again after layout through
     * runAfterLayout, and any extension queued before attachment is shown after layout.
     */
    private void setupViews() {
        final var wrapper = new ContextThemeWrapper(getContext(), 2131952394);
        LayoutInflater.from(wrapper).inflate(2131493021, this, true);

        setOrientation(LinearLayout.VERTICAL);

        LayoutUtils.runAfterLayout(this, () -> remeasure());

        backButton = findViewById(R.id.titlebar_back_button);
        leftButton = findViewById(R.id.titlebar_left_button);
        menuButton = findViewById(R.id.titlebar_menu_button);
        titleInput = findViewById(R.id.titlebar_title_input);
        titleView = findViewById(R.id.titlebar_title_view);

        titleInput.setHorizontallyScrolling(true);
        titleInput.setSelectAllOnFocus(true);
        titleInput.setFocusableInTouchMode(true);
        titleInput.setMaxLines(1);
        titleInput.setSingleLine();
        titleInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        titleInput
                .setOnFocusChangeListener((view, hasFocus) -> onInputFocusChanged(view, hasFocus));

        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                if (inputListener != null) {
                    inputListener.onTitleChanged(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        titleInput.setOnEditorActionListener((view, actionId, event) -> onEditorAction(view, actionId, event));

        extensionContainer = findViewById(R.id.titlebar_extension_container);
        // The container starts fully transparent; showExtension fades it in.
        extensionContainer.setAlpha(0f);

        setElevation(getResources().getDimension(2131166010));

        setBackButton(Icon.toolbar(Icon.BACK), 2131886698, null);
        setBackgroundColor(primaryColor);
        measureCollapsedHeight();

        LayoutUtils.runAfterLayout(this, () -> showPendingExtension());
    }

    private void applyBackgroundColor(ValueAnimator animation) {
        setBackgroundColor((int) animation.getAnimatedValue());
    }

    private void applyHeight(ValueAnimator animation) {
        getLayoutParams().height = (int) animation.getAnimatedValue();
        requestLayout();
    }

    /**
     * Runs when the hide fade ends. Forgets both the current and pending extension, notifies the
     * listener, empties the container and clears hiding so later hides can run.
     */
    private void clearExtension() {
        extensionView = null;
        pendingExtensionView = null;

        if (extensionBarListener != null) {
            extensionBarListener.onHidden();
        }

        extensionContainer.removeAllViews();
        hiding = false;
    }

    private void onMenuClick(final View view) {
        refreshMenu();
    }

    private Unit remeasure() {
        measureCollapsedHeight();
        return Unit.INSTANCE;
    }

    public void animateToColor(int toColor) {
        animateBackgroundColor(toColor);
    }

    public void resetBackgroundColor() {
        animateBackgroundColor(primaryColor);
    }

    /**
     * A drawable id of 0 hides the button and leaves its listener and description unchanged.
     */
    public void setLeftButton(int drawableId, int textId, final OnClickListener click) {
        if (drawableId == 0) {
            leftButton.setVisibility(GONE);
            return;
        }

        leftButton.setImageDrawable(ColorIconUtils.load(getResources(), drawableId));
        leftButton.setContentDescription(ViewAccessibility.getStringOrEmpty(getContext(), textId));
        leftButton.setVisibility(View.VISIBLE);
        leftButton.setOnClickListener(click);
    }

    /**
     * Unlike setLeftButton, a zero drawable hides the button but the description and listener are
     * still applied. A null listener removes the click handler, as in setupViews.
     */
    public void setBackButton(int drawableId, int textId, final OnClickListener click) {
        if (drawableId == 0) {
            backButton.setVisibility(GONE);
        } else {
            backButton.setImageDrawable(ColorIconUtils.load(getResources(), drawableId));
            backButton.setVisibility(VISIBLE);
        }

        backButton.setContentDescription(ViewAccessibility.getStringOrEmpty(getContext(), textId));
        backButton.setOnClickListener(click);
    }

    /**
     * Any existing overflow popup is dismissed and dropped first, so a plain menu button replaces
     * an overflow menu. setOverflowMenu relies on this before creating its own popup.
     */
    public void setMenuButton(int drawableId, int textId, final OnClickListener click) {
        if (overflowPopup != null) {
            overflowPopup.dismiss();
            overflowPopup = null;
        }

        if (drawableId == 0) {
            menuButton.setVisibility(GONE);
            return;
        }

        menuButton.setImageDrawable(ColorIconUtils.load(getResources(), drawableId));
        menuButton.setContentDescription(ViewAccessibility.getStringOrEmpty(getContext(), textId));
        menuButton.setVisibility(VISIBLE);
        menuButton.setOnClickListener(click);
    }

    public void setupInputMenu() {
        titleInput.enableContextMenu();
    }

    public String getTitle() {
        return titleInput.getText().toString();
    }

    /**
     * Before attachment, only records the view for showPendingExtension. Otherwise it swaps the
     * container's child only when the view is different, measures it against the bar's width with
     * an almost unbounded height, fades the container in over 300 ms and grows the bar to
     * collapsedHeight plus that height. Example: a collapsed height of 56 px and an extension of
     * 120 px animate to 176 px.
     */
    public void showExtension(View view) {
        if (!isAttachedToWindow()) {
            pendingExtensionView = view;
        } else {
            if (view != extensionView) {
                extensionContainer.removeAllViews();
                extensionContainer.addView(view);
            }

            extensionView = view;
            pendingExtensionView = null;

            view.measure(
                    View.MeasureSpec.makeMeasureSpec(getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(1073741823, View.MeasureSpec.AT_MOST)
            );
            int height = view.getMeasuredHeight();

            ViewAnimator.cancelAnimation(extensionContainer);

            ViewAnimator.fadeTo(extensionContainer, 1f)
                    .withInterpolator(new DecelerateInterpolator())
                    .withDuration(300L).tagWhileRunning()
                    .start();

            animateHeight(collapsedHeight + height);
        }
    }

    public void dismissMenu() {
        if (overflowPopup == null) return;
        overflowPopup.dismiss();
    }

    public void hideExtension() {
        hideExtensionFor(null);
    }

    /**
     * A null view hides whatever extension is shown; a non-null view hides it only if it is the
     * current one. The content is cleared only when the 300 ms fade ends, while the height shrinks
     * back to collapsedHeight at the same time.
     */
    public void hideExtensionFor(View view) {
        if (extensionView == null) return;
        if (view != null && extensionView != view) return;

        if (!hiding) {
            hiding = true;

            ViewAnimator.cancelAnimation(extensionContainer);

            ViewAnimator.fadeTo(extensionContainer, 0f)
                    .withDuration(300L).onEnd(() -> clearExtension())
                    .withInterpolator(new LinearInterpolator()).tagWhileRunning()
                    .start();

            animateHeight(collapsedHeight);
        }
    }

    /**
     * Items are not fixed here: each menu click asks itemsProvider for a fresh list before showing
     * the popup. A positive resource id overrides the popup's default width, and the menu button
     * is enabled at the end.
     */
    public void setOverflowMenu(int minWidthDimenRes, ItemsProvider itemsProvider,
                                OverflowPopup.OnItemSelectedListener selectionListener) {
        setMenuButton(Icon.titleBar(Icon.MORE_VERTICAL), 2131886714, view -> onMenuClick(view));

        if (overflowPopup != null) {
            overflowPopup.dismiss();
        }

        this.itemsProvider = itemsProvider;
        overflowPopup = new OverflowPopup(getContext());

        overflowPopup.setAnchor(menuButton);
        overflowPopup.setGravity(Gravity.END);

        if (minWidthDimenRes > 0) {
            overflowPopup.setWidth(minWidthDimenRes);
        }

        overflowPopup.setSelectionListener(selectionListener);
        setRightButtonEnabled(true);
    }

    /**
     * Swaps to the input and requests focus. Because setupViews set select-all-on-focus, the whole
     * title is selected, ready to be replaced.
     */
    public void startEditing() {
        titleView.setVisibility(GONE);
        titleInput.setVisibility(VISIBLE);
        titleInput.requestFocus();

        KeyboardUtil.showKeyboard(titleInput);
    }

    public void setExtensionBarListener(ExtensionBarListener listener) {
        extensionBarListener = listener;
    }

    public void setInputListener(InputListener listener) {
        inputListener = listener;
    }

    public void setLeftButtonEnabled(boolean enabled) {
        setButtonEnabled(enabled, leftButton);
    }

    public void setRightButtonEnabled(boolean enabled) {
        setButtonEnabled(enabled, menuButton);
    }

    /**
     * Sets both views so the title stays the same when switching between the view and the input.
     */
    public void setTitle(String title) {
        titleInput.setText(title);
        titleView.setText(title);
    }

    public void setTitleClickListener(final OnClickListener listener) {
        titleView.setOnClickListener(listener);
        titleView.setClickable(true);
    }

    /**
     * Turning editing off also leaves edit mode at once through restoreTitle.
     */
    public void setTitleEditable(boolean editable) {
        if (editable) {
            titleView.setOnClickListener(view -> onTitleClick(view));
            titleView.setClickable(true);
        } else {
            restoreTitle();
            titleView.setOnClickListener(null);
            titleView.setClickable(false);
        }
    }

    public void setTitleHint(int stringId) {
        titleInput.setHint(stringId);
        titleView.setHint(stringId);
    }

    public void setTitleInputType(int inputType) {
        titleInput.setInputType(inputType);
    }

    public boolean hasExtension() {
        return extensionView != null;
    }

    public void setTitle(int stringId) {
        titleInput.setText(stringId);
        titleView.setText(stringId);
    }

    public interface ExtensionBarListener {
        void onHidden();
    }

    public interface InputListener {
        void onTitleChanged(String text);
        void onSubmit();
    }

    public interface ItemsProvider {
        List getItems();
    }
}
