/*
 * The one-time note-colour prompt on a new note (PreferenceKeys.noteColorsUpsellHasShown): with
 * Plus it opens the colour picker, without it the note-colour upsell, whose shop intent goes to
 * onShop.
 */
package picker;

import android.content.Context;
import android.content.Intent;

import app.config.FeatureFlags;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import preferences.PreferenceKeys;
import preferences.PrefsStore;

public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static boolean shouldShow(Context context) {
        return !PrefsStore.getBoolean(context, PreferenceKeys.noteColorsUpsellHasShown);
    }

    public static void show(Context context, Function0<Unit> onTry, Function1<Intent, Unit> onShop) {
        PrefsStore.edit(context).putBoolean(PreferenceKeys.noteColorsUpsellHasShown, true).apply();
        if (FeatureFlags.isNoteColorEnabled()) {
            onTry.invoke();
        } else {
            ActivityPicker.show(context, onShop::invoke);
        }
    }
}
