/*
 * Base for the modes the home screen switches between, such as trash, search and selection. It
 * holds the host fragment and an optional listener. show() and dismiss() are final templates that
 * call the subclass's onOpen/onClose and then report to the listener. The remaining hooks default
 * to "not handled" (false or null), so subclasses override only the events they consume.
 */
package app.home.modal;

import notes.NoteAdapter;

import com.selrovia.writenow.app.home.HomeFragment;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.selrovia.writenow.ui.titlebar.TitleBar;

import app.ui.item.SelectableItem;

import app.explorer.FolderExplorer;

import tasks.AsyncTask;

/**
 * Base class where modals can implement different behaviors.
 */
public abstract class BaseModal {

    /**
     * Callbacks a modal pushes back to its owner. Set at construction.
     */
    public interface Listener {
        void onColorsChanged(int accent, int accentDark, int wash);
        void onModalOpened(BaseModal modal);
        void onModalClosed(BaseModal modal);
        void onModalFinished();
        void onTaskSubmitted(AsyncTask task);
    }

    private final HomeFragment fragment;
    /**
     * May be null; every callback below checks for that before calling.
     */
    private final Listener listener;
    /**
     * Set only by show() and dismiss(), after the subclass hook has run.
     */
    private boolean shown;
    BaseModal(HomeFragment fragment, Listener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    /**
     * Surface parameters of this modal; none by default.
     */
    public SurfaceModalParams getModalParams() {
        return null;
    }

    protected HomeFragment getFragment() {
        return fragment;
    }

    protected TitleBar getTitleBar() {
        return getFragment().getTitleBar();
    }

    /**
     * The controller is whatever adapter the fragment currently holds; callers use it to read and
     * replace the visible items.
     */
    protected NoteAdapter getController() {
        return getFragment().getAdapter();
    }

    /**
     * @return true if the modal handled the back event
     */
    public boolean handleBack() {
        // Returning false lets the host apply its own back behavior.
        return false;
    }

    public FolderExplorer getSheet() {
        return null;
    }

    public boolean onShowing() {
        return false;
    }

    public abstract boolean onItemClicked(SelectableItem item);

    public boolean onItemLongClicked(SelectableItem item) {
        return false;
    }

    public abstract boolean canClose();

    public boolean isShown() {
        return shown;
    }

    public void onHidden() {
    }

    /** Passes the modal's three colors to the listener. */
    protected void applyColors(int accent, int accentDark, int wash) {
        if (listener != null) listener.onColorsChanged(accent, accentDark, wash);
    }

    /** Tells the listener that the modal has finished. */
    protected void notifyFinished() {
        if (listener != null) listener.onModalFinished();
    }

    /** Hands a task to the listener to run. */
    protected void submitTask(AsyncTask task) {
        if (listener != null) listener.onTaskSubmitted(task);
    }

    /**
     * Resets the host fragment's scroll position, for example after a mode swaps the list
     * contents.
     */
    protected void refreshHost() {
        fragment.resetScroll();
    }

    /**
     * onOpen runs first, so isShown() is still false inside it and the listener only hears of the
     * modal once it is set up.
     */
    public final void show() {
        onOpen();
        shown = true;
        if (listener != null) listener.onModalOpened(this);
    }

    /**
     * The listener receives onModalClosed and then onModalFinished, in that order, on every
     * dismiss.
     */
    public final void dismiss() {
        onClose();
        shown = false;
        if (listener != null) listener.onModalClosed(this);
        notifyFinished();
    }

    protected abstract void onOpen();

    protected abstract void onClose();

}
