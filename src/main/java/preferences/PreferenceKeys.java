/*
 * Declares every stored setting as a constant that pairs a slash-separated key with its value type
 * and a default, grouped by the prefix before the slash. The constants are built once, when the
 * interface is first used, through PreferenceFactory. PreferencesEditor writes values under each
 * constant's getKey() string, so the key string is the persistent identity: changing one points
 * the constant at a different stored entry, while the Java field names can change freely. Defaults
 * are only held here and read back through getDefaultValue.
 */
package preferences;

import static preferences.PreferenceFactory.newBooleanPreference;
import static preferences.PreferenceFactory.newIntPreference;
import static preferences.PreferenceFactory.newLongPreference;
import static preferences.PreferenceFactory.newStringPreference;

import com.selrovia.writenow.composer.util.NewNoteTitleCreator;
import com.selrovia.writenow.settings.general.CompressionSettings;

import preferences.Preference.BooleanPreference;
import preferences.Preference.IntPreference;
import preferences.Preference.LongPreference;
import preferences.Preference.StringPreference;

public interface PreferenceKeys {

    //
    // App
    //

    StringPreference installationId = newStringPreference("app/installation_id", null);
    /**
     * The timestamps in this group are longs whose default is 0.
     */
    LongPreference installationTimestamp = newLongPreference("app/installation_timestamp", 0);
    StringPreference deviceName = newStringPreference("app/device_name", null);
    /**
     * sortMethod, like the other int codes in this interface, is a plain int; this interface only
     * fixes its default, here 2.
     */
    IntPreference sortMethod = newIntPreference("app/sort_method", 2);
    BooleanPreference sortFolderLast = newBooleanPreference("app/sort_folder_last", false);
    LongPreference reviewReminderTimestamp = newLongPreference("app/review_reminder_timestamp", 0);
    LongPreference nextReminderAlarmTimestamp = newLongPreference("app/next_reminder_alarm_timestamp", 0);

    //
    // NOWPad
    //
    BooleanPreference nowpadEnabled = newBooleanPreference("nowpad/enabled", false);
    /**
     * Four int settings share the nowpad/ prefix: edge defaults to 1, and position, thickness and
     * length default to 50, 50 and 100.
     */
    IntPreference hotspotEdge = newIntPreference("nowpad/hotspot_edge", 1);
    IntPreference hotspotPosition = newIntPreference("nowpad/hotspot_position", 50);
    IntPreference hotspotThickness = newIntPreference("nowpad/hotspot_thickness", 50);
    IntPreference hotspotLength = newIntPreference("nowpad/hotspot_length", 100);
    /**
     * defaultFolder is a long with default 0, while pinnedNote and lastOpenedNote are strings
     * whose default is null.
     */
    LongPreference defaultFolder = newLongPreference("nowpad/default_folder", 0);
    StringPreference pinnedNote = newStringPreference("nowpad/pinned_note", null);
    BooleanPreference lastNote = newBooleanPreference("nowpad/last_note", true);
    StringPreference lastOpenedNote = newStringPreference("nowpad/last_opened_note", null);
    BooleanPreference hideNotifShowHint = newBooleanPreference("nowpad/hide_notif_show_hint", true);
    /**
     * The debug flag and its two timestamps share the group prefix, so they are stored alongside
     * the user settings.
     */
    BooleanPreference debugHighlight = newBooleanPreference("nowpad/debug_highlight", false);
    LongPreference debugLastEnabled = newLongPreference("nowpad/debug_last_enabled", 0);
    LongPreference debugLastDisabled = newLongPreference("nowpad/debug_last_disabled", 0);

    //
    // General
    //
    StringPreference rootName = newStringPreference("general/root_name", null);
    /**
     * This default, and the one for defaultImageImportQuality below, comes from an enum constant's
     * name(), so it is a string matching a constant of NewNoteTitleCreator.TitleStyle or
     * CompressionSettings; renaming the constant changes the default but not strings already
     * stored.
     */
    StringPreference newNoteTitle = newStringPreference("general/new_note_title", NewNoteTitleCreator.TitleStyle.DATE_TIME.name());
    BooleanPreference pinAsOngoing = newBooleanPreference("general/pin_as_ongoing", true);
    BooleanPreference showNewNoteTypes = newBooleanPreference("general/show_new_note_types", false);
    BooleanPreference includeTrashInRecentNotes = newBooleanPreference("general/include_trash_in_recent_notes", true);
    BooleanPreference includeTrashInSearch = newBooleanPreference("general/include_trash_in_search", true);
    BooleanPreference editorLinesEnabled = newBooleanPreference("general/editor_lines_enabled", true);
    StringPreference defaultImageImportQuality = newStringPreference("general/default_image_import_quality", CompressionSettings.DEFAULT_QUALITY.name());


