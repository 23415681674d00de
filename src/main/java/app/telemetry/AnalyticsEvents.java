/*
 * Thin static wrappers over Firebase Analytics and Crashlytics. Each event method builds a
 * parameter Bundle and passes it to logEvent, which hands it to FirebaseAnalytics. init reads two
 * stored privacy preferences and switches collection on or off; the two setters persist a
 * preference and then rerun init, so the change takes effect at once. recordException sends a
 * non-fatal Crashlytics report carrying a message.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.BundleBuilder;

import preferences.PrefsStore;

import preferences.PreferenceKeys;

public abstract class AnalyticsEvents {


	// ================================================================ //
	// == UTILITIES

	public static void logEvent(Context context, String event, Bundle params) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(event, params);

	}

    /**
     * Overload for events without parameters; it sends Bundle.EMPTY.
     */
    public static void logEvent(Context context, String event) {
        logEvent(context, event, Bundle.EMPTY);
    }

    /**
     * Applies the privacy settings: usage reporting turns analytics collection on or off, crash
     * reporting does the same for crash reports.
     */
    public static void init(Context context) {
        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(
                PrefsStore.getBoolean(context, PreferenceKeys.usageReportingEnabled));
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(
                PrefsStore.getBoolean(context, PreferenceKeys.crashReportingEnabled));
    }

    public static void setCrashReportingEnabled(Context context, boolean enabled) {
        // The value is committed before init runs, so init reads the new setting.
        PrefsStore.edit(context).putBoolean(PreferenceKeys.crashReportingEnabled, enabled).commit();
        init(context);
    }

    public static void setUsageStatsEnabled(Context context, boolean enabled) {
        // Same pattern as the crash setting: persist the value first, then reapply through init.
        PrefsStore.edit(context).putBoolean(PreferenceKeys.usageReportingEnabled, enabled).commit();
        init(context);
    }

    /**
     * The message is wrapped in an exception created here, so the report's stack trace points at
     * this call.
     */
    public static void recordException(String message) {
	    FirebaseCrashlytics.getInstance().recordException(new ReportedException(message));
    }


    // ================================================================ //
    // == EVENTS

    public static void logReminderSet(Context ctx) {
        logEvent(ctx, "reminder_set", Bundle.EMPTY);
    }

    public static void logCloudBackupSetUp(Context ctx, String service) {
        // The service string is passed through unchanged, and null is not replaced.
        logEvent(ctx, "cloud_backup_set_up", BundleBuilder.create()
                .putString("service", service)
                .getBundle());
    }

    public static void logCloudBackupAccountUnlinked(Context ctx) {
        logEvent(ctx, "cloud_backup_account_unlinked", Bundle.EMPTY);
    }

    public static void logCloudBackupComplete(Context ctx, long backupSize, long workDuration) {
        // Both values are sent as longs exactly as the caller gives them.
        logEvent(ctx, "cloud_backup_complete", BundleBuilder.create()
                .putLong("backupSize", backupSize)
                .putLong("workDuration", workDuration)
                .getBundle());
    }

    public static void logNowpadSession(Context context, long duration) {
        logEvent(context, "nowpad_session", BundleBuilder.create()
                .putLong("duration", duration)
                .getBundle());
    }

    public static void logPlusShopVisit(Context ctx, String source) {
        // A null source becomes "unknown", so the parameter is always present.
        logEvent(ctx, "plus_shop_visit", BundleBuilder.create()
                .putString("source", (source != null ? source : "unknown"))
                .getBundle());
    }

    public static void logPlusFeatureAccessed(Context ctx, String source) {
        // Also attaches the stored order ID, or "unknown" when none is stored.
        logEvent(ctx, "plus_feature_accessed", BundleBuilder.create()
                .putString("source", (source != null ? source : "unknown"))
                .putString("orderId", PrefsStore.getString(ctx, PreferenceKeys.associatedOrderId, "unknown"))
                .getBundle());
    }

    public static void logLegacyMigration(Context ctx, int total, int failures, int encryptionKeysUpgraded) {
	    // The encryption upgrade count is sent under the key numEncryptionUpgrades.
	    logEvent(ctx, "legacy_migration", BundleBuilder.create()
                .putInt("total", total)
                .putInt("failures", failures)
                .putInt("numEncryptionUpgrades", encryptionKeysUpgraded)
                .getBundle());
    }

    public static void logPlusPurchaseComplete(Context context, String source) {
        logEvent(context, "plus_purchase_complete", BundleBuilder.create().
                putString("source", (source != null ? source : "unknown"))
                .getBundle());
    }

    public static void logNoteColorSet(Context ctx, String colorSchemeId) {
        logEvent(ctx, "note_color_set", BundleBuilder.create()
                .putString("color", colorSchemeId)
                .getBundle());
    }

    /**
     * Sends 1 for positive feedback and -1 for negative.
     */
    public static void logFeedback(Context ctx, boolean positive) {
        logEvent(ctx, "feedback", BundleBuilder.create()
                .putInt("liked", (positive ? 1 : -1))
                .getBundle());
    }

    public static void logEncryptionKeyRecovered(Context ctx) {
        logEvent(ctx, "encryption_key_recovered", Bundle.EMPTY);
    }

    public static void logScreen(Context ctx, String screen) {
        logEvent(ctx, "screen_view", BundleBuilder.create()
                .putString("screen", screen)
                .getBundle());
    }

    public static void logLockEnabled(Context ctx, String method) {
        logEvent(ctx, "app_lock_enabled", BundleBuilder.create()
                .putString("method", method)
                .getBundle());
    }

    public static void logLockDisabled(Context ctx) {
        logEvent(ctx, "app_lock_disabled", Bundle.EMPTY);
    }

    public static void logBypassStarted(Context ctx) {
        logEvent(ctx, "app_lock_bypass_started", Bundle.EMPTY);
    }

    public static void logShopRetry(Context ctx, String source) {
        logEvent(ctx, "plus_shop_retry", BundleBuilder.create()
                .putString("source", (source != null ? source : "unknown"))
                .getBundle());
    }

    /**
     * A private subclass, so these reports show as their own exception type.
     */
    private static class ReportedException extends IllegalStateException {
        public ReportedException(String s) {
            super(s);
        }
    }

}
