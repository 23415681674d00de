/*
 * The note-colour upsell: note colours are a Plus feature, so without it the colour menu shows
 * this dialog, whose callback gets the Plus shop intent.
 */
package picker;

import android.content.Context;

import com.selrovia.writenow.R;

import app.dialog.DialogHelper;
import app.ui.util.DimensionUtils;

public final class ActivityPicker {

    private ActivityPicker() {
    }

    public static void show(Context context, DialogHelper.DialogCallback callback) {
        DialogHelper.show(context, "note_colors_upsell",
                DimensionUtils.dpToPx(144),
                R.drawable.ic_palette_24dp,
                R.string.note_colors_upsell_title,
                R.string.note_colors_upsell_message,
                callback);
    }
}
