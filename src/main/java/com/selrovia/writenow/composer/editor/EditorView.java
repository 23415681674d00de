/*
 * A scroll container that holds one vertical ruled-lines layout as the parent of every editor
 * element view. It forwards three kinds of events to a single optional callback: its own size
 * changes, measured inside its padding; size changes of the inner layout; and scroll changes
 * reported by the view tree. Every dispatch checks for a null callback, so events that arrive
 * before setCallback is called are dropped.
 */
package com.selrovia.writenow.composer.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.selrovia.writenow.R;

import app.ui.util.DimensionUtils;

public class EditorView extends ScrollView {

    private EditorCallback callback;
    /**
     * The inner layout reports its own size changes as content size changes, so growing or
     * shrinking content reaches the callback separately from changes to the visible viewport.
     */
    private final RuledLinesLayout ruledLayout = new RuledLinesLayout(getContext()) {
        @Override
        public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            if (callback != null) {
                callback.onContentSizeChanged();
            }
        }
    };

    public EditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    private void setup() {
        int scrollBarSize = DimensionUtils.getDimenPixelSize(getContext(), R.dimen.scrollbar_size);
        setScrollBarSize(scrollBarSize);

        // The listener is registered on the view tree observer, so it fires for scrolling anywhere
        // in this window's view tree, not only for this ScrollView.
        getViewTreeObserver().addOnScrollChangedListener(() -> {
            dispatchScrollChanged();
        });

        int sidePadding = getContext().getResources().getDimensionPixelSize(R.dimen.spacing_single);

        ruledLayout.setOrientation(LinearLayout.VERTICAL);
        ruledLayout.setPadding(sidePadding, 0, sidePadding, 0);

        // Full width and wrap-content height let the ruled layout grow taller than the viewport as
        // elements are added, which is what gives the ScrollView something to scroll.
        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(ruledLayout, layoutParams);
    }

    private void dispatchScrollChanged() {
        if (callback != null)
            callback.onScrollChanged();
    }

    public ViewGroup getElementsContainer() {
        return ruledLayout;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The sizes are reduced to the area inside this view's padding; for example, width 1080
        // with 16px padding on each side gives 1048. On the first layout oldWidth is 0, so the old
        // area comes out negative (-32 in that example).
        int elementAreaWidth = width - getPaddingLeft() - getPaddingRight();
        int elementAreaHeight = height - getPaddingTop() - getPaddingBottom();

        int oldElementAreaWidth = oldWidth - getPaddingLeft() - getPaddingRight();
        int oldElementAreaHeight = oldHeight - getPaddingTop() - getPaddingBottom();

        if (callback != null) {
            callback.onViewSizeChanged(elementAreaWidth, elementAreaHeight, oldElementAreaWidth, oldElementAreaHeight);
        }
    }

    /**
     * Package-private and replaceable; only the most recently set callback receives events.
     */
    void setCallback(EditorCallback callback) {
        this.callback = callback;
    }

    void setContentViewParams(LineStyle style) {
        ruledLayout.setStyle(style);
    }

    interface EditorCallback {

        void onViewSizeChanged(int width, int height, int oldWidth, int oldHeight);

        void onContentSizeChanged();

        void onScrollChanged();
    }
}
