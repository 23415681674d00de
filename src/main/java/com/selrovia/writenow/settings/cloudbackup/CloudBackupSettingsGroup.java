package com.selrovia.writenow.settings.cloudbackup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.InputType;
import android.view.View;

import shared.base.common.cloud.drive.auth.GoogleSignInHelper;
import shared.base.common.cloud.drive.client.CloudClient;
import shared.base.common.ui.modal.dialog.DialogBuilder;
import shared.base.common.ui.modal.dialog.Dialogs;
import shared.base.common.ui.modal.dialog.ProgressDialog;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.entitlement.Entitlements;
import com.selrovia.writenow.app.flags.PlusFlags;
import com.selrovia.writenow.app.format.TimeFormatter;
import com.selrovia.writenow.app.plus.shop.PlusShopActivity;
import com.selrovia.writenow.cloud.backup.BackupSetupWizardActivity;
import com.selrovia.writenow.cloud.backup.BackupFrequency;
import com.selrovia.writenow.cloud.backup.BackupFolderActions;
import com.selrovia.writenow.cloud.backup.BackupSession;
import com.selrovia.writenow.cloud.backup.folder.BackupFolderRef;
import com.selrovia.writenow.cloud.backup.explorer.BackupExplorer;
import com.selrovia.writenow.cloud.backup.worker.BackupScheduler;
import com.selrovia.writenow.data.task.AsyncRunner;
import tasks.ResultCallback;
import com.selrovia.writenow.data.util.StorageFormatter;
import preferences.PrefsStore;
import com.selrovia.writenow.settings.group.SectionRow;
import com.selrovia.writenow.settings.group.SettingsGroupBase;
import com.selrovia.writenow.settings.group.SettingsRow;
import com.selrovia.writenow.settings.group.ValueRow;
import com.selrovia.writenow.settings.group.row.NavigationValueBuilder;
import com.selrovia.writenow.settings.group.row.SettingsRowBuilder;
import com.selrovia.writenow.settings.group.row.TextValueBuilder;
import com.selrovia.writenow.settings.group.row.ToggleValueBuilder;
import com.selrovia.writenow.settings.prefs.PreferenceChangeEvent;
import preferences.PreferenceKeys;
import com.selrovia.writenow.ui.color.UiColor;
import app.graphics.ColorIconUtils;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.selrovia.writenow.ui.modal.extension.ListOptionDialog;
import com.selrovia.writenow.ui.modal.extension.ListOptionModal;
import com.selrovia.writenow.ui.modal.extension.TextInputDialog;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Settings section for cloud backup. Which rows appear depends on Plus availability, entitlement,
 * scheduler support, account setup and whether a folder is chosen, and that state is captured at
 * load time.
 */
public class CloudBackupSettingsGroup extends SettingsGroupBase {
    /**
     * Setup and folder changes can alter the row layout, so they go through refreshIfStateChanged.
     * Status and lock changes only need row values rebound.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener accountPrefsListener = PrefsStore.listen(
            this::onAccountPrefChanged, PreferenceKeys.accountLinked, PreferenceKeys.folderId);
    private final SharedPreferences.OnSharedPreferenceChangeListener backupPrefsListener = PrefsStore.listen(
            this::onBackupPrefChanged, PreferenceKeys.workStatus, PreferenceKeys.disabledPromotionDismissed);
    private BackupSession backupSession;
    /**
     * These snapshots record the state the current rows were built for. refreshIfStateChanged
     * compares against them to decide whether a full reload is needed.
     */
    private boolean backupReadyAtLoad;
    private boolean folderSetAtLoad;

    private final ResultCallback<BackupFolderRef> backupCallback = new ResultCallback<BackupFolderRef>() {
        @Override
        public void onError(int code) {
            // Code 1 skips the refresh; every other error code refreshes the rows.
            if (code != 1) refresh();
        }

        @Override
        public void onSuccess(BackupFolderRef folder) {
            DialogBuilder dialog = new DialogBuilder(getContext());
            dialog.setTitle(getString(R.string.settings_cloud_backup_folder_title));
            String message = getString(R.string.settings_cloud_backup_folder_chooser_folder_updated_message,
                    folder.getFolder().getName());
            dialog.setMessage(message);
            dialog.setPositiveButton(R.string.button_ok, null);
            dialog.show();
            refresh();
        }
    };

