/*
 * Shapes element views in the editor. Non-text panels are wrapped in a FrameLayout whose top and
 * bottom padding bands act as tap targets. Paddings are set so that blocks keep spacing consistent
 * with the ruled lines.
 */
package com.selrovia.writenow.composer.editor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.element.BaseElement;

import app.editor.text.TextElement;

abstract class ElementViews {

    public interface ElementActionListener {

        void onTopTap(BaseElement element);

        void onBottomTap(BaseElement element);
    }

    public static FrameLayout createWrapper(Context context, BaseElement element, ElementActionListener listener) {
        // Taps in the padding above and below the element allow insertion of new blocks
        FrameLayout wrapper = new FrameLayout(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // Example: with height 120 and paddings of 20, y values 0 to 19 hit the top band
                // and 100 to 119 hit the bottom band. Every event in a band is consumed, so the
                // child never sees it, and the listener fires only on ACTION_UP.
                int paddingTop = getPaddingTop();
                int paddingBottom = getPaddingBottom();
                int height = getMeasuredHeight();
                int y = (int)event.getY();

                if (y >= 0 && y < paddingTop) {
                    // tap at the top
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        listener.onTopTap(element);
                    }
                    return true;

                } else if (y >= height - paddingBottom && y < height) {
                    // tap at the bottom
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        listener.onBottomTap(element);
                    }
                    return true;
                }

                return super.dispatchTouchEvent(event);
            }
        };

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapper.addView(element.createView(), lp2);
        return wrapper;
    }

    public static void applyPadding(ElementList elements, LineStyle lineStyle) {
        // Half of this value separates two adjacent non-text blocks; for example, a line height of
        // 44 gives 22px on each side.
        int padding = (int)lineStyle.getLineHeight();

        for (int i = 0; i < elements.size(); i++) {
            BaseElement element = elements.getAt(i);
            if (element == null || element.getView() == null) continue;

            int paddingTop = 0;
            int paddingBottom = 0;

            if (TextElement.isTextElement(element)) {
                TextElement textElement = (TextElement) element;
                // A text element gets the style's top padding only when it is first, and never
                // gets bottom padding.
                paddingTop = i == 0 ? lineStyle.getTopPadding() : 0;
                paddingBottom = 0;

                textElement.applyTopOffset(paddingTop);
            } else {
                BaseElement before = elements.getPrevious(element);
                BaseElement after = elements.getNext(element);

                // Next to a text element the gap is 0. Otherwise the first element gets the
                // style's top padding, and any other element gets half a line.
                paddingTop = TextElement.isTextElement(before) ? 0 : (i == 0 ? lineStyle.getTopPadding() : padding/2);
                paddingBottom = TextElement.isTextElement(after) ? 0 : padding/2;

                element.getView().setPadding(0, paddingTop, 0, paddingBottom);
            }
        }
    }
}
