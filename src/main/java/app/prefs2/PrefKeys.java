/*
 * Declares every typed preference key as a constant, each created once when the interface is
 * initialized. The first argument is the storage name under which PreferenceEditor writes, grouped
 * by a slash prefix. The second is the default the key reports. Stored values are found only by
 * these strings, so two constants with the same string would read and write one entry. Changing a
 * constant's type leaves any value already stored under that string with its old type.
 */
package app.prefs2;

import com.selrovia.writenow.composer.util.NewNoteTitleCreator;

import com.selrovia.writenow.settings.general.ImageQualitySettings;

/**
 * These are all preference keys used by the app. The actual type should come from the {@link PreferenceKey} object
 * specified here, and the value for that property is the default value if nothing has been set yet.
 */
public interface PrefKeys {
  /**
   * getDefaultValue returns null for this key and every other string key given null, so a read
   * before any write must handle null.
   */
  PreferenceKey.StringKey installationId = PreferenceKeyFactory.stringKey("app/installation_id", null);
  PreferenceKey.LongKey installationTimestamp = PreferenceKeyFactory.longKey("app/installation_timestamp", 0L);
  PreferenceKey.StringKey deviceName = PreferenceKeyFactory.stringKey("app/device_name", null);
  /**
   * The default 2 is a raw int. Neither this interface nor PreferenceEditor.putInt checks a range,
   * so any int can be written, and the same holds for every int key here.
   */
  PreferenceKey.IntKey sortMethod = PreferenceKeyFactory.intKey("app/sort_method", 2);
  PreferenceKey.BooleanKey sortFolderLast = PreferenceKeyFactory.booleanKey("app/sort_folder_last", false);
  /**
   * The int literal 0 widens to 0L, so this key and the other long keys given 0 have the same
   * default as those given 0L.
   */
  PreferenceKey.LongKey reviewReminderTimestamp = PreferenceKeyFactory.longKey("app/review_reminder_timestamp", 0);
  PreferenceKey.LongKey nextReminderAlarmTimestamp = PreferenceKeyFactory.longKey("app/next_reminder_alarm_timestamp", 0);

  /**
   * Both nowpad debug timestamps below default to 0, like every other timestamp key in this
   * interface except internalRemoteConfigsLastReloaded.
   */
  PreferenceKey.BooleanKey nowpadEnabled = PreferenceKeyFactory.booleanKey("nowpad/enabled", false);
  PreferenceKey.IntKey nowpadHotspotEdge = PreferenceKeyFactory.intKey("nowpad/hotspot_edge", 1);
  PreferenceKey.IntKey nowpadHotspotPosition = PreferenceKeyFactory.intKey("nowpad/hotspot_position", 50);
  PreferenceKey.IntKey nowpadHotspotThickness = PreferenceKeyFactory.intKey("nowpad/hotspot_thickness", 50);
  PreferenceKey.IntKey nowpadHotspotLength = PreferenceKeyFactory.intKey("nowpad/hotspot_length", 100);
  PreferenceKey.LongKey nowpadDefaultFolder = PreferenceKeyFactory.longKey("nowpad/default_folder", 0);
  PreferenceKey.StringKey nowpadPinnedNote = PreferenceKeyFactory.stringKey("nowpad/pinned_note", null);
  PreferenceKey.BooleanKey nowpadLastNote = PreferenceKeyFactory.booleanKey("nowpad/last_note", true);
  PreferenceKey.StringKey nowpadLastOpenedNote = PreferenceKeyFactory.stringKey("nowpad/last_opened_note", null);
  PreferenceKey.BooleanKey nowpadHideNotifShowHint = PreferenceKeyFactory.booleanKey("nowpad/hide_notif_show_hint", true);
  PreferenceKey.BooleanKey nowpadDebugHighlight = PreferenceKeyFactory.booleanKey("nowpad/debug_highlight", false);
  PreferenceKey.LongKey nowpadDebugLastEnabled = PreferenceKeyFactory.longKey("nowpad/debug_last_enabled", 0);
  PreferenceKey.LongKey nowpadDebugLastDisabled = PreferenceKeyFactory.longKey("nowpad/debug_last_disabled", 0);