    @Override
    protected void bindRowValue(int id, SettingsRowBuilder builder) {
        // The folder, frequency and storage limit rows are disabled while plusLocked is set. The
        // toggles and the explore row stay enabled.
        final boolean locked = PrefsStore.getBoolean(getContext(), PreferenceKeys.disabledPromotionDismissed);
        switch (id) {
            case 8:
                builder.configure()
                        .enabled(!locked)
                        .value(TextValueBuilder.of(getFolderName()))
                        .build();
                break;
            case 9:
                builder.configure()
                        .enabled(!locked)
                        .value(TextValueBuilder.of(getFrequencySummary()))
                        .build();
                break;
            case 10:
                builder.configure()
                        .enabled(!locked)
                        .desc(getStorageLimitDescription())
                        .value(TextValueBuilder.of(getStorageLimitText()))
                        .build();
                break;
            case 4:
                builder.configure()
                        .desc(getExploreBackupsSummary())
                        .build();
                break;
            case 5:
                builder.configure()
                        .value(ToggleValueBuilder.of(isAutoBackupEnabled()))
                        .build();
                break;
            case 6:
                builder.configure()
                        .value(ToggleValueBuilder.of(isWifiOnlySync()))
                        .build();
                break;
            case 7:
                builder.configure()
                        .value(ToggleValueBuilder.of(isNotifyOnComplete()))
                        .build();
                break;
        }
    }

    @Override
    protected void bindRowSummary(SettingsRow row) {
        // Only the status row, id 1, gets a summary rebound on refresh.
        if (row instanceof ValueRow && ((ValueRow)row).getId() == 1) {
            ((ValueRow) row).setValue(getStatusSummary());
        }
    }

    public static boolean shouldShow() {
        return PlusFlags.isPlusAvailable() || Entitlements.isEntitled();
    }

