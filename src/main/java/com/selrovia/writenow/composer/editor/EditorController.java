/*
 * Coordinates the ordered composer panels shown in an EditorView, keeping the ElementList and the
 * child views of the view's element container in the same order. After every insertion or removal
 * it normalizes the layout: it guarantees a trailing text element, merges neighbouring text
 * elements, and pads blocks to the line grid. The constructor builds the LineStyle from the
 * EditTextText style and a preference that turns visible ruled lines on or off, then passes it to
 * the view. Mode changes flip the idle flag and are broadcast to every element, and content
 * changes are reported back to the ComposerCore.
 */
package com.selrovia.writenow.composer.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import preferences.PrefsStore;

import com.selrovia.writenow.R;
import com.selrovia.writenow.composer.core.ComposerCore;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.google.common.base.Preconditions;

import app.element.BaseElement;

import app.editor.text.TextElement;

import java.util.List;

import preferences.PreferenceKeys;

import app.util.KeyboardUtil;

public class EditorController {
    private final EditorView view;
    private final ComposerCore composer;
    private final LineStyle lineStyle;
    private final ElementList elements = ElementList.create();
    private final PermissionRequester permissions = PermissionRequester.create();

    /**
     * Grows by one with each insertElement call and is given to the element through setIndex;
     * clearAll sets it back to 0.
     */
    private int nextElementId = 1;
    /**
     * Becomes false only through setMode(1), which only enterInputMode triggers, and only when the
     * controller is already idle; setMode(2) and clearAll set it back to true.
     */
    private boolean idle = true;

    public EditorController(ComposerCore composer, EditorView view) {
        this.composer = composer;
        this.view = view;

        // listen to view events
        view.setCallback(new EditorView.EditorCallback() {
            @Override
            public void onViewSizeChanged(int width, int height, int oldWidth, int oldHeight) {
                elements.dispatchSizeChanged(width, height, oldWidth, oldHeight);
            }

            @Override
            public void onContentSizeChanged() {
                // When the content height changes, passing null makes every element drop its focus
                // target.
                elements.focusElement(null);
            }

            @Override
            public void onScrollChanged() {
                // On every scroll, each element receives the view's hit rectangle, which
                // getHitRect fills in parent coordinates.
                Rect r = new Rect();
                view.getHitRect(r);
                elements.dispatchHitRect(r);
            }
        });

        // spacing_single serves here as the top padding of the first line; the line height itself
        // is read from the text style.
        int topPadding = getContext().getResources().getDimensionPixelSize(R.dimen.spacing_single);
        LineStyle.LineStyleBuilder lineStyleBuilder = LineStyle
                .create(getContext(), R.style.EditTextText)
                .withTopPadding(topPadding);

        // With lines disabled the style still exists but has a transparent colour and zero stroke,
        // so RuledLinesLayout draws lines that cannot be seen instead of taking a separate code
        // path.
        if (PrefsStore.getBoolean(getContext(), PreferenceKeys.editorLinesEnabled)) {
            lineStyleBuilder
                    .withLineColor(UiColor.BLACK_12.value())
                    .withStrokeWidth(4f);

        } else {
            lineStyleBuilder
                    .withLineColor(Color.TRANSPARENT)
                    .withStrokeWidth(0f);
        }

        lineStyle = lineStyleBuilder.build();

        view.setContentViewParams(lineStyle);
    }

    private void scrollToElement(BaseElement element) {
        float lead = getView().getResources().getDimension(R.dimen.spacing_single);
        // The target is the element's top, minus one spacing unit, clamped at 0. For example, top
        // 900 and lead 16 give 884; an element near the top gives a negative value, which becomes 0.
        float target = element.getView().getTop() - lead;
        int targetInt = (int)Math.max(0, target);

        getView().smoothScrollTo(0, targetInt);
    }

    /**
     * addAtEnd re-enters refreshLayout, which calls this method again; at that point the last
     * element is text, so the recursion stops after one extra level.
     */
    private void ensureTrailingText() {
        BaseElement last = getLastElement();
        if (!TextElement.isTextElement(last)) {
            addAtEnd(TextElement.create(getContext()));
        }
    }

    /**
     * Merges each TextElement into a directly preceding TextElement
     */
    private void mergeAdjacentText() {
        // Go in reverse order, so that a run of text elements is merged into its first element
        for (int i = elements.size() - 1; i >= 0; i--) {
            // The loop runs in reverse, so removing the element at i leaves the indices of all
            // earlier elements unchanged and the loop stays valid.
            BaseElement element = elements.getAt(i);
            if (!TextElement.isTextElement(element)) continue;

            TextElement textElement = (TextElement) element;
            BaseElement previous = textElement.previous();
            if (!TextElement.isTextElement(previous)) continue;
            TextElement previousTextElement = (TextElement) previous;

            boolean hasFocus = textElement.isCurrent();
            // A cursor position is computed only for non-empty focused text. Example: a previous
            // text "abc" (length 3) and a cursor at 2 give 3 + 1 + 2 = 6. With empty text the
            // value stays -1, and the previous element simply requests focus.
            int selectionChange = -1;
            if (hasFocus && !TextUtils.isEmpty(textElement.getText())) {
                // text will have to be merged into previous element, so focus has to be adjusted
                selectionChange = previousTextElement.getText().length() + 1 + textElement.getSelectionRange()[0];
            }

            // merge text elements
            previousTextElement.appendElement(textElement);
            // skipRefresh is true so that refreshLayout, which calls this method, is not
            // re-entered while the loop is still running. removeElementView may move focus to the
            // previous element's end; the focus handling below then overrides that with the
            // computed position.
            removeElementView(textElement, true);

            if (hasFocus) {
                if (selectionChange >= 0) {
                    previousTextElement.onInflate();
                    previousTextElement.setCursor(selectionChange);
                } else {
                    previousTextElement.onInflate();
                }
            }
        }
    }

