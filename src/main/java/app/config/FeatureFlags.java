package app.config;

import app.billing.plus.PlusPurchaseHandler;

/**
 * Feature switches; some of them follow the user's Plus entitlement.
 */
public abstract class FeatureFlags {
    /**
     * Flags returning false are off for every user; the others follow
     * PlusPurchaseHandler.isEntitled() and so can change while the app runs.
     */
    public static boolean isFeatureAlphaEnabled() {
        return false;
    }

    public static boolean isFeatureBetaEnabled() {
        // Evaluated on each call, so a change in entitlement takes effect without restarting.
        return PlusPurchaseHandler.isEntitled();
    }

    public static boolean isFeatureGammaEnabled() {
        return PlusPurchaseHandler.isEntitled();
    }


    public static boolean isFeatureDeltaEnabled() {
        return false;
    }

    public static boolean isFeatureEpsilonEnabled() {
        return PlusPurchaseHandler.isEntitled();
    }

    public static boolean isFeatureZetaEnabled() {
        return false;
    }

    public static boolean isFeatureEtaEnabled() {
        return PlusPurchaseHandler.isEntitled();
    }


    public static boolean isFeatureThetaEnabled() {
        return false;
    }

    public static boolean isFeatureIotaEnabled() {
        return false;
    }
}