    @Override
    public List<SettingsRow> loadRows() {
        // When Plus is available, only the upgrade row is shown and no backup session is created.
        // That leaves backupSession holding whatever the previous load set.
        if (PlusFlags.isPlusAvailable()) {
            List<SettingsRow> rows = ImmutableList.of(
                    SectionRow.of(getString(R.string.settings_section_cloud_backup), Icon.listSection(Icon.CLOUD)),
                    SettingsRowBuilder.create(3).configure()
                            .title(getString(R.string.settings_cloud_backup_plus_upgrade_title))
                            .desc(getString(R.string.settings_cloud_backup_plus_upgrade_description))
                            .value(NavigationValueBuilder.of())
                            .onClick(this::onPlusUpgradeClick)
                            .build()
            );
            return rows;
        }

        GoogleSignInAccount account = GoogleSignInHelper.getLastAccount(getContext());
        if (account != null) {
            // A session exists only when there is a signed-in account. Most actions below do
            // nothing while it is null.
            backupSession = new BackupSession(CloudClient.connect(getContext(), account));
        } else {
            backupSession = null;
        }

        // This must run after backupSession is assigned, because isBackupReady depends on it.
        backupReadyAtLoad = isBackupReady();
        folderSetAtLoad = hasBackupFolder();

        ImmutableList.Builder<SettingsRow> builder = ImmutableList.builder();
        builder.add(SectionRow.of(getString(R.string.settings_section_cloud_backup),
                Icon.listSection(Icon.CLOUD)));

        // When the user is not entitled or the scheduler is unsupported, only a status line is
        // shown, plus the unlink row if an account is already set up.
        if (!Entitlements.isEntitled() || !BackupScheduler.isSupported(getContext())) {
            builder.add(ValueRow.of(1, getStatusSummary()));
            if (backupReadyAtLoad) builder.add(buildUnlinkRow());
        } else if (!backupReadyAtLoad) {
            builder.add(SettingsRowBuilder.create(2).configure()
                    .title(getString(R.string.settings_cloud_backup_account_setup_title))
                    .desc(getString(R.string.settings_cloud_backup_account_setup_description))
                    .value(NavigationValueBuilder.of())
                    .onClick(this::onSetupClick)
                    .build());
        } else if (!folderSetAtLoad) {
            builder.add(SettingsRowBuilder.create(3).configure()
                    .title(getString(R.string.settings_cloud_backup_choose_folder_title))
                    .desc(getString(R.string.settings_cloud_backup_choose_folder_description))
                    .onClick(this::onChooseFolderClick)
                    .build());

            builder.add(buildUnlinkRow());
        } else {
            builder.add(
                    ValueRow.of(1, getStatusSummary()),
                    SettingsRowBuilder.create(5).configure()
                            .title(getString(R.string.settings_cloud_backup_enable_automatic_backups_title))
                            .desc(getString(R.string.settings_cloud_backup_enable_automatic_backups_description))
                            .value(ToggleValueBuilder.of(isAutoBackupEnabled()))
                            .onClick(this::onAutoBackupClick)
                            .build(),
                    SettingsRowBuilder.create(4).configure()
                            .title(getString(R.string.settings_cloud_backup_explore_backups_title))
                            .desc(getExploreBackupsSummary())
                            .value(NavigationValueBuilder.of())
                            .onClick(this::onExploreBackupsClick)
                            .build(),
                    SettingsRowBuilder.create(6).configure()
                            .title(getString(R.string.settings_cloud_backup_wifi_only_sync_title))
                            .value(ToggleValueBuilder.of(isWifiOnlySync()))
                            .onClick(this::onWifiOnlyClick)
                            .build(),
                    SettingsRowBuilder.create(7).configure()
                            .title(getString(R.string.settings_cloud_backup_notify_on_complete_title))
                            .value(ToggleValueBuilder.of(isNotifyOnComplete()))
                            .onClick(this::onNotifyClick)
                            .build(),
                    SettingsRowBuilder.create(8).configure()
                            .title(getString(R.string.settings_cloud_backup_folder_title))
                            .desc(getString(R.string.settings_cloud_backup_folder_description))
                            .value(TextValueBuilder.of(getFolderName()))
                            .onClick(this::onFolderClick)
                            .build(),
                    SettingsRowBuilder.create(9).configure()
                            .title(getString(R.string.settings_cloud_backup_frequency_title))
                            .desc(getString(R.string.settings_cloud_backup_frequency_description))
                            .value(TextValueBuilder.of(getFrequencySummary()))
                            .onClick(this::onFrequencyClick)
                            .build(),
                    SettingsRowBuilder.create(10).configure()
                            .title(getString(R.string.settings_cloud_backup_storage_limit_title))
                            .desc(getStorageLimitDescription())
                            .value(TextValueBuilder.of(getStorageLimitText()))
                            .onClick(this::onStorageLimitClick)
                            .build()
            );

            builder.add(buildUnlinkRow());
        }

        return builder.build();
    }

    /**
     * A folder counts as set whenever an id is stored, even if the folder name is absent.
     */
    private boolean hasBackupFolder() {
        return PrefsStore.getString(getContext(), PreferenceKeys.folderId) != null;
    }

    private String getAccountName() {
        return PrefsStore.getString(getContext(), PreferenceKeys.accountLabel);
    }

    private boolean isBackupReady() {
        return backupSession != null && PrefsStore.getBoolean(getContext(), PreferenceKeys.accountLinked);
    }

    @Override
    public void onPause() {
        PrefsStore.getPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(accountPrefsListener);
        PrefsStore.getPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(backupPrefsListener);
    }

    @Override
    public void onResume() {
        // The state may have changed while paused, with the listeners unregistered, so it is
        // checked before they are registered again.
        refreshIfStateChanged();
        PrefsStore.getPreferences(getContext()).registerOnSharedPreferenceChangeListener(accountPrefsListener);
        PrefsStore.getPreferences(getContext()).registerOnSharedPreferenceChangeListener(backupPrefsListener);
    }

    private void refreshIfStateChanged() {
        // Rows are reloaded only when readiness or folder presence has flipped since the last
        // load. Other changes keep the existing rows.
        if (isBackupReady() != backupReadyAtLoad ||
                hasBackupFolder() != folderSetAtLoad) {
            reloadRows();
        }
    }

    public CloudBackupSettingsGroup(Context context, Host host) {
        super(context, host);
    }