    private void onPaused() {}

    private void showKeyboard() {
        KeyboardUtil.showKeyboard(view);
    }

    private void refreshLayout() {
        ensureTrailingText();
        mergeAdjacentText();
        // Padding is applied last because the two steps before it can change which elements are
        // neighbours, and the padding depends on those neighbours.
        ElementViews.applyPadding(elements, lineStyle);
    }

    private void removeElementView(BaseElement element, boolean skipRefresh) {
        if (element == null) return;

        element.onAttached();
        TextElement targetFocus = null;
        boolean after = false;

        // The replacement focus target is chosen before removal, because getPrevious and getNext
        // look up the element's index and return null once it has left the list.
        if (element.isCurrent()) {
            BaseElement previous = getPreviousElement(element);
            BaseElement next = getNextElement(element);

            // prefer left focus, if possible
            if (TextElement.isTextElement(previous)) {
                targetFocus = (TextElement) previous;
                after = true;

            } else if (TextElement.isTextElement(next)) {
                targetFocus = (TextElement) next;
            }
        }

        // clearState has already run at this point, but if the element was not in the list,
        // neither the views nor the focus are changed.
        if (!elements.removeElement(element)) {
            return;
        }

        view.getElementsContainer().removeView(element.getView());
        // This clears the list's focused element only if it is this element and focus is not
        // locked.
        unsetFocus(element);

        if (targetFocus != null) {
            targetFocus.onInflate();

            if (after) {
                targetFocus.moveCursorToEnd();
            } else {
                targetFocus.moveCursorToStart();
            }
        }

        if (!skipRefresh) {
            refreshLayout();
        }

        notifyFocused(element);
        notifyContentChanged();
    }

    private View createElementView(BaseElement element) {
        // Only non-text elements get this wrapper (see insertElement); taps in its padding bands
        // are routed to insertTextAround.
        return ElementViews.createWrapper(getContext(), element, new ElementViews.ElementActionListener() {
            @Override
            public void onTopTap(BaseElement element) {
                insertTextAround(element, true);
            }

            @Override
            public void onBottomTap(BaseElement element) {
                insertTextAround(element, false);
            }
        });
    }

    private void notifyFocused(BaseElement element) {
        elements.focusElement(element);
    }

    public EditorView getView() {
        return view;
    }

    /**
     * Editing is paused first if the controller is busy. The new text element is placed through
     * the panel's own insertBefore or insertAfter, not through insertElement directly, and then it
     * requests focus.
     */
    public TextElement insertTextAround(BaseElement element, boolean after) {
        if (isBusy()) {
            pauseEditing();
        }

        TextElement textElement = TextElement.create(getContext());

        if (after) {
            element.insertAfter(textElement);
        } else {
            element.insertBefore(textElement);
        }

        textElement.onInflate();
        return textElement;
    }

    public void insertElement(BaseElement element, int position) {
        if (element == null) {
            return;
        }

        // The id, the controller and the attachment are set before the content view is read, so
        // getContentView sees an attached element.
        element.setPosition(nextElementId++);
        element.setComposer(this);
        element.attach(view.getElementsContainer());

        View contentView = element.createView();

        if (!TextElement.isTextElement(element)) {
            contentView = createElementView(element);
        }

        element.setView(contentView);

        // Positions larger than the list size are clamped, so they append. A negative position is
        // not clamped, and ArrayList.add rejects it with IndexOutOfBoundsException.
        int targetIndex = Math.min(position, elements.size());
        elements.insertElement(targetIndex, element);
        // The view is added at the same index as the list entry; this is what keeps the list order
        // and the container's child order identical.
        view.getElementsContainer().addView(contentView, targetIndex);
        refreshLayout();
        notifyFocused(element);
        notifyContentChanged();
    }

    public void appendElement(BaseElement incoming) {
        Preconditions.checkNotNull(incoming);
        // With a focused element, the new element goes just before it; otherwise it goes at the
        // end. The scroll is then posted either way.
        BaseElement focusedElement = getFocusedElement();
        if (focusedElement == null) {
            addAtEnd(incoming);
        } else {
            focusedElement.insertBefore(incoming);
        }
        scrollToElementAsync(incoming);
    }

    public String getFocusedText() {
        // This returns an empty string when nothing is focused or the focused element is not text.
        String result = "";

        if (TextElement.isTextElement(elements.getFocused())) {
            result = ((TextElement) elements.getFocused()).getSelectedText();
        }

        return result;
    }

