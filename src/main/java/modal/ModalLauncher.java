/*
 * The composer's upsell for the image tool, a Plus feature: DialogHelper shows the artwork, title
 * and message in the given dialog, and the callback gets the Plus shop intent.
 */
package modal;

import com.selrovia.writenow.R;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.ui.util.DimensionUtils;

public final class ModalLauncher {

    private ModalLauncher() {
    }

    public static void show(MessageDialog dialog, DialogHelper.DialogCallback callback) {
        DialogHelper.show(dialog, "composer_image_upsell",
                DimensionUtils.dpToPx(144),
                R.drawable.ic_photo_white_24dp,
                R.string.composer_image_upsell_title,
                R.string.composer_image_upsell_message,
                callback);
    }
}