    private String getFolderName() {
        return PrefsStore.getString(getContext(), PreferenceKeys.folderName);
    }

    private String getStorageLimitText() {
        return StorageFormatter.format(PrefsStore.getLong(getContext(), PreferenceKeys.storageLimitBytes), true);
    }

    private String getStorageUsedText() {
        return StorageFormatter.format(PrefsStore.getLong(getContext(), PreferenceKeys.storageUsageBytes), true);
    }

    private String getStorageLimitDescription() {
        return getString(R.string.settings_cloud_backup_storage_limit_description,
                getStorageUsedText());
    }

    private String getStatusSummary() {
        if (!Entitlements.isEntitled()) {
            return getString(R.string.settings_cloud_backup_status_not_entitled);
        }

        if (!BackupScheduler.isSupported(getContext())) {
            return getString(R.string.settings_cloud_backup_status_client_version);
        }

        int status = PrefsStore.getInt(getContext(), PreferenceKeys.workStatus);
        // With auto backup off, every status reads as backups-off except 5, which stays visible so
        // repeated failures are still reported.
        if (!isAutoBackupEnabled() && status != 5) {
            return getString(R.string.settings_cloud_backup_status_backups_off);
        }

        switch (status) {
            case 1:
                long lastSync = PrefsStore.getLong(getContext(), PreferenceKeys.lastSync);
                // A last sync time of 0 means no sync has been recorded, so the status is shown
                // without a time.
                return lastSync == 0 ? getString(R.string.settings_cloud_backup_status_idle)
                        : getString(R.string.settings_cloud_backup_status_idle_with_last_sync,
                        TimeFormatter.format(lastSync));
            case 3:
                return formatStatus(R.string.settings_cloud_backup_status_syncing_running,
                        R.string.settings_cloud_backup_status_syncing_not_running);
            case 2:
                return formatStatus(R.string.settings_cloud_backup_status_creating_snapshot_running,
                        R.string.settings_cloud_backup_status_creating_snapshot_not_running);
            // The same string is used for both cases, so code 5 looks the same whether or not the
            // scheduler needs an update.
            case 5:
                return formatStatus(R.string.settings_cloud_backup_status_excessive_failures,
                        R.string.settings_cloud_backup_status_excessive_failures);
            default:
                return getString(R.string.settings_cloud_backup_status_error);
        }
    }

    private String getFrequencySummary() {
        int frequencyHours = getFrequencyPref();
        return formatFrequency(frequencyHours);
    }

    private SettingsRowBuilder buildUnlinkRow() {
        return SettingsRowBuilder.create(11).configure()
                .title(getString(R.string.settings_cloud_backup_account_unlink_title))
                .desc(getAccountName())
                .onClick(this::onUnlinkClick)
                .build();
    }

    private String getExploreBackupsSummary() {
        long lastSync = PrefsStore.getLong(getContext(), PreferenceKeys.latestBackupTimestamp);
        String summary = lastSync == 0
                ? getString(R.string.na)
                : TimeFormatter.format(lastSync);
        return getString(R.string.settings_cloud_backup_explore_backups_description, summary);
    }

