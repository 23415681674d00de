/*
 * What the composer core asks of the session that hosts it: banners, content changes, permission
 * and activity requests, and closing. app.composer.ComposerPresenter implements it.
 */
package host;

import android.content.Intent;

import com.selrovia.writenow.ui.banner.popover.PopoverBannerConfig;

public interface Bindings {
    void showBanner(PopoverBannerConfig spec);

    /** The note's content changed. */
    void onDataChanged();

    /** The host asks the user for the permissions and reports back under requestCode. */
    void onPermissionsResult(int requestCode, String[] permissions);

    void startIntentForResult(Intent intent, int requestCode);

    void closeComposer();
}
