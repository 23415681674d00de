/*
 * Shows the cloud backup upsell dialog through DialogHelper under the key cloud_backup_upsell,
 * passing 128dp in pixels, a setup graphic, the title and message strings, and the caller's
 * callback.
 */
package app.upsell;

import android.content.Context;

import app.dialog.DialogHelper;
import app.ui.util.DimensionUtils;
import com.selrovia.writenow.R;

public final class CloudBackupUpsell {
    public static final CloudBackupUpsell INSTANCE = new CloudBackupUpsell();

    private CloudBackupUpsell() {
    }

    public static void show(Context context, DialogHelper.DialogCallback callback) {
        DialogHelper.show(context, "cloud_backup_upsell", DimensionUtils.dpToPx(128), R.drawable.graphic_google_drive_setup, R.string.cloud_backup_upsell_title, R.string.cloud_backup_upsell_message, callback);
    }
}
