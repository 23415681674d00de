/*
 * Decides per composer tool whether it is offered: screenshot and sketch follow feature flags,
 * image follows ImageSupport for the context, and any other tool is always available.
 */
package app.ui.util2;

import android.content.Context;

import com.selrovia.writenow.composer.model.Tool;

import app.config.FeatureFlags;
import media.ImageSupport;

public abstract class ToolAvailability {

    public static boolean isToolAvailable(Context context, Tool tool) {
        switch (tool) {
            case SCREENSHOT: return FeatureFlags.isFeatureThetaEnabled();
            case SKETCH: return FeatureFlags.isFeatureIotaEnabled();
            case IMAGE: return ImageSupport.isAvailable(context);
            default: return true;
        }
    }
}
