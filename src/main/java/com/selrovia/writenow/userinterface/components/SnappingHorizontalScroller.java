/*
 * Lays out its children side by side, each sized to this view, and pages horizontally between them
 * as numbered screens. Touch events, also fed in through onInterceptTouchEvent, drag the scroll
 * offset within the children's span. On release, the gesture's velocity or the nearest screen
 * picks a target for snapToScreen, which starts a Scroller animation and records nextScreen.
 * computeScroll then steps that animation frame by frame and, once it ends, commits nextScreen to
 * currentScreen and notifies the listener. The byOverride flag shuts out touch input during a
 * programmatic move, and locked shuts it out after lock.
 */
package com.selrovia.writenow.userinterface.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

public class SnappingHorizontalScroller extends ViewGroup {
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private float lastMotionX;

    private static final int INVALID_SCREEN = -1;
    /**
     * Extra pixels added to the system touch slop, so a horizontal drag must travel further than
     * usual before paging starts.
     */
    private static final int TOUCH_SLOP_OFFSET = 100;
    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    /**
     * Pixels per second, as produced by computeCurrentVelocity(1000, ...); a release faster than
     * this moves one screen whatever the position.
     */
    private static final int SNAP_VELOCITY = 1000;

    private int currentScreen;
    /**
     * Target of the snap in progress, or INVALID_SCREEN when nothing is pending; computeScroll
     * uses it to spot a finished snap that still needs committing.
     */
    private int nextScreen = INVALID_SCREEN;
    private int touchState = TOUCH_STATE_REST;
    private int touchSlop;
    private int maximumVelocity;

    private boolean firstLayout = true;
    /**
     * True while a snap started with override runs; touch handling is blocked until computeScroll
     * clears it at the end of the animation.
     */
    private boolean byOverride = false;
    private boolean locked = false;

    public interface OnScreenSwitchListener {
        public void onScreenSwitched(int screen);

        public void onStartSwitching(int screen);
    }

    private OnScreenSwitchListener onScreenSwitchListener;
    /**
     * When set, a touch down does not abort a running snap, and snapToDestination passes it on as
     * prioritizeSpeed.
     */
    private boolean snapWithOverride = false;

    public SnappingHorizontalScroller(Context context) {
        super(context);
        initalize();
    }