    //
    // Reminders
    //
    BooleanPreference defaultSticky = newBooleanPreference("reminders/default_sticky", false);
    /**
     * Both reminder flags default to false.
     */
    BooleanPreference highPriority = newBooleanPreference("reminders/high_priority", false);

    //
    // Cloud Backups
    //

    BooleanPreference accountLinked = newBooleanPreference("cloud_backup/account_linked", false);
    /**
     * accountLabel and folderName default to the empty string while folderId defaults to null, so
     * the two kinds of unset value differ.
     */
    StringPreference accountLabel = newStringPreference("cloud_backup/account_label", "");
    StringPreference folderId = newStringPreference("cloud_backup/folder_id", null);
    StringPreference folderName = newStringPreference("cloud_backup/folder_name", "");
    BooleanPreference automaticBackupsEnabled = newBooleanPreference("cloud_backup/automatic_backups_enabled", false);
    BooleanPreference wifiOnlySync = newBooleanPreference("cloud_backup/wifi_only_sync", true);
    BooleanPreference notifyOnComplete = newBooleanPreference("cloud_backup/notify_on_complete", false);
    /**
     * The backup interval is stored in hours, with a default of 72.
     */
    IntPreference frequencyHours = newIntPreference("cloud_backup/frequency_hours", 72);
    /**
     * The byte counters and time values in this group are longs; all except storageLimitBytes
     * default to 0.
     */
    LongPreference storageLimitBytes = newLongPreference("cloud_backup/storage_limit_bytes", 200000000);
    LongPreference storageUsageBytes = newLongPreference("cloud_backup/storage_usage_bytes", 0);
    LongPreference lastSync = newLongPreference("cloud_backup/last_sync", 0);
    LongPreference latestBackupSizeBytes = newLongPreference("cloud_backup/latest_backup_size_bytes", 0);
    LongPreference latestBackupTimestamp = newLongPreference("cloud_backup/latest_backup_timestamp", 0);
    LongPreference oldestBackupTimestamp = newLongPreference("cloud_backup/oldest_backup_timestamp", 0);
    /**
     * workStatus and workStatusRemark are int codes with defaults 1 and 0. The work_ keys below
     * them keep a running flag, a failure count, a session string, a snapshot file name and its
     * timestamp together under one prefix.
     */
    IntPreference workStatus = newIntPreference("cloud_backup/work_status", 1);
    IntPreference workStatusRemark = newIntPreference("cloud_backup/work_status_remark", 0);
    BooleanPreference workIsRunning = newBooleanPreference("cloud_backup/work_is_running", false);
    BooleanPreference workScheduled = newBooleanPreference("cloud_backup/work_scheduled", false);
    IntPreference workFailedAttempts = newIntPreference("cloud_backup/work_failed_attempts", 0);
    StringPreference workSyncSessionUri = newStringPreference("cloud_backup/work_sync_session_uri", null);
    StringPreference workSnapshotFile = newStringPreference("cloud_backup/work_snapshot_file", null);
    LongPreference workSnapshotTimestamp = newLongPreference("cloud_backup/work_snapshot_timestamp", 0);
    BooleanPreference disabledPromotionDismissed = newBooleanPreference("cloud_backup/disabled_promotion_dismissed", false);

    //
    // Security
    //
    BooleanPreference allowEncryptionKeyBackup = newBooleanPreference("security/allow_encryption_key_backup", true);

    //
    // App Lock
    //
    StringPreference pinHash = newStringPreference("app_lock/pin_hash", null);
    /**
     * pinHash is a string with a null default, and pinLength is stored separately as an int with
     * default 0.
     */
    IntPreference pinLength = newIntPreference("app_lock/pin_length", 0);
    BooleanPreference deviceAuthEnabled = newBooleanPreference("app_lock/device_auth_enabled", false);
    /**
     * The attempt count and the timestamps for the attempt window, lockout and bypass go through
     * SharedPreferences, so they persist across process restarts.
     */
    IntPreference failedAttempts = newIntPreference("app_lock/failed_attempts", 0);
    LongPreference failedAttemptsStartTimestamp = newLongPreference("app_lock/failed_attempts_start_timestamp", 0);
    LongPreference lockoutUntilTimestamp = newLongPreference("app_lock/lockout_until_timestamp", 0);
    LongPreference timedBypassRequestedTimestamp = newLongPreference("app_lock/timed_bypass_requested_timestamp", 0);
    BooleanPreference timedBypassEnabled = newBooleanPreference("app_lock/timed_bypass_enabled", true);
    LongPreference lastUnlockTimestamp = newLongPreference("app_lock/last_unlock_timestamp", 0);
    LongPreference lastBackgroundTimestamp = newLongPreference("app_lock/last_background_timestamp", 0);
    /**
     * timeoutDurationMs is a duration in milliseconds rather than a timestamp, though it shares
     * the long type and the 0 default.
     */
    LongPreference timeoutDurationMs = newLongPreference("app_lock/timeout_duration_ms", 0);
    BooleanPreference allowRecentNotesInNowpad = newBooleanPreference("app_lock/allow_recent_notes_in_nowpad", true);
    BooleanPreference bypassNoticeShouldShow = newBooleanPreference("app_lock/bypass_notice_should_show", false);
    BooleanPreference obscureContentEnabled = newBooleanPreference("app_lock/obscure_content_enabled", true);

