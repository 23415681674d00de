/*
 * A thin touch strip docked on one screen edge that opens a drag bubble when a finger drags out of
 * it. The edge, thickness, length and position come from preferences, and each setter recomputes
 * the window layout from the screen size, which a global layout listener keeps current. Touches go
 * to the DragBubble while it is shown. When the bubble triggers, onLaunch runs the caller's
 * listener, or shows a dialog while pulsing. startPulse and stopPulse highlight the strip with a
 * repeating fade and run a HintPointer that moves from the strip toward the screen center.
 */
package app.overlay;

import app.config.FeatureFlags;

import app.ui.util.ViewAnimator;
import app.ui.util.DimensionUtils;
import app.ui.util.LayoutUtils;
import app.ui.util.WindowColors;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.overlay2.ForegroundTypeCompat;

import preferences.PrefsStore;

import preferences.PreferenceKeys;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatImageView;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;

import androidx.core.view.ViewCompat;

import com.google.common.collect.ImmutableList;

public class EdgeHandle extends AppCompatImageView {

    /**
     * Besides the strip thickness, this also sets the shortest strip length on a side edge.
     */
    public static final int MIN_THICKNESS_PX = DimensionUtils.dpToPx(50);
    public static final int MAX_LENGTH_PX = DimensionUtils.dpToPx(200);
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onScreenSizeChanged;
    private final Point screenSize = new Point();
    private WindowManager.LayoutParams layoutParams;
    /**
     * edge is 1 for start, 2 for bottom and 3 for end. length and position are divided by 100, so
     * they act as percentages of the free range. thickness is used directly as pixels.
     */
    private int edge, position, thickness, length;
    private Display display;
    private boolean attached, pulsing;
    private HintPointer hintPointer;
    private DragBubble dragBubble;

    public EdgeHandle(Context context) {
        super(context);
        init();
    }