    public SnappingHorizontalScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        initalize();
    }

    private void initalize() {
        scroller = new Scroller(getContext());
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // For example, a scaled system slop of 24 gives a threshold of 124 pixels.
        touchSlop = configuration.getScaledTouchSlop() + TOUCH_SLOP_OFFSET;
        maximumVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        setCurrentScreen(getCurrentScreen());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        // The children are given the same width and height as this view
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

        if (firstLayout) {
            scrollTo(currentScreen * width, 0);
            firstLayout = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(!locked) {
            onTouchEvent(ev);
            return touchState == TOUCH_STATE_SCROLLING;
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (byOverride || locked) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);

        final int action = event.getAction();
        final float x = event.getX();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished() && !snapWithOverride) {
                    scroller.abortAnimation();
                }
                lastMotionX = x;
                // After an abort the scroller is finished, so the state is scrolling only when
                // snapWithOverride left an animation running.
                touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;

            case MotionEvent.ACTION_MOVE:
                // lastMotionX moves only while scrolling, so until then the distance is measured
                // from the down position and slow drags add up toward the slop.
                final int xDiff = (int) Math.abs(x - lastMotionX);
                boolean xMoved = xDiff > touchSlop;

                if (xMoved) {
                    touchState = TOUCH_STATE_SCROLLING;
                }

                if (touchState == TOUCH_STATE_SCROLLING) {
                    // The delta is taken from the unshifted finger position, so the view follows
                    // the drag in its direction.
                    final int deltaX = (int) (lastMotionX - x);
                    lastMotionX = x;
                    final int scrollX = getScrollX();

                    // A rightward drag (negative delta) is clamped so scrollX stops at 0.
                    if (deltaX < 0) {
                        if (scrollX > 0) {
                            scrollBy(Math.max(-scrollX, deltaX), 0);
                        }
                    } else if (deltaX > 0) {
                        // Room left before the last child's right edge meets this view's right
                        // edge; with three 400 pixel screens and scrollX 700 it is 1200 - 700 -
                        // 400 = 100, so a delta of 150 scrolls only 100. Needs at least one child.
                        final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();

                        if (availableToScroll > 0) {
                            scrollBy(Math.min(availableToScroll, deltaX), 0);
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                if (touchState == TOUCH_STATE_SCROLLING) {
                    final VelocityTracker velocityTracker = this.velocityTracker;
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int velocityX = (int) velocityTracker.getXVelocity();

                    // Positive velocity means the finger moved right, toward the previous screen;
                    // a fling past the first or last screen falls through to the nearest screen.
                    if (velocityX > SNAP_VELOCITY && currentScreen > 0) {
                        snapToScreen(currentScreen - 1, false, false);
                    } else if (velocityX < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
                        snapToScreen(currentScreen + 1, false, false);
                    } else {
                        snapToDestination();
                    }

                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }
                }

                touchState = TOUCH_STATE_REST;
                break;
            case MotionEvent.ACTION_CANCEL:
                touchState = TOUCH_STATE_REST;
                break;
        }

        return true;
    }

    /**
     * At width 400, scrollX 650 gives (650 + 200) / 400 = 2, while scrollX 550 gives 750 / 400 =
     * 1.
     */
    private void snapToDestination() {
        final int screenWidth = getWidth();
        final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;

        snapToScreen(whichScreen, false, snapWithOverride);
    }

    /**
     * While an animation still runs the request is dropped, though byOverride is already updated.
     * Otherwise it clamps the index, animates from the current offset to index times width, and
     * reports the target through onStartSwitching.
     */
    public void snapToScreen(int whichScreen, boolean override, boolean prioritizeSpeed) {
        byOverride = override;
        if (!scroller.isFinished()) {
            return;
        }

        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        nextScreen = whichScreen;
        final int newX = whichScreen * getWidth();
        final int delta = newX - getScrollX();
        // Two milliseconds per pixel by default, so 300 pixels take 600 ms. With override, a jump
        // beyond one width or a width over 480 takes 900 ms, and otherwise prioritizeSpeed sets
        // 500 ms, as for width 400 and delta 400.
        int duration = Math.abs(delta) * 2;
        if (override) {
            if (Math.abs(delta) > getWidth() || getWidth() > 480) {
                duration = 900;
            } else {
                if (prioritizeSpeed)
                    duration = 500;
            }
        }

        scroller.startScroll(getScrollX(), 0, delta, 0, duration);
        invalidate();

        if (onScreenSwitchListener != null) {
            onScreenSwitchListener.onStartSwitching(nextScreen);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        } else if (nextScreen != INVALID_SCREEN) {
            byOverride = false;
            currentScreen = Math.max(0, Math.min(nextScreen, getChildCount() - 1));

            if (onScreenSwitchListener != null) {
                onScreenSwitchListener.onScreenSwitched(currentScreen);
            }

            nextScreen = INVALID_SCREEN;
        }
    }

    /**
     * Measures each child with a zero spec, which is UNSPECIFIED mode, and returns the tallest
     * natural height, or 0 without children; these sizes replace the onMeasure ones until the next
     * layout.
     */
    public int calculateViewHeight() {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(0, 0);
            if (child.getMeasuredHeight() > height) {
                height = child.getMeasuredHeight();
            }
        }

        return height;
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    public int getTotalScreens() {
        return getChildCount();
    }

    /**
     * Jumps to the clamped screen without animation or listener callbacks; only the scroll offset
     * changes.
     */
    public void setCurrentScreen(int currentScreen) {
        scrollTo(Math.max(0, Math.min(currentScreen, getChildCount() - 1)) * getWidth(), 0);
        invalidate();
    }

    public void setSnapWithOverride(boolean enable) {
        snapWithOverride = enable;
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
        this.onScreenSwitchListener = onScreenSwitchListener;
    }

    public void lock() {
        locked = true;
    }

    /**
     * The result says only that a next screen exists; snapToScreen can still drop the move if an
     * animation is running.
     */
    public boolean moveNext() {
        final int next = getCurrentScreen() + 1;
        if (next < getTotalScreens()) {
            snapToScreen(next, true, true);
            return true;
        } else {
            return false;
        }
    }

    public boolean moveBack() {
        final int previous = getCurrentScreen() - 1;
        if (previous >= 0) {
            snapToScreen(previous, true, true);
            return true;
        } else {
            return false;
        }
    }
}
