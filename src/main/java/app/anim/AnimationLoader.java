/*
 * Static helpers that inflate two fixed animation resources through AnimationUtils.loadAnimation,
 * one for entering and one for exiting, against the caller's Context.
 */
package app.anim;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.selrovia.writenow.R;

public abstract class AnimationLoader {

    public static Animation loadEnterAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.module_enter);
    }

    public static Animation loadExitAnimation(Context context) {
        return AnimationUtils.loadAnimation(context, R.anim.module_exit);
    }
}
