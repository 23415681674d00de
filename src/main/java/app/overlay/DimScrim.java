/*
 * A full-screen translucent window that dims what lies behind, fading in when added and fading out
 * before it removes itself. The shown flag makes repeated show or hide calls no-ops and keeps adds
 * and removes paired. It flips at once, while removal waits for the fade-out to finish.
 */
package app.overlay;

import app.ui.util.ViewAnimator;

import app.overlay2.ForegroundTypeCompat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.WindowManager;

import com.selrovia.writenow.ui.color.UiColor;

public class DimScrim extends View {

    /**
     * The default fade length; ComposerPanel sets it through setFadeDuration before first use.
     */
    private long fadeDuration = 400L;
    private boolean shown = false;
    private WindowManager.LayoutParams params;

    public DimScrim(Context context) {
        super(context);
        init();
    }

    private void init() {
        setBackgroundColor(UiColor.get(getResources(), 2131099797));
        setAlpha(0f);
        // Not touchable and not focusable, so touches and keys go to windows below. The
        // layout-in-screen, fullscreen and no-limits flags let it cover the whole display.
        params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                ForegroundTypeCompat.resolveWindowType(WindowManager.LayoutParams.TYPE_PHONE),
                (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS), PixelFormat.TRANSLUCENT);
    }

    private void removeFromWindow() {
        getWindowManager().removeView(this);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public void show() {
        if (shown) {
            return;
        }
        // The view starts at zero alpha from init, so it becomes visible only through the fade.
        getWindowManager().addView(this, params);
        ViewAnimator.fadeTo(this, 1f).withDuration(fadeDuration).showOnStart().start();
        shown = true;
    }

    public void hide() {
        if (!shown) {
            return;
        }
        // The view is removed from the window manager only when the fade to 0 ends.
        ViewAnimator.fadeTo(this, 0f).withDuration(fadeDuration).hideOnEnd().onEnd(this::removeFromWindow).start();
        shown = false;
    }

    public void setFadeDuration(long duration) {
        fadeDuration = duration;
    }

}
