/*
 * An ordered list of composer panels, together with the currently focused panel and a lock that
 * freezes that focus. Broadcasts walk the list from last to first through forEachReversed.
 * Position lookups use indexOf and getAt, and getAt returns null out of range instead of throwing.
 * As a result, getPrevious and getNext return null at either end of the list and for elements that
 * are not in it. The list is raw, and every read casts to ComposerPanel, so only panels may be
 * inserted.
 */
package com.selrovia.writenow.composer.editor;

import android.graphics.Rect;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import panel.ComposerPanel;

import note.NoteContent;

import java.util.ArrayList;
import java.util.List;

class ElementList {

    private final List elements = new ArrayList();
    private ComposerPanel focused;
    private boolean focusLocked;

    /**
     * Each element receives the currently focused panel, which may be null.
     */
    private void linkFocus(ComposerPanel element) {
        element.setFocusLink(focused);
    }

    private ElementList() {

    }

    public static ElementList create() {
        return new ElementList();
    }

    public ComposerPanel getLast() {
        return elements.isEmpty() ? null : (ComposerPanel)elements.get(elements.size() - 1);
    }

    public int indexOf(ComposerPanel element) {
        return elements.indexOf(element);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }

    public void clearFocusIfMatches(ComposerPanel element) {
        // A locked focus survives the element's removal, so focused can still point at an element
        // that is no longer in the list.
        if (focused == element && !focusLocked) {
            focused = null;
        }
    }

    public boolean removeElement(ComposerPanel element) {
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

    public void insertElement(int targetIndex, ComposerPanel element) {
        // The index must be between 0 and size inclusive, or ArrayList.add throws.
        elements.add(targetIndex, element);
    }

    public void applyColorScheme(UiColorScheme scheme) {
        forEachReversed(element -> element.applyColorScheme(scheme));
    }

    public interface ElementAction {

        void apply(ComposerPanel element);
    }

    public void forEachReversed(ElementAction action) {
        Preconditions.checkNotNull(action);
        // Elements are visited from the last index down to 0.
        for (int i = elements.size() - 1; i >= 0; --i) {
            ComposerPanel element = (ComposerPanel)elements.get(i);
            action.apply(element);
        }
    }

    public void focusElement(ComposerPanel element) {
        // Passing null clears the focus target on every element.
        forEachReversed(e -> e.setFocusTarget(element));
    }

    public void dispatchMode(int mode) {
        forEachReversed(element -> element.onMode(mode));
    }

    public void dispatchSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        forEachReversed(element -> element.layoutChanged(width, height, oldWidth, oldHeight));
    }

    public void dispatchRelayout() {
        forEachReversed(ComposerPanel::relayout);
    }

    public void dispatchText(String text) {
        forEachReversed(element -> element.setText(text));
    }

    public void dispatchSpan(String spanType, int spanStyle) {
        forEachReversed(element -> element.setSpan(spanType, spanStyle));
    }

    public void dispatchHitRect(Rect r) {
        forEachReversed(element -> element.setHitRect(r));
    }

    public void setFocusedElement(ComposerPanel element) {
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
        for (ComposerPanel element : (List<ComposerPanel>)elements) {
            NoteContent noteContent = element.getNoteContent();
            if (noteContent != null) {
                builder.add(noteContent);
            }
        }

        return builder.build();
    }

    public ComposerPanel getAt(int i) {
        // This returns null for any index outside 0..size-1, including an empty list.
        return !elements.isEmpty() && i >= 0 && i < elements.size() ? (ComposerPanel)elements.get(i) : null;
    }

    public ComposerPanel getFocused() {
        return focused;
    }

    public ComposerPanel getPrevious(ComposerPanel element) {
        int index = indexOf(element);
        return index < 0 ? null : this.getAt(index - 1);
    }

    public ComposerPanel getNext(ComposerPanel element) {
        int index = indexOf(element);
        return index < 0 ? null : this.getAt(index + 1);
    }

    public ComposerPanel getFirst() {
        return elements.isEmpty() ? null : (ComposerPanel)elements.get(0);
    }
}