    public void resetSelection() {
        elements.dispatchRelayout();
    }

    public boolean isIdle() {
        return idle;
    }

    public boolean isBusy() {
        return !isIdle();
    }

    public void notifyContentChanged() {
        composer.notifyContentChanged();
    }

    public void unsetFocus(BaseElement element) {
        elements.clearFocusIfMatches(element);
    }

    public void deleteElement(BaseElement element) {
        removeElementView(element, false);
    }

    public List getElementsData() {
        return elements.collectData();
    }

    public void requestPermissions(BaseElement element, String[] permissions) {
        this.permissions.request(composer, element, permissions);
    }

    public void clearAll() {
        // Mode 3 is dispatched while the elements are still in the list, so every element receives
        // it before the views and list entries are dropped.
        stopEditing();
        view.getElementsContainer().removeAllViews();
        elements.clear();
        nextElementId = 0;
        idle = true;
    }

    public void scrollToElementAsync(BaseElement element) {
        // Elements not in the list are ignored. Posting the scroll defers it until after the
        // pending layout pass, so getTop reflects the newly inserted view.
        int index = indexOfElement(element);
        if (index < 0) return; // not in our list
        view.post(() -> scrollToElement(element));
    }

    public void applyColorScheme(UiColorScheme colorScheme) {
        elements.applyColorScheme(colorScheme);
    }

    public void setLocked(boolean locked) {
        elements.setFocusLocked(locked);
    }

    public void ensureNonEmpty() {
        if (elements.isEmpty()) {
            // Editing is paused first (this only has an effect if the controller is busy), then a
            // single empty text element is added.
            pauseEditing();
            addAtEnd(TextElement.create(getContext()));
        }
    }

    public void enterEditMode() {
        // setMode only changes idle for modes 1 and 2, so modes 4 and 3 are only broadcast to the
        // elements.
        setMode(4);
    }

    public void enterInputMode() {
        if (isIdle()) {
            setMode(1);
        }
    }

    public void addAtEnd(BaseElement element) {
        insertElement(element, elements.size());
    }

    public void dispatchMessage(String message) {
        elements.dispatchMessage(message);
    }

    public int getContentHeight() {
        return view.getElementsContainer().getMeasuredHeight();
    }

    /**
     * Returns number of pixels to pad to result in top of the next line
     * @param heightPx - height in pixels
     * @return number of pixels
     */
    public int paddingToLineGrid(int heightPx) {
        float lineHeightPx = getLineStyle().getLineHeight();
        int filledLines = (int)Math.ceil(heightPx / lineHeightPx);
        int requiredHeight = (int)(filledLines * lineHeightPx);
        return requiredHeight - heightPx;
    }

    public void dispatchEvent(String event, int position) {
        elements.dispatchEvent(event, position);
    }

    public void setFocusedElement(BaseElement element) {
        elements.setFocusedElement(element);
    }

    public void pauseEditing() {
        if (isBusy()) {
            setMode(2);
        }
    }

    public void addTextAtEnd() {
        // If the last element is already text, it is reused with the cursor at its end, so no
        // second trailing text element is created.
        BaseElement last = getLastElement();
        TextElement textElement;

        if (TextElement.isTextElement(last)) {
            // the last element is already text, focus it
            textElement = (TextElement) last;
            textElement.onInflate();
            textElement.moveCursorToEnd();
            return;
        }

        // add element at the end and focus
        textElement = TextElement.create(getContext());
        insertElement(textElement, elements.size());
        textElement.onInflate();
    }

    public void blurFocused() {
        // Focus moves to the first element whatever its type, and nothing happens when the list is
        // empty.
        BaseElement first = getFirstElement();
        if (first != null) {
            // focus on first element instead
            first.onInflate();
        }
    }

    private void setMode(int mode) {
        // idle is updated before the mode is dispatched, so elements reacting to the mode see the
        // new state.
        switch (mode) {
            case 1:
                idle = false;
                showKeyboard();
                break;
            case 2:
                idle = true;
                onPaused();
                break;
        }

        elements.dispatchMode(mode);
    }

    public void stopEditing() {
        setMode(3);
    }

    private Context getContext() {
        return composer.getContext();
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public ComposerCore getComposer() {
        return composer;
    }

    /**
     * If BaseElement is the first element, this will return null.
     * @return available previous element else null
     */
    public BaseElement getPreviousElement(BaseElement element) {
        return elements.getPrevious(element);
    }

    /**
     * If BaseElement is last element, this will return null
     * @return available next element else null
     */
    public BaseElement getNextElement(BaseElement element) {
        return elements.getNext(element);
    }

    /**
     * Returns index of element or -1 if element is not found
     */
    public int indexOfElement(BaseElement element) {
        return elements.indexOf(element);
    }

    public BaseElement getFirstElement() {
        return elements.getFirst();
    }

    public BaseElement getLastElement() {
        return elements.getLast();
    }

    public BaseElement getFocusedElement() {
        return elements.getFocused();
    }
}
