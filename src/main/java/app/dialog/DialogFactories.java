/*
 * Shortcut that returns a DialogFactory bound to the given context.
 */
package app.dialog;

import android.content.Context;

public abstract class DialogFactories {

    public static DialogFactory create(Context context) {
        return DialogFactory.instance.create(context);
    }

}
