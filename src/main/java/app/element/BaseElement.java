/*
 * Base for an element shown inside an editor. Subclasses supply the view, content binding and
 * commit, and attaching, while this class tracks attachment, visibility and position. It forwards
 * navigation, insertion, removal and scrolling to the EditorController given through setComposer,
 * so most helpers need setComposer to have run first. Lifecycle hooks default to no-ops. bind and
 * commit catch ClassCastException thrown by subclasses and log it, so content of the wrong type is
 * dropped instead of crashing.
 */
package app.element;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.selrovia.writenow.composer.core.ComposerCore;
import com.selrovia.writenow.composer.editor.EditorController;
import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import app.content.NoteContent;
import app.dialog.ModalDialog;
import app.telemetry.CrashLog;

import tasks.AsyncTask;

public abstract class BaseElement {

    protected final Context context;
    private boolean attached;
    private boolean visible;
    private EditorController composer;
    private int position;
    private View view;

    protected abstract NoteContent commitContent();
    protected abstract void bindContent(NoteContent content);
    public abstract View createView();
    protected abstract void attachTo(ViewGroup viewGroup);

    public abstract void onInflate();

    public void onAttached() {}

    public void onLayout(int left, int top, int right, int bottom) {}

    public void onChildAdded(BaseElement element) {}
    public void onChildRemoved(BaseElement element) {}

    public void onFocusChanged(boolean newFocus) {}
    public void onStateChanged(int state) {}
    public void onColorSchemeChanged(UiColorScheme scheme) {}

    public void onDetach() {}
    public void onMessage(String message) {}
    public void onEvent(String event, int floatingPosition) {}

    public BaseElement(Context context) {
        this.context = context;
        attached = false;
        visible = true;
    }

    // Fires onShown/onHidden when the element's visibility inside the given rect changes.
    public final void checkVisibility(Rect rect) {
        // Skipped until attach has run and a composer is set, and getView must be non-null by
        // then. visible starts true, so a first check that finds the element hidden fires
        // onHidden, while a first visible check fires nothing.
        if (attached && composer != null) {
            boolean vis = getView().getLocalVisibleRect(rect);
            if (vis && !visible) {
                visible = true;
                onShown();
            } else if (!vis && visible){
                visible = false;
                onHidden();
            }
        }
    }

    protected void queueCommand(AsyncTask task) {
        // The task is added to the core's composer event queue rather than run here.
        getCore().getComposerEvents().addTask(task);
    }

    protected void onShown() {
    }

    protected void onHidden() {
    }

    /**
     * Only asks the composer to scroll to this element later.
     */
    public void scrollIntoView() {
        getComposer().scrollToElementAsync(this);
    }

    public void setView(View view) {
        this.view = view;
    }

    public void setComposer(EditorController composer) {
        this.composer = composer;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    protected void showPopover(PopoverBannerConfig spec) {
        composer.getComposer().showBanner(spec);
    }

    public final void attach(ViewGroup viewGroup) {
        // attachTo runs before the attached flag is set, so visibility checks made during attachTo
        // are still skipped.
        attachTo(viewGroup);
        if (composer != null) {
            // state 2 while the composer is idle, 1 otherwise
            onStateChanged(composer.isIdle() ? 2 : 1);
        }
        attached = true;
    }

    public final void bind(NoteContent content) {
        // Null content is ignored and the element keeps its current state.
        if (content == null) return;
        try {
            bindContent(content);
        } catch (ClassCastException e) {
            CrashLog.logWithThrowable("Element", "Unable to bind Content to Element", e);
        }
    }

    public final NoteContent commit() {
        try {
            return commitContent();
        } catch (ClassCastException e) {
            // Content of a mismatched type makes commit return null instead of throwing.
            CrashLog.logWithThrowable("Element", "Unable to commit content for element", e);
            return null;
        }
    }

    protected ModalDialog createDialog() {
        return getCore().createDialog();
    }

    public void removeSelf() {
        getComposer().deleteElement(this);
    }

    public final BaseElement previous() {
        return getComposer().getPreviousElement(this);
    }

    public final BaseElement next() {
        return getComposer().getNextElement(this);
    }

    public ComposerCore getCore() {
        return getComposer().getComposer();
    }

    public View getView() {
        return view;
    }

    public Context getContext() {
        return context;
    }

    public EditorController getComposer() {
        return composer;
    }

    public int getPosition() {
        return position;
    }

    public final int indexInParent() {
        return getComposer().indexOfElement(this);
    }

    protected String getString(int res) {
        return context.getString(res);
    }

    public final boolean isCurrent() {
        return getComposer().getFocusedElement() == this;
    }

    public void insertBefore(BaseElement element) {
        // With no previous element the new one goes to index 0; otherwise it goes to this
        // element's own index, e.g. 3 for the element at index 3.
        getComposer().insertElement(element,
                previous() == null ? 0 : indexInParent());
    }

    public void insertAfter(BaseElement element) {
        // One past this element's index, e.g. 4 for the element at index 3.
        getComposer().insertElement(element, indexInParent()+1);
    }
}
