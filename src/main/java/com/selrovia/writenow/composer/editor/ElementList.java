/*
 * An ordered list of composer panels, together with the currently focused panel and a lock that
 * freezes that focus. Broadcasts walk the list from last to first through forEachReversed.
 * Position lookups use indexOf and getAt, and getAt returns null out of range instead of throwing.
 * As a result, getPrevious and getNext return null at either end of the list and for elements that
 * are not in it. The list is raw, and every read casts to BaseElement, so only panels may be
 * inserted.
 */
package com.selrovia.writenow.composer.editor;

import android.graphics.Rect;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import app.element.BaseElement;

import app.content.NoteContent;

import java.util.ArrayList;
import java.util.List;

class ElementList {

    private final List elements = new ArrayList();
    private BaseElement focused;
    private boolean focusLocked;

    /**
     * Each element receives the currently focused panel, which may be null.
     */
    private void linkFocus(BaseElement element) {
        element.onChildRemoved(focused);
    }

    private ElementList() {

    }

    public static ElementList create() {
        return new ElementList();
    }

    public BaseElement getLast() {
        return elements.isEmpty() ? null : (BaseElement)elements.get(elements.size() - 1);
    }

    public int indexOf(BaseElement element) {
        return elements.indexOf(element);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public void clearFocusIfMatches(BaseElement element) {
        // A locked focus survives the element's removal, so focused can still point at an element
        // that is no longer in the list.
        if (focused == element && !focusLocked) {
            focused = null;
        }
    }

    public boolean removeElement(BaseElement element) {
        // Only the first equal occurrence is removed; false means the element was not present.
        return elements.remove(element);
    }

    public void clear() {
        elements.clear();
        focused = null;
        // Clearing also releases the focus lock.
        focusLocked = false;
    }

    public void setFocusLocked(boolean locked) {
        focusLocked = locked;
    }

    public int size() {
        return elements.size();
    }

    public void insertElement(int targetIndex, BaseElement element) {
        // The index must be between 0 and size inclusive, or ArrayList.add throws.
        elements.add(targetIndex, element);
    }

    public void applyColorScheme(UiColorScheme scheme) {
        forEachReversed(element -> element.onColorSchemeChanged(scheme));
    }

    public interface ElementAction {

        void apply(BaseElement element);
    }

    public void forEachReversed(ElementAction action) {
        Preconditions.checkNotNull(action);
        // Elements are visited from the last index down to 0.
        for (int i = elements.size() - 1; i >= 0; --i) {
            BaseElement element = (BaseElement)elements.get(i);
            action.apply(element);
        }
    }

    public void focusElement(BaseElement element) {
        // Passing null clears the focus target on every element.
        forEachReversed(e -> e.onChildAdded(element));
    }

    public void dispatchMode(int mode) {
        forEachReversed(element -> element.onStateChanged(mode));
    }

    public void dispatchSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        forEachReversed(element -> element.onLayout(width, height, oldWidth, oldHeight));
    }

    public void dispatchRelayout() {
        forEachReversed(BaseElement::onDetach);
    }

    public void dispatchMessage(String message) {
        forEachReversed(element -> element.onMessage(message));
    }

    public void dispatchEvent(String event, int position) {
        forEachReversed(element -> element.onEvent(event, position));
    }

    public void dispatchHitRect(Rect r) {
        forEachReversed(element -> element.checkVisibility(r));
    }

    public void setFocusedElement(BaseElement element) {
        // While focus is locked the call is ignored completely, including the re-linking of focus.
        if (!focusLocked) {
            focused = element;
            forEachReversed(this::linkFocus);
        }
    }

    public List collectData() {
        ImmutableList.Builder builder = ImmutableList.builder();

        // Elements with null content are skipped; the result is an immutable copy, so later list
        // changes do not affect it.
        for (BaseElement element : (List<BaseElement>)elements) {
            NoteContent noteContent = element.commit();
            if (noteContent != null) {
                builder.add(noteContent);
            }
        }

        return builder.build();
    }

    public BaseElement getAt(int i) {
        // This returns null for any index outside 0..size-1, including an empty list.
        return !elements.isEmpty() && i >= 0 && i < elements.size() ? (BaseElement)elements.get(i) : null;
    }

    public BaseElement getFocused() {
        return focused;
    }

    public BaseElement getPrevious(BaseElement element) {
        int index = indexOf(element);
        return index < 0 ? null : this.getAt(index - 1);
    }

    public BaseElement getNext(BaseElement element) {
        int index = indexOf(element);
        return index < 0 ? null : this.getAt(index + 1);
    }

    public BaseElement getFirst() {
        return elements.isEmpty() ? null : (BaseElement)elements.get(0);
    }
}