    //
    // Plus
    //
    StringPreference entitlementExpectedSku = newStringPreference("plus/entitlement_expected_sku", "unknown");
    /**
     * entitlementExpectedSku defaults to the literal "unknown" rather than null; the two int codes
     * beside it default to 1 and 0.
     */
    IntPreference entitlementNotice = newIntPreference("plus/entitlement_notice", 1);
    IntPreference entitlementCheckError = newIntPreference("plus/entitlement_check_error", 0);
    StringPreference associatedOrderId = newStringPreference("plus/associated_order_id", null);

    //
    // Plus Campaigns
    //
    StringPreference campaignId = newStringPreference("plus_campaign/id", null);
    /**
     * The campaign step is an int counter starting at 0, paired with its own long timestamp key.
     */
    BooleanPreference campaignIsShowing = newBooleanPreference("plus_campaign/is_showing", false);
    IntPreference campaignCurrentStep = newIntPreference("plus_campaign/current_step", 0);
    LongPreference campaignCurrentStepTimestamp = newLongPreference("plus_campaign/current_step_timestamp", 0);

    //
    // Privacy
    //
    BooleanPreference crashReportingEnabled = newBooleanPreference("privacy/crash_reporting_enabled", true);
    /**
     * Both reporting flags default to true.
     */
    BooleanPreference usageReportingEnabled = newBooleanPreference("privacy/usage_reporting_enabled", true);

    //
    // Legacy states
    //
    IntPreference legacyState = newIntPreference("legacy/state", 3);
    /**
     * legacyCanRemind defaults to true; legacyState above it defaults to 3.
     */
    BooleanPreference legacyCanRemind = newBooleanPreference("legacy/can_remind", true);
    StringPreference legacyDowngradeReason = newStringPreference("legacy/downgrade_reason", null);
    StringPreference legacyDowngradeUrl = newStringPreference("legacy/downgrade_url", null);

    //
    // NUX
    //
    BooleanPreference nuxShouldShow = newBooleanPreference("nux/should_show", true);

    /**
     * These keys use the composer/ prefix although they sit under the NUX heading; only the prefix
     * is part of what is stored.
     */
    BooleanPreference checklistReorderNuxShouldShow = newBooleanPreference("composer/checklist_reorder_nux_should_show", true);
    BooleanPreference checklistShowCheckedCounterAsFraction = newBooleanPreference("composer/checklist_show_checked_counter_as_fraction", true);
    BooleanPreference noteColorsUpsellHasShown = newBooleanPreference("composer/note_colors_upsell_has_shown", false);

    //
    // Feedback
    //
    StringPreference feedbackEmail = newStringPreference("feedback/email", null);

    //
    // Key Recovery
    //
    StringPreference keyRecoveryId = newStringPreference("key_recovery/id", null);
    /**
     * The recovery id, lockbox alias and request timestamp are grouped under key_recovery/.
     */
    StringPreference keyRecoveryLockboxAlias = newStringPreference("key_recovery/lockbox_alias", null);
    LongPreference keyRecoveryRequestedTimestamp = newLongPreference("key_recovery/requested_timestamp", 0);

    //
    // Internal
    //
    BooleanPreference internalChangesDetected = newBooleanPreference("internal/changes_detected", false);
    /**
     * Unlike the other timestamps this one defaults to -1, and the endpoint port likewise defaults
     * to -1 beside a null host.
     */
    LongPreference remoteConfigsLastReloaded = newLongPreference("internal/remote_configs_last_reloaded", -1);
    StringPreference cloudFunctionsEndpointHost = newStringPreference("internal/cloud_functions_endpoint_host", null);
    IntPreference cloudFunctionsEndpointPort = newIntPreference("internal/cloud_functions_endpoint_port", -1);
    /**
     * Both override flags default to false.
     */
    BooleanPreference plusEntitlementOverrideEnabled = newBooleanPreference("internal/plus_entitlement_override_enabled", false);
    BooleanPreference plusEntitlementOverrideValue = newBooleanPreference("internal/plus_entitlement_override_value", false);

}
