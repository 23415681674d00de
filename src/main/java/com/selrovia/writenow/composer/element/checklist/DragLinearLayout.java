/*
 * Vertical list of checklist rows that the user can reorder and swipe away. A long press on a row's
 * handle lifts the row; moving the finger slides it over its neighbours, which swap places as it
 * passes their middle, and the containing ScrollView follows near its edges. A horizontal swipe of a
 * row in the swipe direction, past a third of its width, reports that row's index.
 */
package com.selrovia.writenow.composer.element.checklist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class DragLinearLayout extends LinearLayout {

    public enum Direction { LEFT, RIGHT }

    public interface DragListener {
        void onDragStart();
        void onDragEnd();
    }

    public interface OnSwipeListener {
        void onSwipe(int index);
    }

    private final int touchSlop;
    private Direction swipeDirection = Direction.RIGHT;
    private DragListener dragListener;
    private OnSwipeListener swipeListener;
    private ScrollView containerScrollView;

    private View draggedView;
    private float lastY;
    private View swipedView;
    private float swipeStartX;
    private float swipeStartY;
    private boolean swiping;

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeDirection(Direction direction) {
        swipeDirection = direction;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    public void setContainerScrollView(ScrollView scrollView) {
        containerScrollView = scrollView;
    }

    /** The element's view; a lifted row may be drawn past this layout's bounds inside it. */
    public void setDragContainer(View container) {
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).setClipChildren(false);
        }
        setClipChildren(false);
    }

    /** Adds child at index; a long press on handle starts dragging the child. */
    public void addDragView(View child, View handle, int index) {
        addView(child, index);
        handle.setOnLongClickListener(v -> {
            startDrag(child);
            return true;
        });
    }

    private void startDrag(View child) {
        draggedView = child;
        child.setAlpha(0.7f);
        // Only the ancestors are told not to intercept: this layout takes the moves from here on.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (dragListener != null) {
            dragListener.onDragStart();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                swipeStartX = event.getX();
                swipeStartY = event.getY();
                swipedView = findChildAt(event.getY());
                swiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedView != null) {
                    return true;
                }
                float dx = event.getX() - swipeStartX;
                if (swipedView != null && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(event.getY() - swipeStartY) && isSwipeDirection(dx)) {
                    swiping = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                }
                break;
        }
        return draggedView != null;
    }

    /** True while a row is being dragged. */
    public boolean isDragging() {
        return draggedView != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (draggedView == null && !swiping) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (draggedView != null) {
                    moveDragged(event.getY());
                } else {
                    swipedView.setTranslationX(event.getX() - swipeStartX);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (draggedView != null) {
                    endDrag();
                } else {
                    endSwipe(event.getActionMasked() == MotionEvent.ACTION_UP ? event.getX() - swipeStartX : 0);
                }
                return true;
        }
        return true;
    }

    private void moveDragged(float y) {
        draggedView.setTranslationY(draggedView.getTranslationY() + y - lastY);
        lastY = y;
        float center = draggedView.getTop() + draggedView.getTranslationY() + draggedView.getHeight() / 2f;
        int index = indexOfChild(draggedView);
        View above = index > 0 ? getChildAt(index - 1) : null;
        View below = index < getChildCount() - 1 ? getChildAt(index + 1) : null;
        if (above != null && center < above.getTop() + above.getHeight() / 2f) {
            swapWith(index - 1);
        } else if (below != null && center > below.getTop() + below.getHeight() / 2f) {
            swapWith(index + 1);
        }
        scrollContainerFor(center);
    }

    /** Moves the dragged row to index and keeps it under the finger. */
    private void swapWith(int index) {
        View dragged = draggedView;
        int oldTop = dragged.getTop();
        float translation = dragged.getTranslationY();
        View neighbour = getChildAt(index);
        int newTop = index < indexOfChild(dragged) ? neighbour.getTop() : oldTop + neighbour.getHeight();
        removeView(dragged);
        addView(dragged, index);
        dragged.setTranslationY(translation - (newTop - oldTop));
    }

    private void scrollContainerFor(float center) {
        if (containerScrollView == null) {
            return;
        }
        int[] location = new int[2];
        getLocationInWindow(location);
        int[] scrollLocation = new int[2];
        containerScrollView.getLocationInWindow(scrollLocation);
        float inScroll = location[1] + center - scrollLocation[1];
        int edge = draggedView.getHeight();
        if (inScroll < edge) {
            containerScrollView.smoothScrollBy(0, -edge / 2);
        } else if (inScroll > containerScrollView.getHeight() - edge) {
            containerScrollView.smoothScrollBy(0, edge / 2);
        }
    }

    private void endDrag() {
        draggedView.setTranslationY(0);
        draggedView.setAlpha(1f);
        draggedView = null;
        if (dragListener != null) {
            dragListener.onDragEnd();
        }
    }

    private void endSwipe(float dx) {
        View view = swipedView;
        swiping = false;
        swipedView = null;
        view.setTranslationX(0);
        if (isSwipeDirection(dx) && Math.abs(dx) > view.getWidth() / 3f && swipeListener != null) {
            swipeListener.onSwipe(indexOfChild(view));
        }
    }

    private boolean isSwipeDirection(float dx) {
        return swipeDirection == Direction.RIGHT ? dx > 0 : dx < 0;
    }

    private View findChildAt(float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }
}
