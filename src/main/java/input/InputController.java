/*
 * Shows the composer's full-screen modules (ScreenModule: image picker, viewer, cropper) over the
 * editor, one on top of the other. The first one suspends the editor; each puts its config in the
 * composer toolbar while it is on top; when the last one closes, the core takes the editor and
 * toolbar back. Back presses and pause/resume go to the top module.
 */
package input;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.selrovia.writenow.composer.core.ComposerCore;
import com.selrovia.writenow.composer.toolbar.ComposerToolbar;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import java.util.ArrayList;
import java.util.List;

import app.dialog.DialogFactory;
import app.permissions.PermissionResultListener;
import app.ui.util2.ActivityResultListener;
import host.ComposerEvents;
import theme.ThemeState;

public class InputController {

    /** What the composer core gives its modules. */
    public interface InputListener {
        void requestPermissions(PermissionResultListener resultListener, String[] permissions);

        DialogFactory getDialogFactory();

        ThemeState getThemeState();

        ViewGroup getElementsContainer();

        int launchIntent(Intent intent, ActivityResultListener resultListener);

        ComposerEvents getComposerEvents();

        ComposerCore.ComposerHost getComposerHost();

        void addToEditorContainer(View view, ViewGroup.LayoutParams layoutParams);

        void removeResult(int requestCode);

        void removeFromEditorContainer(View view);

        ComposerToolbar getToolbar();

        void suspendEditor();

        void onModalStateChanged(boolean visible);
    }

    private final Context context;
    private final InputListener listener;
    private final List<ScreenModule> screens = new ArrayList<>();

    public InputController(Context context, InputListener listener) {
        this.context = context;
        this.listener = listener;
    }

    Context getContext() {
        return context;
    }

    InputListener getListener() {
        return listener;
    }

    private ScreenModule top() {
        return screens.get(screens.size() - 1);
    }

    public void openScreen(ScreenModule module, Bundle args, ScreenModule.PickerCallback callback) {
        if (screens.isEmpty()) {
            listener.suspendEditor();
        } else {
            top().onPause();
        }
        screens.add(module);
        View view = module.start(this, listener.getElementsContainer(), args, callback);
        listener.addToEditorContainer(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Animation enter = module.getEnterAnimation();
        if (enter != null) {
            view.startAnimation(enter);
        }
        module.onStart(args != null ? args : new Bundle());
        listener.getToolbar().setConfig(module.getToolbarConfig());
        module.onResume();
    }

    void finish(ScreenModule module, int resultCode, Bundle data) {
        if (!screens.remove(module)) {
            return;
        }
        module.onPause();
        removeView(module);
        if (screens.isEmpty()) {
            listener.onModalStateChanged(false);
        } else {
            listener.getToolbar().setConfig(top().getToolbarConfig());
            top().onResume();
        }
        module.deliver(resultCode, data);
    }

    private void removeView(ScreenModule module) {
        final View view = module.getView();
        Animation exit = module.getExitAnimation();
        if (exit == null) {
            listener.removeFromEditorContainer(view);
            return;
        }
        exit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.removeFromEditorContainer(view);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(exit);
    }

    public void applyColorScheme(UiColorScheme scheme) {
        for (ScreenModule module : screens) {
            module.applyColorScheme(scheme);
        }
    }

    public void resume() {
        if (!screens.isEmpty()) {
            top().onResume();
        }
    }

    public void onPause() {
        if (!screens.isEmpty()) {
            top().onPause();
        }
    }

    /** Closes every module with result 0, the top one first. */
    public void cancel() {
        List<ScreenModule> open = new ArrayList<>(screens);
        for (int i = open.size() - 1; i >= 0; i--) {
            open.get(i).exit(0);
        }
    }

    /** Drops every module without a result. */
    public void reset() {
        for (ScreenModule module : screens) {
            module.onPause();
            listener.removeFromEditorContainer(module.getView());
        }
        screens.clear();
    }

    public boolean consumesBackPress() {
        return !screens.isEmpty();
    }

    public void handleBackPress() {
        top().exit(0);
    }
}
