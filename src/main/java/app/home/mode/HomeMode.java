/*
 * Base class for one screen mode of the home fragment: a subclass builds its content and reacts to
 * item clicks, long presses, back and confirm, and it reports events through an optional
 * ModeListener. show() runs the subclass's onCreateContent, marks the mode active and then tells
 * the listener. hide() runs onExit, clears the flag, and sends onHide followed by onClosed.
 * Default hooks return null or false, so a subclass overrides only what it uses. The fragment
 * supplies the title bar and the item adapter that every mode draws into.
 */
package app.home.mode;

import com.selrovia.writenow.app.home.HomeFragment;
import com.selrovia.writenow.ui.modal.surface.SurfaceModalParams;
import com.selrovia.writenow.ui.titlebar.TitleBar;

import app.ui.actions.ExplorerAdapter;
import app.explorer.FolderExplorer;
import app.ui.item.SelectableItem;
import tasks.AsyncTask;

public abstract class HomeMode {

    public interface ModeListener {
        void onResult(AsyncTask task);

        void onClosed();

        void onShow(HomeMode mode);

        void onHide(HomeMode mode);

        void onColors(int primary, int dark, int wash);
    }

    private final HomeFragment fragment;
    private final ModeListener listener;
    /**
     * Only show() sets this and only hide() clears it.
     */
    private boolean active;

    /**
     * Package-private, so subclasses must sit in this package; listener may be null because every
     * notify call checks it first.
     */
    HomeMode(HomeFragment fragment, ModeListener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    protected ExplorerAdapter getStore() {
        return getFragment().getExplorerAdapterView();
    }

    public FolderExplorer getSurface() {
        return null;
    }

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
     * False means the mode did not consume the back press; TrashMode returns true only when it
     * moved up a folder.
     */
    public boolean handleBack() {
        return false;
    }

    public boolean onConfirm() {
        return false;
    }

    public abstract boolean onItemClick(SelectableItem item);

    public boolean onItemLongPress(SelectableItem item) {
        return false;
    }

    public boolean isActive() {
        return active;
    }

    public void reset() {
        // Nothing
    }

    protected void notifyColors(int primary, int dark, int wash) {
        if (listener != null) {
            listener.onColors(primary, dark, wash);
        }
    }

    protected void notifyClosed() {
        if (listener != null) {
            listener.onClosed();
        }
    }

    protected void notifyResult(AsyncTask task) {
        if (listener != null) {
            listener.onResult(task);
        }
    }

    /**
     * Final so every mode keeps one order: content is built first, and the listener then sees a
     * mode that is already active.
     */
    public final void show() {
        onCreateContent();
        active = true;
        if (listener != null) {
            listener.onShow(this);
        }
    }

    /**
     * Every hide sends onHide and then onClosed, so a listener that implements both hears two
     * calls.
     */
    public final void hide() {
        onExit();
        active = false;
        if (listener != null) {
            listener.onHide(this);
        }
        notifyClosed();
    }

    protected abstract void onCreateContent();

    protected abstract void onExit();

    public abstract boolean canSelect();
}
