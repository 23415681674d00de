package app.config;

import app.torvitor.PlusEntitlementManager;
import app.util.AppVersion;

/**
 * Feature switches; some of them follow the user's Plus entitlement.
 */
public abstract class FeatureFlags {
    /**
     * Flags returning false are off for every user; the others follow
     * PlusEntitlementManager.isEntitled() and so can change while the app runs.
     */
    public static boolean isFeatureAlphaEnabled() {
        return false;
    }

    public static boolean isFeatureBetaEnabled() {
        // Evaluated on each call, so a change in entitlement takes effect without restarting.
        return PlusEntitlementManager.isEntitled();
    }

    public static boolean isFeatureGammaEnabled() {
        return PlusEntitlementManager.isEntitled();
    }


    public static boolean isFeatureDeltaEnabled() {
        return false;
    }

    public static boolean isFeatureEpsilonEnabled() {
        return PlusEntitlementManager.isEntitled();
    }

    public static boolean isFeatureZetaEnabled() {
        return false;
    }

    public static boolean isFeatureEtaEnabled() {
        return PlusEntitlementManager.isEntitled();
    }


    public static boolean isFeatureThetaEnabled() {
        return false;
    }

    public static boolean isFeatureIotaEnabled() {
        return false;
    }

    public static boolean isNoteColorEnabled() {
        return PlusEntitlementManager.isEntitled();
    }

    public static boolean isRemindersEnabled() {
        return PlusEntitlementManager.isEntitled();
    }

    public static boolean isAppLockEnabled() {
        return PlusEntitlementManager.isEntitled();
    }

    public static boolean isCloudBackupEntitled() {
        return PlusEntitlementManager.isEntitled();
    }

    public static boolean isBackupMessagesEnabled() {
        return false;
    }

    /**
     * The development switches (internal settings, debug rows, endpoint override, debug banners)
     * follow the debug build.
     */
    public static boolean isEnabled() {
        return AppVersion.isDebugBuild();
    }
}
