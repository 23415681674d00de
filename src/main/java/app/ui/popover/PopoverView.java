/*
 * Contract for popover views: root view, content clickability, enter and exit animators, and
 * attaching to an ActionSource.
 */
package app.ui.popover;

import android.animation.Animator;
import android.view.View;

import app.action.ActionSource;

public interface PopoverView {
    View getView();
    void setContentClickable(boolean clickable);
    Animator getEnterAnimation();
    Animator getExitAnimation();
    void attach(ActionSource actionSource);
}
