package app.telemetry;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.BundleBuilder;

import app.settings.SettingsStore;

import app.prefs.PrefKeys;

public abstract class AnalyticsEvents {


	// ================================================================ //
	// == UTILITIES

	public static void logEvent(Context context, String event, Bundle params) {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(context);
        analytics.logEvent(event, params);

	}

    public static void recordException(String message) {
	    // Wraps the message in a private exception type so these reports group separately from
	    // real crashes.
	    FirebaseCrashlytics.getInstance().recordException(new ReportedException(message));
    }


    // ================================================================ //
    // == EVENTS

    public static void logReminderSet(Context ctx) {
        // Events without parameters pass an empty bundle instead of null.
        logEvent(ctx, "reminder_set", Bundle.EMPTY);
    }

    public static void logCloudBackupSetUp(Context ctx, String service) {
        logEvent(ctx, "cloud_backup_set_up", BundleBuilder.create()
                .putString("service", service)
                .build());
    }

    public static void logCloudBackupAccountUnlinked(Context ctx) {
        logEvent(ctx, "cloud_backup_account_unlinked", Bundle.EMPTY);
    }

    public static void logCloudBackupComplete(Context ctx, long backupSize, long workDuration) {
        logEvent(ctx, "cloud_backup_complete", BundleBuilder.create()
                .putLong("backupSize", backupSize)
                .putLong("workDuration", workDuration)
                .build());
    }

    public static void logNowpadSession(Context context, long duration) {
        logEvent(context, "nowpad_session", BundleBuilder.create()
                .putLong("duration", duration)
                .build());
    }

    public static void logPlusShopVisit(Context ctx, String source) {
        logEvent(ctx, "plus_shop_visit", BundleBuilder.create()
                .putString("source", (source != null ? source : "unknown"))
                .build());
    }

    public static void logPlusFeatureAccessed(Context ctx, String source) {
        logEvent(ctx, "plus_feature_accessed", BundleBuilder.create()
                .putString("source", (source != null ? source : "unknown"))
                .putString("orderId", SettingsStore.getString(ctx, PrefKeys.ORDER_ID, "unknown"))
                .build());
    }

    public static void logLegacyMigration(Context ctx, int total, int failures, int encryptionKeysUpgraded) {
	    logEvent(ctx, "legacy_migration", BundleBuilder.create()
                .putInt("total", total)
                .putInt("failures", failures)
                .putInt("numEncryptionUpgrades", encryptionKeysUpgraded)
                .build());
    }

    public static void logPlusPurchaseComplete(Context context, String source) {
        logEvent(context, "plus_purchase_complete", BundleBuilder.create().
                putString("source", (source != null ? source : "unknown"))
                .build());
    }

    public static void logNoteColorSet(Context ctx, String colorSchemeId) {
        logEvent(ctx, "note_color_set", BundleBuilder.create()
                .putString("color", colorSchemeId)
                .build());
    }

    public static void logFeedback(Context ctx, boolean positive) {
        logEvent(ctx, "feedback", BundleBuilder.create()
                .putInt("liked", (positive ? 1 : -1))
                .build());
    }

    public static void logEncryptionKeyRecovered(Context ctx) {
        logEvent(ctx, "encryption_key_recovered", Bundle.EMPTY);
    }

    private static class ReportedException extends IllegalStateException {
        public ReportedException(String s) {
            super(s);
        }
    }

}
