/*
 * A full-screen step of the composer (image picker, viewer, cropper) that InputController shows
 * over the editor: the module makes its view in onCreateView, reads its arguments in onStart, puts
 * its own config in the composer toolbar, and ends with a result code (and data) that goes back to
 * whoever opened it.
 */
package input;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.selrovia.writenow.composer.core.ComposerCore;
import com.selrovia.writenow.composer.toolbar.ComposerToolbar;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import app.action.ActionSource;
import app.dialog.DialogFactory;
import app.dialog.MessageDialog;
import app.permissions.PermissionUtils;
import app.ui.util2.ActivityResultListener;
import tasks.DisposableBag;
import theme.ThemeState;

public abstract class ScreenModule {

    /** Gets the module's result code and data once it exits. */
    public interface PickerCallback {
        void onResult(int resultCode, Bundle data);
    }

    /** Gets whether every asked permission was granted. */
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    private InputController controller;
    private PickerCallback callback;
    private View view;
    private boolean finished;

    protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    protected void onStart(Bundle args) {}

    protected void onResume() {}

    protected void onPause() {}

    protected void applyColorScheme(UiColorScheme scheme) {}

    public Animation getEnterAnimation() {
        return null;
    }

    public Animation getExitAnimation() {
        return null;
    }

    public abstract ActionSource getToolbarConfig();

    final View start(InputController controller, ViewGroup container, Bundle args, PickerCallback callback) {
        this.controller = controller;
        this.callback = callback;
        this.finished = false;
        view = onCreateView(LayoutInflater.from(controller.getContext()), container);
        return view;
    }

    final View getView() {
        return view;
    }

    final void deliver(int resultCode, Bundle data) {
        if (callback != null) {
            callback.onResult(resultCode, data);
        }
    }

    /** Closes the module; the opener gets resultCode and data once it is gone. */
    protected void exitWithResult(int resultCode, Bundle data) {
        if (!finished) {
            finished = true;
            controller.finish(this, resultCode, data);
        }
    }

    protected void exit(int resultCode) {
        exitWithResult(resultCode, null);
    }

    public boolean isFinished() {
        return finished;
    }

    public Context getContext() {
        return controller.getContext();
    }

    public String getString(int resId) {
        return getContext().getString(resId);
    }

    public ComposerCore.ComposerHost getHost() {
        return controller.getListener().getComposerHost();
    }

    public DisposableBag getTasks() {
        return controller.getListener().getComposerEvents().getTaskQueue();
    }

    public ThemeState getThemeState() {
        return controller.getListener().getThemeState();
    }

    public DialogFactory getDialogFactory() {
        return controller.getListener().getDialogFactory();
    }

    public MessageDialog createDialog() {
        return getDialogFactory().createMessageDialog();
    }

    public ComposerToolbar getToolbar() {
        return controller.getListener().getToolbar();
    }

    public boolean needsPermissions(String[] permissions) {
        return PermissionUtils.needsPermission(getContext(), permissions);
    }

    public void requestPermissions(PermissionCallback callback, String[] permissions) {
        controller.getListener().requestPermissions(
                (requestCode, asked, grantResults) -> callback.onResult(PermissionUtils.allGranted(grantResults)),
                permissions);
    }

    /** Starts an activity for its result; returns the request code that cancelActivity takes. */
    public int launchActivity(Intent intent, ActivityResultListener listener) {
        return controller.getListener().launchIntent(intent, listener);
    }

    public void startActivity(Intent intent) {
        controller.getListener().launchIntent(intent, null);
    }

    /** Drops the pending result of the activity started under requestCode. */
    public void cancelActivity(int requestCode) {
        controller.getListener().removeResult(requestCode);
    }

    /** Opens another module over this one; callback gets its result. */
    public void openModule(ScreenModule module, Bundle args, PickerCallback callback) {
        controller.openScreen(module, args, callback);
    }
}