    private void setHighlight(boolean highlight) {
        setImageDrawable(highlight ? new ColorDrawable(UiColor.RED.value()) : null);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    private void init() {
        if (FeatureFlags.isEnabled()
                && PrefsStore.getBoolean(getContext(), PreferenceKeys.debugHighlight)) {
            setHighlight(true);
            setAlpha(0.2f);
        } else {
            setAlpha(0f);
        }
        // Screen size must be known before the setters below compute the layout.
        refreshScreenSize();

        // Wrap-content only until updateLayout sets explicit sizes. Not focusable, so keys stay
        // with the window beneath.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                ForegroundTypeCompat.resolveWindowType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT),
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams
                        .FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        dragBubble = new DragBubble(getContext());

        // Each setter calls updateLayout, but applyLayout skips the window update until attached,
        // so these calls only fill layoutParams.
        setHotspotEdge(PrefsStore.getInt(getContext(), PreferenceKeys.hotspotEdge));
        setHotspotThickness(PrefsStore.getInt(getContext(), PreferenceKeys.hotspotThickness));
        setHotspotLength(PrefsStore.getInt(getContext(), PreferenceKeys.hotspotLength));
        setHotspotPosition(PrefsStore.getInt(getContext(), PreferenceKeys.hotspotPosition));

        LayoutUtils.runAfterLayout(this, this::applyLayout);
    }

    private static boolean isVerticalEdge(int edge) {
        return (edge == 1 || edge == 3);
    }

    private boolean isInside(MotionEvent event) {
        Rect rect = new Rect();
        getHitRect(rect);
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    /**
     * Recomputes only when the display size really changed. Otherwise every layout pass would push
     * a new window layout.
     */
    private void onScreenSizeChanged() {
        int w = screenSize.x, h = screenSize.y;
        refreshScreenSize();
        if (w == screenSize.x && h == screenSize.y) {
            return;
        }
        updateLayout();
    }

    /**
     * While pulsing, a successful drag shows the dialog instead of calling the caller's listener.
     */
    private void onLaunch(DragBubble.BubbleListener listener) {
        if (pulsing) {
            showHotspotHint();
        } else {
            listener.onTriggered();
        }
    }

    private void fadeOut() {
        ViewAnimator.fadeTo(this, 0f).start();
    }

    private void updateHintPosition() {
        if (hintPointer != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int[] location = new int[2];
            getLocationOnScreen(location);
            // The hint starts at the strip's center on screen and heads for the display center.
            hintPointer.show(
                    new Point(location[0] + layoutParams.width / 2,
                            location[1] + layoutParams.height / 2),
                    new Point(displayMetrics.widthPixels / 2, displayMetrics.heightPixels / 2));
        }
    }

    private void updateLayout() {
        // Any other edge value leaves gravity and offsets as they were. Side edges set y below;
        // the bottom edge sets x.
        switch (edge) {
            case 1: // start edge
                layoutParams.gravity = Gravity.TOP | Gravity.START;
                layoutParams.x = 0;
                break;
            case 3: // end edge
                layoutParams.gravity = Gravity.TOP | Gravity.END;
                layoutParams.x = 0;
                break;
            case 2: // bottom edge
                layoutParams.gravity = Gravity.BOTTOM | Gravity.START;
                layoutParams.y = 0;
                break;
        }

        if (isVerticalEdge(edge)) {
            layoutParams.width = thickness;
            int size = Math.min(MAX_LENGTH_PX, screenSize.y - WindowColors.getStatusBarHeight());
            int minimum = MIN_THICKNESS_PX;
            // Example at a density where MAX_LENGTH_PX is 600 and MIN_THICKNESS_PX is 150: length
            // 50 gives 150 + 450 * 0.5 = 375 px high.
            layoutParams.height = minimum + (int) ((size - minimum) * (length / 100f));
            int offset = screenSize.y - WindowColors.getStatusBarHeight() - layoutParams.height;
            // Continuing that example on a 2000 px screen with an 80 px status bar: position 50
            // gives 80 + 1545 * 0.5 = 852. Position 0 sits just below the status bar.
            layoutParams.y = WindowColors.getStatusBarHeight() + (int) (offset * (position / 100f));
        } else {
            layoutParams.height = thickness;
            int minimum = (int) (0.1f * screenSize.x);
            // On a 1080 px wide screen the minimum is 108, so length 50 gives 108 + 972 * 0.5 =
            // 594 px, and position 50 gives x = 486 * 0.5 = 243.
            layoutParams.width = minimum + (int) ((screenSize.x - minimum) * (length / 100f));
            int offset = screenSize.x - layoutParams.width;
            layoutParams.x = (int) (offset * (position / 100f));
        }
        applyLayout();
    }

    private void showHotspotHint() {
        MessageDialog dialog = new MessageDialog(getContext());
        dialog.enableOverlay();
        DialogHelper.configureDialog(dialog, 2131886668,
                2131886667, 2131886172);
    }

    private void applyLayout() {
        // updateViewLayout needs the view to be in the window manager, hence the check. Every
        // applied layout also refreshes the exclusion rect.
        if (isAttachedToWindow()) {
            getWindowManager().updateViewLayout(this, layoutParams);
            reportVisibleRect();
        }
    }

    private void refreshScreenSize() {
        if (display == null) {
            display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
        }
        display.getSize(screenSize);
    }

    private void reportVisibleRect() {
        Rect bounds = new Rect();
        getGlobalVisibleRect(bounds);
        // Passes the strip's visible bounds as its only exclusion rect, so they move with every
        // layout change.
        ViewCompat.setSystemGestureExclusionRects(this, ImmutableList.of(bounds));
    }

    public void attach() {
        // Guards keep addView and removeView paired however often attach and detach are called.
        if (attached) {
            return;
        }
        getWindowManager().addView(this, layoutParams);
        attached = true;
    }

    public void detach() {
        if (!attached) {
            return;
        }
        getWindowManager().removeView(this);
        attached = false;
    }

    public void hideView() {
        setVisibility(GONE);
    }

    public void showView() {
        setVisibility(VISIBLE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // While pulsing, each layout re-aims the hint from the strip's current screen location.
        // startPulse requests a layout for this reason.
        if (pulsing) {
            updateHintPosition();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the bubble is shown it takes every event, including the release that may trigger
        // it.
        if (dragBubble.isBubbleShown()) {
            dragBubble.handleTouch(event);
            return true;
        } else if (dragBubble.isSuppressed()) {
            // While suppressed, lift the suppression once the finger is released.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                dragBubble.unsuppress();
            }
            return false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // A move inside the strip is left alone; only leaving the strip's bounds starts the
            // drag.
            if (!isInside(event)) {
                dragBubble.show();
                // Drag gesture started, steal the event!
                return true;
            }
        }
        return false;
    }

    public void setHotspotEdge(int edge) {
        this.edge = edge;
        updateLayout();
    }

    public void setHotspotLength(int length) {
        this.length = length;
        updateLayout();
    }

    public void setHotspotPosition(int position) {
        this.position = position;
        updateLayout();
    }

    public void setHotspotThickness(int thickness) {
        this.thickness = thickness;
        updateLayout();
    }

    public void setLauncherListener(DragBubble.BubbleListener listener) {
        // Wraps the listener so onLaunch can divert to the dialog while pulsing.
        dragBubble.setListener(() -> onLaunch(listener));
    }

    public void startPulse() {
        pulsing = true;
        setHighlight(true);
        // An earlier pulse animator is cancelled first, which also runs its fadeOut cancel hook.
        Animator previous = (Animator) getTag(R.id.edgeBubbleAnimator);
        if (previous != null) {
            previous.cancel();
        }

        ViewAnimator.fadeTo(this, 0.2f)
                .withDuration(300L)
                .start();

        // After the 300 ms fade to 0.2, alpha swings between 0.2 and 0.6 over 750 ms and reverses,
        // repeating until cancelled. It is stored in a view tag so stopPulse or a later startPulse
        // can cancel it.
        ObjectAnimator animator = (ObjectAnimator) ViewAnimator.fade(this, 0.2f, 0.6f)
                .withDuration(750L)
                .withStartDelay(300L)
                .onCancel(this::fadeOut)
                .build();
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.start();
        setTag(R.id.edgeBubbleAnimator, animator);

        // The hint is created once and reused. requestLayout leads to onLayout, which places it
        // and starts its animation.
        if (hintPointer == null) {
            hintPointer = new HintPointer(getContext());
        }
        hintPointer.attach();
        requestLayout();
    }

    public void stopPulse() {
        pulsing = false;
        setHighlight(false);
        Animator animator = (Animator) getTag(R.id.edgeBubbleAnimator);
        if (animator != null) {
            // Cancelling runs the animator's cancel hook, which fades the strip to 0.
            animator.cancel();
        }

        if (hintPointer != null) {
            hintPointer.detach();
        }
    }
}