  PreferenceKey.StringKey generalRootName = PreferenceKeyFactory.stringKey("general/root_name", null);
  /**
   * The default is the enum constant's name() text, evaluated when the interface initializes.
   * Renaming DATE_TIME changes the default, but values already stored keep the old name.
   */
  PreferenceKey.StringKey generalNewNoteTitle = PreferenceKeyFactory.stringKey("general/new_note_title", NewNoteTitleCreator.TitleStyle.DATE_TIME.name());
  PreferenceKey.BooleanKey generalPinAsOngoing = PreferenceKeyFactory.booleanKey("general/pin_as_ongoing", true);
  PreferenceKey.BooleanKey generalShowNewNoteTypes = PreferenceKeyFactory.booleanKey("general/show_new_note_types", false);
  PreferenceKey.BooleanKey generalIncludeTrashInRecentNotes = PreferenceKeyFactory.booleanKey("general/include_trash_in_recent_notes", true);
  PreferenceKey.BooleanKey generalIncludeTrashInSearch = PreferenceKeyFactory.booleanKey("general/include_trash_in_search", true);
  PreferenceKey.BooleanKey generalEditorLinesEnabled = PreferenceKeyFactory.booleanKey("general/editor_lines_enabled", true);
  /**
   * Follows the same pattern: the default is DEFAULT_QUALITY.name(), so renaming that constant
   * changes the default text while stored values keep the earlier name.
   */
  PreferenceKey.StringKey generalDefaultImageImportQuality = PreferenceKeyFactory.stringKey("general/default_image_import_quality", ImageQualitySettings.DEFAULT_QUALITY.name());

  PreferenceKey.BooleanKey remindersDefaultSticky = PreferenceKeyFactory.booleanKey("reminders/default_sticky", false);
  PreferenceKey.BooleanKey remindersHighPriority = PreferenceKeyFactory.booleanKey("reminders/high_priority", false);

  PreferenceKey.BooleanKey cloudBackupAccountLinked = PreferenceKeyFactory.booleanKey("cloud_backup/account_linked", false);
  /**
   * The account label and folder name default to "", while the folder id defaults to null, so only
   * the id key reports null before a write.
   */
  PreferenceKey.StringKey cloudBackupAccountLabel = PreferenceKeyFactory.stringKey("cloud_backup/account_label", "");
  PreferenceKey.StringKey cloudBackupFolderId = PreferenceKeyFactory.stringKey("cloud_backup/folder_id", null);
  PreferenceKey.StringKey cloudBackupFolderName = PreferenceKeyFactory.stringKey("cloud_backup/folder_name", "");
  PreferenceKey.BooleanKey cloudBackupAutomaticBackupsEnabled = PreferenceKeyFactory.booleanKey("cloud_backup/automatic_backups_enabled", false);
  PreferenceKey.BooleanKey cloudBackupWifiOnlySync = PreferenceKeyFactory.booleanKey("cloud_backup/wifi_only_sync", true);
  PreferenceKey.BooleanKey cloudBackupNotifyOnComplete = PreferenceKeyFactory.booleanKey("cloud_backup/notify_on_complete", false);
  /**
   * The default of 72 hours is three days.
   */
  PreferenceKey.IntKey cloudBackupFrequencyHours = PreferenceKeyFactory.intKey("cloud_backup/frequency_hours", 72);
  /**
   * The default is 200,000,000 bytes, or 200 MB in decimal units. The L suffix makes this a long
   * literal, though the value would also fit in an int.
   */
  PreferenceKey.LongKey cloudBackupStorageLimitBytes = PreferenceKeyFactory.longKey("cloud_backup/storage_limit_bytes", 200000000L);
  PreferenceKey.LongKey cloudBackupStorageUsageBytes = PreferenceKeyFactory.longKey("cloud_backup/storage_usage_bytes", 0L);
  PreferenceKey.LongKey cloudBackupLastSync = PreferenceKeyFactory.longKey("cloud_backup/last_sync", 0L);
  PreferenceKey.LongKey cloudBackupLatestBackupSizeBytes = PreferenceKeyFactory.longKey("cloud_backup/latest_backup_size_bytes", 0L);
  PreferenceKey.LongKey cloudBackupLatestBackupTimestamp = PreferenceKeyFactory.longKey("cloud_backup/latest_backup_timestamp", 0);
  PreferenceKey.LongKey cloudBackupOldestBackupTimestamp = PreferenceKeyFactory.longKey("cloud_backup/oldest_backup_timestamp", 0);
  /**
   * Work status and its remark are stored as raw ints with defaults 1 and 0; this interface gives
   * those numbers no named values.
   */
  PreferenceKey.IntKey cloudBackupWorkStatus = PreferenceKeyFactory.intKey("cloud_backup/work_status", 1);
  PreferenceKey.IntKey cloudBackupWorkStatusRemark = PreferenceKeyFactory.intKey("cloud_backup/work_status_remark", 0);
  /**
   * The running flag and failed-attempt count are plain stored values. Nothing here resets them,
   * so they hold whatever was last written until overwritten or removed through
   * PreferenceEditor.remove.
   */
  PreferenceKey.BooleanKey cloudBackupWorkIsRunning = PreferenceKeyFactory.booleanKey("cloud_backup/work_is_running", false);
  PreferenceKey.IntKey cloudBackupWorkFailedAttempts = PreferenceKeyFactory.intKey("cloud_backup/work_failed_attempts", 0);
  PreferenceKey.StringKey cloudBackupWorkSyncSessionUri = PreferenceKeyFactory.stringKey("cloud_backup/work_sync_session_uri", null);
  PreferenceKey.StringKey cloudBackupWorkSnapshotFile = PreferenceKeyFactory.stringKey("cloud_backup/work_snapshot_file", null);
  PreferenceKey.LongKey cloudBackupWorkSnapshotTimestamp = PreferenceKeyFactory.longKey("cloud_backup/work_snapshot_timestamp", 0L);

