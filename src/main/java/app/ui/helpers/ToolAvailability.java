/*
 * Decides whether a composer tool can be offered. IMAGE and CAMERA both depend on MediaSupport for
 * the context, and SCREENSHOT and SKETCH on their feature flags. Any other tool is always
 * available.
 */
package app.ui.helpers;

import android.content.Context;

import app.config.FeatureFlags;
import app.media.MediaSupport;

import com.selrovia.writenow.composer.model.Tool;

public abstract class ToolAvailability {
    public static boolean isToolAvailable(Context context, Tool tool) {
        switch (tool) {
            case IMAGE:
            case CAMERA:
                return MediaSupport.isAvailable(context);
            case SCREENSHOT:
                return FeatureFlags.isFeatureThetaEnabled();
            case SKETCH:
                return FeatureFlags.isFeatureIotaEnabled();
            default:
                return true;
        }
    }
}