    private boolean isAutoBackupEnabled() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.automaticBackupsEnabled);
    }

    private boolean isWifiOnlySync() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.wifiOnlySync);
    }

    private boolean isNotifyOnComplete() {
        return PrefsStore.getBoolean(getContext(), PreferenceKeys.notifyOnComplete);
    }

    private int getFrequencyPref() {
        return PrefsStore.getInt(getContext(), PreferenceKeys.frequencyHours);
    }

    private String formatFrequency(int frequencyHours) {
        // Below 48 the value is shown in hours. From 48 up it is shown in whole days, with the
        // remainder dropped, so 60 hours displays as 2 days.
        if (frequencyHours < 48) {
            return getContext().getResources().getQuantityString(R.plurals.hours, frequencyHours, frequencyHours);
        }
        int days = frequencyHours / 24;
        return getContext().getResources().getQuantityString(R.plurals.days, days, days);
    }

    private void onUnlinkConfirmed(DialogBuilder dialog) {
        unlinkAccount();
    }

    private static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog dialog = ProgressDialog.create(context, R.string.cloud_backup_progress_indeterminate_message);
        dialog.show();
        return dialog;
    }

    private void onSetupComplete(Optional<Object> result) {
        reloadRows();
    }

    private Optional<Object> runSetupTask() throws Exception {
        backupSession.setup();
        return Optional.absent();
    }

    private void confirmUnlinkAccount() {
        Dialogs.confirm(getContext(), R.string.settings_cloud_backup_account_unlink_title,
                R.string.settings_cloud_backup_account_unlink_confirm_message,
                R.string.settings_cloud_backup_account_unlink_confirm_button,
                this::onUnlinkConfirmed, R.string.button_cancel, null);
    }

    /**
     * Jobs are cancelled and the account is signed out before setup runs again on the existing
     * session. The rows reload once that finishes, or right away if there is no session.
     */
    private void unlinkAccount() {
        BackupScheduler.cancelAll(getContext());
        GoogleSignInHelper.signOut(getContext());
        if (backupSession != null) {
            runAsync(AsyncRunner.run(this::runSetupTask).onSuccess(this::onSetupComplete));
        } else {
            reloadRows();
        }
    }

    private void launchSetupWizard() {
        startActivity(new Intent(getContext(), BackupSetupWizardActivity.class));
    }

    /**
     * Despite its name, this loads storage values for the storage limit dialog. The progress
     * dialog is dismissed on both success and error.
     */
    private void runManualBackup() {
        if (backupSession != null) {
            ProgressDialog dialog = showProgressDialog(getContext());
            runAsync(AsyncRunner.run(this::loadStorageValues)
                    .onSuccess(result -> onStorageValuesLoaded(dialog, result))
                    .onError((error) -> dialog.dismiss()));
        }
    }

    private void changeBackupFolder() {
        if (backupSession != null) {
            BackupFolderActions.changeFolder(getContext(), PrefsStore.getString(getContext(), PreferenceKeys.folderId),
                    backupSession, getExecutor(), backupCallback);
        }
    }

    private void createBackupFolder() {
        if (backupSession != null) {
            BackupFolderActions.createFolder(getContext(), backupSession, getExecutor(), backupCallback);
        }
    }

    private void renameBackupFolder() {
        if (backupSession != null) {
            BackupFolderActions.renameFolder(getContext(), backupSession, getExecutor(), backupCallback);
        }
    }

    private void openBackupExplorer() {
        if (backupSession != null) {
            BackupExplorer.open(getContext(), backupSession, getExecutor());
        }
    }

    private void showFolderChooser() {
        DialogBuilder dialog = new DialogBuilder(getContext());
        Dialogs.showModal(dialog, R.string.settings_cloud_backup_folder_title,
                R.string.settings_cloud_backup_folder_chooser_message,
                R.string.button_cancel, null,
                ListOptionModal.create(ImmutableList.of(
                        ListOption.builder()
                                .id(1)
                                .icon(Icon.menu(Icon.PENCIL_OUTLINE))
                                .title(getString(R.string.settings_cloud_backup_folder_chooser_rename_title))
                                .description(getFolderName())
                                .build(),
                        ListOption.builder()
                                .id(2)
                                .icon(Icon.menu(Icon.FOLDER_OUTLINE))
                                .title(getString(R.string.settings_cloud_backup_folder_chooser_change_title))
                                .description(getString(R.string.settings_cloud_backup_folder_chooser_change_description))
                                .build(),
                        ListOption.builder()
                                .id(3)
                                .icon(Icon.menu(Icon.ADD_CIRCLE))
                                .title(getString(R.string.settings_cloud_backup_folder_chooser_new_title))
                                .description(getString(R.string.settings_cloud_backup_folder_chooser_new_description))
                                .build()
                        ), (option, modal) -> onFolderOptionSelected(dialog, option, modal)));
    }

    private void showFrequencyChooser() {
        int selectedFrequency = getFrequencyPref();
        ImmutableList.Builder<ListOption> builder = ImmutableList.builder();
        // Each option id is its frequency in hours, so the selected id is stored directly as the
        // frequency preference.
        for (int frequency : BackupFrequency.OPTIONS) {
            builder.add(ListOption.builder()
                    .id(frequency)
                    .title(getString(R.string.settings_cloud_backup_frequency_chooser_option_prefix,
                            formatFrequency(frequency)))
                    .selected(frequency == selectedFrequency)
                    .build());
        }
        DialogBuilder dialog = new DialogBuilder(getContext());
        ListOptionDialog modal = ListOptionDialog.create(builder.build());

        Dialogs.showModal(dialog, R.string.settings_cloud_backup_frequency_title,
                0, R.string.button_ok, (self) -> onFrequencySelected(modal, self), modal);
    }

    private void showStorageLimitDialog(long limit, long usage, long lastBackupSize,
                                        long minimum, long maximum) {
        // 20000000 bytes, which is 20 MB in decimal units, is the smallest limit
        // onStorageLimitEntered accepts. It is shown in the hint.
        String chunkSize = StorageFormatter.format(20000000L, true);
        String hint = getString(R.string.settings_cloud_backup_storage_limit_setter_hint, chunkSize);
        // The field shows and accepts the limit in megabytes
        TextInputDialog modal = TextInputDialog.create("" + limit / (1000 * 1000),
                hint, InputType.TYPE_CLASS_NUMBER);
        DialogBuilder dialog = new DialogBuilder(getContext());
        dialog.setTitle(R.string.settings_cloud_backup_storage_limit_title);
        String message = getString(R.string.settings_cloud_backup_storage_limit_setter_message,
                lastBackupSize == 0 ? getString(R.string.na)
                        : StorageFormatter.format(lastBackupSize, true),
                StorageFormatter.format(usage, true),
                StorageFormatter.format(minimum, true),
                StorageFormatter.format(maximum, true));
        dialog.setMessage(Html.fromHtml(message));
        dialog.setView(modal);
        // The dialog is not cancelable, so it closes only through its buttons. OK keeps it open
        // while the input is invalid.
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.button_ok, (self) -> onStorageLimitEntered(modal,
                usage, maximum, self));
        dialog.setNegativeButton(R.string.button_cancel, (self) -> self.dismiss());
        dialog.show();

        TextInputDialog.show(modal);
    }

    private void onAccountPrefChanged(PreferenceChangeEvent changeEvent) {
        refreshIfStateChanged();
    }

    private void onBackupPrefChanged(PreferenceChangeEvent changeEvent) {
        refresh();
    }

    private Optional<Object> loadStorageValues() throws Exception {
        long lastBackupSize = PrefsStore.getLong(getContext(), PreferenceKeys.latestBackupSizeBytes);
        long storageUsed = PrefsStore.getLong(getContext(), PreferenceKeys.storageUsageBytes);
        long storageLimit = PrefsStore.getLong(getContext(), PreferenceKeys.storageLimitBytes);
        // The fetch happens on the async runner. A null result yields absent, so no dialog is
        // shown.
        CloudClient.StorageInfo storageInfo = backupSession.storage().fetch(true);
        if (storageInfo == null) return Optional.absent();
        // Order matches the parameters of showStorageLimitDialog
        return Optional.of(new Long[] {
                storageLimit,
                storageUsed,
                lastBackupSize,
                storageInfo.getMin(),
                storageInfo.getMax(),
        });
    }

    private void onStorageValuesLoaded(ProgressDialog progressDialog, Optional<Object> result) {
        progressDialog.dismiss();
        if (result.isPresent()) {
            // The array layout is fixed by loadStorageValues: limit, used, last backup size,
            // minimum, maximum.
            Long[] values = (Long[]) result.get();
            showStorageLimitDialog(values[0], values[1], values[2], values[3], values[4]);
        }
    }

    private void onPlusUpgradeClick(View view) {
        startActivity(PlusShopActivity.createIntent(getContext(), "cloud-backup-setting"));
    }

    private void onSetupClick(View view) {
        launchSetupWizard();
    }

    private void onFrequencyClick(View view) {
        showFrequencyChooser();
    }

    private void onStorageLimitClick(View view) {
        runManualBackup();
    }

    private void onWifiOnlyClick(View view) {
        toggleWifiOnlySync();
    }

    private void toggleWifiOnlySync() {
        if (backupSession != null) {
            backupSession.setWifiOnly(!isWifiOnlySync());
            refresh();
        }
    }

    private void onNotifyClick(View view) {
        toggleNotifyOnComplete();
    }

    private void toggleNotifyOnComplete() {
        PrefsStore.edit(getContext()).putBoolean(PreferenceKeys.notifyOnComplete,
                !isNotifyOnComplete()).apply();
        refresh();
    }

    private void onAutoBackupClick(View view) {
        onAutoBackupToggle();
    }

    private void onAutoBackupToggle() {
        if (isAutoBackupEnabled()) {
            int status = PrefsStore.getInt(getContext(), PreferenceKeys.workStatus);
            // Statuses 1, 4 and 5 turn off without confirmation. Any other status asks the user
            // first.
            if (status == 1 || status == 4 || status == 5) {
                toggleAutoBackup();
            } else {
                Dialogs.confirm(getContext(), R.string.settings_cloud_backup_turn_off_warning_title,
                        R.string.settings_cloud_backup_turn_off_warning_message,
                        R.string.button_turn_off, this::onTurnOffConfirmed, R.string.button_cancel, null);
            }
        } else {
            toggleAutoBackup();
        }
    }

    private void onTurnOffConfirmed(DialogBuilder dialog) {
        toggleAutoBackup();
    }

    private void toggleAutoBackup() {
        if (backupSession != null) {
            backupSession.setAutoBackup(!isAutoBackupEnabled());
            refresh();
        }
    }

    private void onUnlinkClick(View view) {
        confirmUnlinkAccount();
    }

    private String formatStatus(int runningStatusId, int idleStatusId) {
        // While the scheduler needs an update, the running text is shown. Otherwise the idle text
        // includes the last error code and its label, if one exists.
        if (BackupScheduler.needsUpdate(getContext())) {
            return getString(runningStatusId);
        }
        int code = PrefsStore.getInt(getContext(), PreferenceKeys.workStatusRemark);
        int errorMessageId = BackupFrequency.getErrorLabelRes(code);
        // When there is no error label, an empty string is passed and trim removes the leftover
        // whitespace.
        return getString(idleStatusId, code, errorMessageId == 0 ? ""
                : getString(errorMessageId)).trim();
    }

    private void onFolderClick(View view) {
        showFolderChooser();
    }

    private void onExploreBackupsClick(View view) {
        openBackupExplorer();
    }

    private void onChooseFolderClick(View view) {
        changeBackupFolder();
    }

    private void onFrequencySelected(ListOptionDialog listOptionDialog, DialogBuilder dialog) {
        ListOption selected = listOptionDialog.getSelected();
        if (selected != null) {
            PrefsStore.edit(getContext()).putInt(PreferenceKeys.frequencyHours, selected.getId()).apply();
            refresh();
        }
    }

    private void onStorageLimitEntered(TextInputDialog textDialog, long usage, long maximum,
                                       DialogBuilder dialog) {
        try {
            // The typed value is in megabytes and is converted to bytes, so 50 becomes 50000000.
            long storageLimitMb = Long.parseLong(textDialog.getText()) * (1000 * 1000);
            // The lower bound is the greater of 20 MB and current usage, and the maximum itself is
            // excluded. A value of 0 or one below usage is rejected.
            if (storageLimitMb >= Math.max(20000000L, usage)
                    && storageLimitMb < maximum) {
                PrefsStore.edit(getContext()).putLong(PreferenceKeys.storageLimitBytes, storageLimitMb).apply();
                refresh();
                dialog.dismiss();
                return;
            }
        } catch (NumberFormatException e) {/** invalid input */}
        TextInputDialog.setTrailingIcon(textDialog, ColorIconUtils.tint(getContext().getResources(),
                Icon.inputField(Icon.WARNING), UiColor.RED));
    }

    private void onFolderOptionSelected(DialogBuilder dialog, ListOption selected, ListOptionModal modal) {
        // The chooser is dismissed before the action starts, because the folder actions open their
        // own UI.
        dialog.dismiss();
        switch (selected.getId()) {
            case 2:
                changeBackupFolder();
                break;
            case 3:
                createBackupFolder();
                break;
            case 1:
                renameBackupFolder();
                break;
        }
    }
}