  PreferenceKey.BooleanKey securityAllowEncryptionKeyBackup = PreferenceKeyFactory.booleanKey("security/allow_encryption_key_backup", true);

  /**
   * The default is the literal text "unknown" rather than null, so a read before any write gets a
   * non-null string.
   */
  PreferenceKey.StringKey plusEntitlementExpectedSku = PreferenceKeyFactory.stringKey("plus/entitlement_expected_sku", "unknown");
  PreferenceKey.IntKey plusEntitlementNotice = PreferenceKeyFactory.intKey("plus/entitlement_notice", 1);
  PreferenceKey.IntKey plusEntitlementCheckError = PreferenceKeyFactory.intKey("plus/entitlement_check_error", 0);
  PreferenceKey.StringKey plusAssociatedOrderId = PreferenceKeyFactory.stringKey("plus/associated_order_id", null);

  PreferenceKey.StringKey plusCampaignId = PreferenceKeyFactory.stringKey("plus_campaign/id", null);
  PreferenceKey.BooleanKey plusCampaignIsShowing = PreferenceKeyFactory.booleanKey("plus_campaign/is_showing", false);
  PreferenceKey.IntKey plusCampaignCurrentStep = PreferenceKeyFactory.intKey("plus_campaign/current_step", 0);
  PreferenceKey.LongKey plusCampaignCurrentStepTimestamp = PreferenceKeyFactory.longKey("plus_campaign/current_step_timestamp", 0L);

  PreferenceKey.BooleanKey privacyCrashReportingEnabled = PreferenceKeyFactory.booleanKey("privacy/crash_reporting_enabled", true);
  PreferenceKey.BooleanKey privacyUsageReportingEnabled = PreferenceKeyFactory.booleanKey("privacy/usage_reporting_enabled", true);

  PreferenceKey.IntKey legacyState = PreferenceKeyFactory.intKey("legacy/state", 3);
  PreferenceKey.BooleanKey legacyCanRemind = PreferenceKeyFactory.booleanKey("legacy/can_remind", true);

  PreferenceKey.BooleanKey nuxShouldShow = PreferenceKeyFactory.booleanKey("nux/should_show", true);

  PreferenceKey.BooleanKey composerChecklistReorderNuxShouldShow = PreferenceKeyFactory.booleanKey("composer/checklist_reorder_nux_should_show", true);
  PreferenceKey.BooleanKey composerChecklistShowCheckedCounterAsFraction = PreferenceKeyFactory.booleanKey("composer/checklist_show_checked_counter_as_fraction", true);
  PreferenceKey.BooleanKey composerNoteColorsUpsellHasShown = PreferenceKeyFactory.booleanKey("composer/note_colors_upsell_has_shown", false);

  PreferenceKey.StringKey feedbackEmail = PreferenceKeyFactory.stringKey("feedback/email", null);

  /**
   * The recovery id and lockbox alias default to null and the request timestamp to 0L, following
   * the null-string and zero-long pattern used throughout.
   */
  PreferenceKey.StringKey keyRecoveryId = PreferenceKeyFactory.stringKey("key_recovery/id", null);
  PreferenceKey.StringKey keyRecoveryLockboxAlias = PreferenceKeyFactory.stringKey("key_recovery/lockbox_alias", null);
  PreferenceKey.LongKey keyRecoveryRequestedTimestamp = PreferenceKeyFactory.longKey("key_recovery/requested_timestamp", 0L);

  PreferenceKey.BooleanKey internalChangesDetected = PreferenceKeyFactory.booleanKey("internal/changes_detected", false);
  /**
   * This is the only key defaulting to -1L rather than the 0 of the other timestamps, so a stored
   * 0 stays distinct from the default.
   */
  PreferenceKey.LongKey internalRemoteConfigsLastReloaded = PreferenceKeyFactory.longKey("internal/remote_configs_last_reloaded", -1L);
  PreferenceKey.StringKey internalCloudFunctionsEndpointHost = PreferenceKeyFactory.stringKey("internal/cloud_functions_endpoint_host", null);
  /**
   * The default -1 lies outside the TCP port range of 0 to 65535, so it cannot equal a real port.
   * The host beside it defaults to null.
   */
  PreferenceKey.IntKey internalCloudFunctionsEndpointPort = PreferenceKeyFactory.intKey("internal/cloud_functions_endpoint_port", -1);
}
