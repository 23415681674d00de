/*
 * Spaces editor elements to match the ruling and reports taps in the gaps between them.
 * applyPadding walks the list in order and pads each non-text view according to its neighbours,
 * while text elements get only a first-row top offset. createTouchFrame wraps an element's view in
 * a frame whose top and bottom padding bands act as hit areas.
 */
package com.selrovia.writenow.composer.editor;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.element.BaseElement;
import app.editor.text.TextElement;

abstract class ElementLayouts {

    public static void applyPadding(ElementList elements, EditorStyle style) {
        // The cast truncates, so a spacing of 30.7px becomes 30, and half of it is 15.
        int line = (int) style.getLineSpacing();
        for (int i = 0; i < elements.size(); i++) {
            BaseElement current = elements.getAt(i);
            if (current == null || current.getView() == null) {
                continue;
            }
            if (TextElement.isTextElement(current)) {
                // Only the first row is offset, by lineSpacingAttr; later text elements get 0.
                int top = i == 0? style.getLineSpacingAttr() : 0;
                ((TextElement) current).applyTopOffset(top);
            } else {
                BaseElement previous = elements.getPrevious(current);
                BaseElement next = elements.getNext(current);
                // Apply padding based on surrounding elements
                int top = TextElement.isTextElement(previous)? 0 : (i == 0?  style.getLineSpacingAttr() : line/2);
                int bottom = TextElement.isTextElement(next)? 0 : line/2;
                current.getView().setPadding(0, top, 0, bottom);
            }
        }
    }

    public static FrameLayout createTouchFrame(Context context, BaseElement element, TouchListener listener) {
        FrameLayout frame = new FrameLayout(context) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                // The frame's padding strips are the hit areas: with a height of 100 and a bottom
                // padding of 15, y from 85 to 99 counts as a bottom touch.
                int topHitArea = getPaddingTop();
                int bottomHitArea = getPaddingBottom();
                int height = getMeasuredHeight();
                int y = (int) ev.getY();
                if (y >= 0 && y < topHitArea) {
                    // The listener fires only on release, but earlier events in the band are still
                    // consumed, so the child never receives them.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        listener.onTopTouch(element);
                    }
                    // Intercept the touch event and it's subsequent events
                    return true;
                }
                else if (y >= height - bottomHitArea && y < height) {
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        listener.onBottomTouch(element);
                    }
                    // Intercept the touch event and it's subsequent events
                    return true;
                }
                return super.dispatchTouchEvent(ev);
            }
        };
        ViewGroup.LayoutParams flp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        frame.addView(element.createView(), flp);
        return frame;
    }

    public interface TouchListener {
        void onTopTouch(BaseElement element);
        void onBottomTouch(BaseElement element);
    }
}
