/*
 * Animates a view's layout height or width linearly from start to finish pixels, writing each
 * frame's value into its layout params and requesting layout.
 */
package com.selrovia.writenow.userinterface.components;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class StretchAnimation extends Animation {
    private View view;
    private int start;
    private int finish;
    private boolean stretchHeight;

    public StretchAnimation(View view, boolean stretchHeight, int duration, int start, int finish) {
        this.view = view;
        this.stretchHeight = stretchHeight;
        this.start = start;
        this.finish = finish;
        setDuration(duration);
    }

    /**
     * For start 100, finish 300 and interpolated time 0.25, the size becomes 100 + 200 * 0.25 =
     * 150.
     */
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (stretchHeight) {
            view.getLayoutParams().height = (int)(start + (finish - start) * interpolatedTime);
        } else {
            view.getLayoutParams().width = (int)(start + (finish - start) * interpolatedTime);
        }
        view.requestLayout();
    }

    public void initialize(int pWidth, int pHeight, int pParentWidth, int pParentHeight) {
        super.initialize(pWidth, pHeight, pParentWidth, pParentHeight);
    }

    /**
     * Tells the animation system the view's bounds change while it runs.
     */
    public boolean willChangeBounds() {
        return true;
    }
}
