/*
 * Builds the cloud backup section of a settings screen as a list of rows whose shape depends on
 * entitlement, scheduler support, whether an account is linked and whether a backup folder is
 * stored. loadRows creates the BackupManager from the current account and records the linked and
 * folder state, while configureRow and bindRow refresh single rows from stored preferences
 * whenever notifyChanged runs. Two preference listeners are registered in onResume and removed in
 * onPause: account or folder changes reload the whole list only when the recorded state no longer
 * matches, and work-state changes only rebind rows. Click handlers open dialogs or start
 * background tasks that write preferences and then call notifyChanged or reload.
 */
package com.selrovia.writenow.cloud.settings;

import app.cloud.restore.CloudRestoreFlow;

import app.drive.DriveClient;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.InputType;
import android.view.View;

import preferences.PrefsStore;

import com.selrovia.writenow.cloud.backup.BackupSetupWizardActivity;
import com.selrovia.writenow.cloud.backup.BackupFolderMenu;
import com.selrovia.writenow.cloud.backup.BackupManager;
import com.selrovia.writenow.cloud.backup.BackupUtils;
import com.selrovia.writenow.cloud.backup.worker.BackupWorkScheduler;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListModalExtension;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import rows.RowGroup;
import rows.SectionRow;
import rows.SettingsRow;
import rows.ValueRow;

import rowbuilder.RowAction;
import rowbuilder.RowBuilder;
import rowbuilder.RowSubtitles;
import rowbuilder.ToggleState;

import preferences.Preference;
import preferences.PreferenceKeys;

import java.util.List;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;

import app.ui.dialog.OptionListPanel;
import app.ui.dialog.TextInputPanel;

import tasks.AsyncTask;
import tasks.ResultCallback;

import backup.BackupQuota;

import app.graphics.ColorIconUtils;

import app.file.FileSizes;

import app.util.TimeUtils;

import app.telemetry.AnalyticsEvents;

import app.config.FeatureFlags;

import app.torvitor.PlusEntitlementManager;

import app.auth.AccountManager;

import app.upsell.CloudBackupUpsell;

public class CloudBackupSettingsGroup extends RowGroup {
    /**
     * Built once in the constructor so the very same instance is registered in onResume and
     * unregistered in onPause; it listens on the linked flag and the root folder id.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener accountLinkListener;
    /**
     * Listens on the work state and the in-progress flag; any change only calls notifyChanged, so
     * the status row and the rows gated on a running backup redraw without a reload.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener workStatusListener;
    /**
     * Shared by the pick, rename and create folder flows, which receive it through
     * BackupFolderMenu.
     */
    private final ResultCallback backupCallback;
    /**
     * Replaced on every loadRows from the current account and null when there is none; every
     * action that needs it checks for null first, so those taps do nothing without an account.
     */
    private BackupManager backupManager;
    /**
     * State recorded in loadRows; refreshIfChanged compares the live values with this pair to tell
     * whether the set of rows must change.
     */
    private boolean wasAccountLinked;
    private boolean hadFolder;

    public CloudBackupSettingsGroup(Context context, RowGroup.RowGroupArgs args) {
        super(context, args);
        // Both watched keys lead to the same comparison in refreshIfChanged, so a change to either
        // key reloads only when the linked flag or folder presence actually differs from the
        // recorded state.
        this.accountLinkListener = PrefsStore.listen(key -> this.onAccountChanged(key), PreferenceKeys.accountLinked, PreferenceKeys.folderId);
        this.workStatusListener = PrefsStore.listen(key -> this.onWorkStatusChanged(key), PreferenceKeys.workStatus, PreferenceKeys.workIsRunning);
        this.backupCallback = new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // The result is cast to BackupQuota, so the folder flows must report a BackupQuota
                // on success or this cast throws ClassCastException.
                this.showFolderUpdated((BackupQuota) result);
            }

            // Names the folder in the message, then calls notifyChanged so
            // the folder row subtitle picks up the new name.
            public void showFolderUpdated(final BackupQuota folder) {
                final MessageDialog dialog = new MessageDialog(CloudBackupSettingsGroup.this.getContext());
                dialog.setTitle(CloudBackupSettingsGroup.this.getString(2131887246));
                dialog.setMessage(CloudBackupSettingsGroup.this.getString(2131887240, folder.getSource().getName()));
                dialog.setPositiveButton(2131886176, null);
                dialog.show();
                CloudBackupSettingsGroup.this.notifyChanged();
            }

            @Override
            public void onError(int code) {
                // Every error code except 1 redraws the rows; with code 1 the rows are left as
                // they are.
                if (code != 1) {
                    CloudBackupSettingsGroup.this.notifyChanged();
                }
            }
        };
    }

    /**
     * True when either an upgrade is offered, in which case loadRows shows only the section and a
     * connect row, or backup is entitled.
     */
    public static boolean shouldShow() {
        return PlusEntitlementManager.isPlusActive() || FeatureFlags.isCloudBackupEntitled();
    }

    /**
     * The key is ignored; both watched keys go through refreshIfChanged.
     */
    private void onAccountChanged(Preference key) {
        this.refreshIfChanged();
    }

    /**
     * The options dialog is dismissed before acting so the next folder dialog is not stacked on
     * it. Ids match those built in showBackupOptions: 1 renames, 2 picks a folder, 3 creates one;
     * any other id only dismisses.
     */
    private void onBackupOptionSelected(final MessageDialog dialog, ListOption option, ListModalExtension extension) {
        dialog.dismiss();
        final int id = option.getId();
        if (id != 1) {
            if (id != 2) {
                if (id == 3) {
                    this.promptNewFolder();
                }
            } else {
                this.openFolderPicker();
            }
        } else {
            this.showRenameFolderDialog();
        }
    }

    private void onFrequencyChosen(OptionListPanel optionListPanel, final MessageDialog dialog) {
        final ListOption selected = optionListPanel.getSelectedOption();
        if (selected != null) {
            // Option ids are the hour counts themselves, so the id is stored directly; with
            // nothing selected no value is written and the rows are not redrawn.
            PrefsStore.edit(this.getContext()).putInt(PreferenceKeys.frequencyHours, selected.getId()).apply();
            this.notifyChanged();
        }
    }

    /**
     * Runs off the main thread through AsyncTask.fromCallable in loadStorageUsage, which calls it
     * only when backupManager is non-null. The array order is limit, total, backup, drive used,
     * drive total, and onStorageLoaded reads it back by index, so both must change together. A
     * null storage usage yields absent, which leads to the error dialog.
     */
    private Optional fetchStorageInfo() {
        final long backupBytes = PrefsStore.getLong(this.getContext(), PreferenceKeys.latestBackupSizeBytes);
        final long totalBytes = PrefsStore.getLong(this.getContext(), PreferenceKeys.storageUsageBytes);
        final long limitBytes = PrefsStore.getLong(this.getContext(), PreferenceKeys.storageLimitBytes);
        final DriveClient.StorageUsage storageUsage = this.backupManager.getDrive().getStorageUsage(true);
        if (storageUsage == null) {
            return Optional.absent();
        }
        return Optional.of(new Long[] {limitBytes, totalBytes, backupBytes, storageUsage.getUsage(), storageUsage.getLimit()});
    }

    private void onStorageLoaded(ProgressDialog progressDialog, Optional result) {
        // The progress dialog is dismissed before either branch, so it never stays open after a
        // result.
        progressDialog.dismiss();
        if (result.isPresent()) {
            final Long[] array = (Long[]) result.get();
            this.showStorageLimitDialog(array[0], array[1], array[2], array[3], array[4]);
        }
        else {
            showErrorDialog(this.getContext());
        }
    }

    /**
     * Same outcome as an absent result: the error dialog shows and the progress dialog closes.
     */
    private void onStorageError(final ProgressDialog progressDialog, final Throwable t) {
        showErrorDialog(this.getContext());
        progressDialog.dismiss();
    }

    private void showStorageLimitDialog(final long limitBytes, final long totalBytes, final long backupBytes, long driveUsedBytes, long driveTotalBytes) {
        // The hint formats 20,000,000 bytes, the same floor that onStorageLimitEntered enforces.
        final String hint = this.getString(2131887267, FileSizes.formatSize(20000000L, true));
        // Pre-fills the current limit in whole MB; the division truncates, so 150,000,000 and
        // 150,500,000 bytes both show 150.
        final TextInputPanel inputPanel = TextInputPanel.create(String.valueOf(limitBytes / 1000000L), hint, InputType.TYPE_CLASS_NUMBER);
        final MessageDialog dialog = new MessageDialog(this.getContext());
        dialog.setTitle(2131887269);
        String backupSize;
        // A stored zero shows a placeholder string instead of a formatted size of zero.
        if (backupBytes == 0L) {
            backupSize = this.getString(2131887040);
        }
        else {
            backupSize = FileSizes.formatSize(backupBytes, true);
        }
        dialog.setMessage(Html.fromHtml(this.getString(2131887268, backupSize, FileSizes.formatSize(totalBytes, true), FileSizes.formatSize(driveUsedBytes, true), FileSizes.formatSize(driveTotalBytes, true))));
        dialog.addContent(inputPanel);
        // Auto-dismiss is off so that rejected input keeps the dialog open; onStorageLimitEntered
        // dismisses it only after saving.
        dialog.setDismissOnButton(false);
        // totalBytes is passed as the lower bound and driveTotalBytes as the upper bound.
        dialog.setPositiveButton(2131886176, messageDialog -> this.onStorageLimitEntered(inputPanel, totalBytes, driveTotalBytes, messageDialog));
        dialog.setNegativeButton(2131886161, Dialog::dismiss);
        dialog.show();
    }

    private void onStorageLimitEntered(final TextInputPanel textInputPanel, final long minBytes, final long maxBytes, final MessageDialog messageDialog) {
        // The input is in MB; it must be at least 20 MB and the current usage, and below the drive quota.
        try {
            // Example: input 50 gives 50,000,000 bytes, accepted when current usage is at most
            // that and the drive total is larger; input 10 gives 10,000,000, under the 20,000,000
            // floor, and is rejected.
            final long limitBytes = Long.parseLong(textInputPanel.getInputText()) * 1000000L;
            if (limitBytes >= Math.max(20000000L, minBytes) && limitBytes < maxBytes) {
                PrefsStore.edit(this.getContext()).putLong(PreferenceKeys.storageLimitBytes, limitBytes).apply();
                this.notifyChanged();
                messageDialog.dismiss();
                return;
            }
        }
        catch (NumberFormatException ex) {}
        // Nothing is saved on this path; the field gets a red-tinted warning icon and the dialog
        // stays open for another try.
        TextInputPanel.setTrailingDrawable(textInputPanel, ColorIconUtils.tint(this.getContext().getResources(), Icon.inputField(Icon.WARNING), UiColor.RED));
    }

    private void openFolderPicker() {
        if (this.backupManager != null) {
            // Passes the stored root folder id along with the manager and the shared callback.
            BackupFolderMenu.fetchBackupFolders(this.getContext(), PrefsStore.getString(this.getContext(), PreferenceKeys.folderId), this.backupManager, this.getAsyncTasks(), this.backupCallback);
        }
    }

    private void showRenameFolderDialog() {
        if (this.backupManager != null) {
            BackupFolderMenu.showRenameFolderDialog(this.getContext(), this.backupManager, this.getAsyncTasks(), this.backupCallback);
        }
    }

    private void promptNewFolder() {
        if (this.backupManager != null) {
            BackupFolderMenu.promptNewBackupFolder(this.getContext(), this.backupManager, this.getAsyncTasks(), this.backupCallback);
        }
    }

    private void launchSetupWizard() {
        // Opens BackupSetupWizardActivity; changes it makes while this group is paused are picked
        // up by refreshIfChanged in onResume.
        this.startActivity(new Intent(this.getContext(), BackupSetupWizardActivity.class));
    }

    private void openRestoreFlow() {
        if (this.backupManager != null) {
            // Reached from the last backup row; with no manager the tap does nothing.
            CloudRestoreFlow.startRestore(this.getContext(), this.backupManager, this.getAsyncTasks());
        }
    }

    private void forceBackupRun() {
        // Unlike openRestoreFlow this needs no manager and goes straight to the scheduler.
        BackupWorkScheduler.enqueueForcedRun(this.getContext());
    }

    private void showFrequencyPicker() {
        final int frequencyHours = this.getFrequencyHours();
        final ImmutableList.Builder<ListOption> options = ImmutableList.builder();
        // One option per entry in FREQUENCY_HOURS, its id the hour count; if the stored value is
        // not in that list, no option starts selected.
        for (final int hours : BackupUtils.frequencyHours) {
            options.add(ListOption.builder().setId(hours).setTitle(this.getString(2131887249, this.formatFrequency(hours))).setChecked(hours == frequencyHours).build());
        }
        final MessageDialog dialog = new MessageDialog(this.getContext());
        final OptionListPanel optionListPanel = OptionListPanel.create(options.build());
        DialogHelper.configureDialogWithContents(dialog, 2131887251, 0, 2131886176, messageDialog -> this.onFrequencyChosen(optionListPanel, messageDialog), optionListPanel);
    }

    private static void showErrorDialog(final Context context) {
        // Static so it can be used from the async error paths with only a Context.
        DialogHelper.showDialogWithCallback(context, 2131886214, 2131886256, 2131886176, null);
    }

    private static ProgressDialog showLoadingDialog(final Context context) {
        // The caller must dismiss the returned dialog; both storage handlers do so.
        final ProgressDialog progressDialog = ProgressDialog.createWithMessage(context, 2131886233);
        progressDialog.show();
        return progressDialog;
    }

    private void showBackupOptions() {
        final MessageDialog dialog = new MessageDialog(this.getContext());
        // Option 1 shows the stored folder name as its subtitle; the lambda hands the same dialog
        // to onBackupOptionSelected so it can be dismissed.
        DialogHelper.configureDialogWithContents(dialog, 2131887246, 2131887241, 2131886161, null, ListModalExtension.create(ImmutableList.of(ListOption.builder().setId(1).setIcon(Icon.menu(Icon.PENCIL_OUTLINE)).setTitle(this.getString(2131887244)).setDescription(this.getFolderName()).build(), ListOption.builder().setId(2).setIcon(Icon.menu(Icon.FOLDER_OUTLINE)).setTitle(this.getString(2131887239)).setDescription(this.getString(2131887238)).build(), ListOption.builder().setId(3).setIcon(Icon.menu(Icon.ADD_CIRCLE)).setTitle(this.getString(2131887243)).setDescription(this.getString(2131887242)).build()), (option, extension) -> this.onBackupOptionSelected(dialog, option, extension)));
    }

    private void showUnlinkConfirmation() {
        // Confirming leads to disconnectAccount; cancelling does nothing.
        DialogHelper.showDialogWithListeners(this.getContext(), 2131887231, 2131887229, 2131887228, messageDialog -> this.onUnlinkConfirmed(messageDialog), 2131886161, null);
    }

    private void onUnlinkConfirmed(final MessageDialog messageDialog) {
        this.disconnectAccount();
    }

    /**
     * Runs off the main thread; clears the manager's data and resets Analytics, and the absent
     * result is not used by onBackupCleared.
     */
    private Optional clearBackupData() {
        this.backupManager.clearBackupState();
        AnalyticsEvents.logCloudBackupAccountUnlinked(this.getContext());
        return Optional.absent();
    }

    private void onBackupCleared(final Optional result) {
        // With the account signed out, the reload runs loadRows again, which sets backupManager to
        // null and rebuilds the rows for an unlinked state.
        this.reload();
    }

    /**
     * Scheduled work is cancelled and the account signed out first; clearing then runs in the
     * background and the reload waits for it, or happens at once when there is no manager.
     */
    private void disconnectAccount() {
        BackupWorkScheduler.resetBackupState(this.getContext());
        AccountManager.signOut(this.getContext());
        if (this.backupManager != null) {
            this.track(AsyncTask.fromCallable(() -> this.clearBackupData()).onSuccess(result -> this.onBackupCleared(result)));
            return;
        }
        this.reload();
    }

    private SettingsRow buildUnlinkAccountRow() {
        // Builds row 12, which shows the account name and opens the unlink confirmation;
        // configureRow has no case for id 12, so its summary is set only when rows are loaded.
        return RowBuilder.create(12).edit().title(this.getString(2131887231)).subtitle(this.getAccountLabel()).onClick(view -> this.onUnlinkClick(view)).build();
    }

    private void refreshIfChanged() {
        // Only a change in linked state or in folder presence alters the set of rows, so only
        // those reload; switching from one folder id to another leaves the rows as they are.
        if (this.isAccountLinked() == this.wasAccountLinked && this.isFolderSelected() == this.hadFolder) {
            return;
        }
        this.reload();
    }

    // Turning the schedule off asks first, unless the work state is 1, 4 or 5.
    private void confirmToggleBackupScheduled() {
        if (this.isAutoBackupEnabled()) {
            final int workState = PrefsStore.getInt(this.getContext(), PreferenceKeys.workStatus);
            if (workState != 1 && workState != 4 && workState != 5) {
                DialogHelper.showDialogWithListeners(this.getContext(), 2131887271, 2131887270, 2131886187, messageDialog -> this.onScheduleDisableConfirmed(messageDialog), 2131886161, null);
                return;
            }
            this.toggleBackupScheduled();
            return;
        }
        // Turning the schedule on never asks for confirmation.
        this.toggleBackupScheduled();
    }

    private boolean isAccountLinked() {
        // Needs both a manager, which exists only when AccountManager returned an account, and the
        // stored linked flag.
        return this.backupManager != null && PrefsStore.getBoolean(this.getContext(), PreferenceKeys.accountLinked);
    }

    private boolean isFolderSelected() {
        // Any non-null id counts as a folder, including an empty string.
        return PrefsStore.getString(this.getContext(), PreferenceKeys.folderId) != null;
    }

    private String getAccountLabel() {
        return PrefsStore.getString(this.getContext(), PreferenceKeys.accountLabel);
    }

    private String getFolderName() {
        return PrefsStore.getString(this.getContext(), PreferenceKeys.folderName);
    }

    private String getLastBackupLabel() {
        final long lastBackupTime = PrefsStore.getLong(this.getContext(), PreferenceKeys.latestBackupTimestamp);
        String s;
        // A stored zero means no backup time is recorded and shows a placeholder instead of a
        // formatted time.
        if (lastBackupTime == 0L) {
            s = this.getString(2131887040);
        }
        else {
            s = TimeUtils.formatTime(lastBackupTime);
        }
        return this.getString(2131887236, s);
    }

    private boolean isWifiOnlySync() {
        return PrefsStore.getBoolean(this.getContext(), PreferenceKeys.wifiOnlySync);
    }

    private boolean isNotifyOnComplete() {
        return PrefsStore.getBoolean(this.getContext(), PreferenceKeys.notifyOnComplete);
    }

    private boolean isAutoBackupEnabled() {
        return PrefsStore.getBoolean(this.getContext(), PreferenceKeys.automaticBackupsEnabled);
    }

    private int getFrequencyHours() {
        return PrefsStore.getInt(this.getContext(), PreferenceKeys.frequencyHours);
    }

    private String getFrequencyLabel() {
        return this.formatFrequency(this.getFrequencyHours());
    }

    private void toggleWifiOnlySync() {
        if (this.backupManager != null) {
            // Goes through the manager rather than writing the preference here; the row redraws by
            // reading the WIFI_ONLY preference back.
            this.backupManager.setWifiOnlySync(!this.isWifiOnlySync());
            this.notifyChanged();
        }
    }

    private void toggleNotifyOnComplete() {
        // Written straight to preferences and needs no manager, unlike the Wi-Fi toggle.
        PrefsStore.edit(this.getContext()).putBoolean(PreferenceKeys.notifyOnComplete, !this.isNotifyOnComplete()).apply();
        this.notifyChanged();
    }

    private void toggleBackupScheduled() {
        // Flips whatever value is stored now, so a double tap ends where it began.
        BackupManager.setBackupScheduled(this.getContext(), !this.isAutoBackupEnabled());
        this.notifyChanged();
    }

    private void loadStorageUsage() {
        if (this.backupManager == null) {
            return;
        }
        // The progress dialog shows before the task starts; both the success and error handlers
        // dismiss it.
        final ProgressDialog progressDialog = showLoadingDialog(this.getContext());
        this.track(AsyncTask.fromCallable(() -> this.fetchStorageInfo()).onSuccess(result -> this.onStorageLoaded(progressDialog, result)).onError(error -> this.onStorageError(progressDialog, error)));
    }

    private void onFrequencyClick(View view) {
        this.showFrequencyPicker();
    }

    private void onStorageClick(View view) {
        this.loadStorageUsage();
    }

    private void onForceBackupClick(View view) {
        this.forceBackupRun();
    }

    private void onLastBackupClick(View view) {
        this.openRestoreFlow();
    }

    private void onConnectClick(View view) {
        // Hands over the context's startActivity as the way to open the screen.
        CloudBackupUpsell.show(this.getContext(), this.getContext()::startActivity);
    }

    private void onSetupClick(View view) {
        this.launchSetupWizard();
    }

    private void onFolderClick(View view) {
        this.openFolderPicker();
    }

    /**
     * Overload used by row 5; it goes through confirmToggleBackupScheduled, while the no-argument
     * version flips the schedule directly.
     */
    private void toggleBackupScheduled(View view) {
        this.confirmToggleBackupScheduled();
    }

    private void onWifiClick(View view) {
        this.toggleWifiOnlySync();
    }

    private void onNotifyClick(View view) {
        this.toggleNotifyOnComplete();
    }

    private void showBackupOptionsDialog(View view) {
        this.showBackupOptions();
    }

    private void onUnlinkClick(View view) {
        this.showUnlinkConfirmation();
    }

    private void onWorkStatusChanged(Preference key) {
        this.notifyChanged();
    }

    private void onScheduleDisableConfirmed(final MessageDialog messageDialog) {
        // Reached only after the user confirms in confirmToggleBackupScheduled.
        this.toggleBackupScheduled();
    }

    private String getStorageUsageLabel() {
        // Shown as the storage row summary through getStorageUsageSummary.
        return FileSizes.formatSize(PrefsStore.getLong(this.getContext(), PreferenceKeys.storageUsageBytes), true);
    }

    private String getStorageLimitLabel() {
        return FileSizes.formatSize(PrefsStore.getLong(this.getContext(), PreferenceKeys.storageLimitBytes), true);
    }

    private String getStorageUsageSummary() {
        return this.getString(2131887266, this.getStorageUsageLabel());
    }

    private String formatFrequency(final int hours) {
        // Under 48 hours the label is in hours, so 24 shows as 24 hours; from 48 on it is whole
        // days, truncated, so 72 gives 3 days and 60 gives 2.
        if (hours < 48) {
            return this.getContext().getResources().getQuantityString(2131755016, hours, new Object[] { hours });
        }
        final int days = hours / 24;
        return this.getContext().getResources().getQuantityString(2131755009, days, new Object[] { days });
    }

    private String backupStatusText(int shortRes, final int detailedRes) {
        // When the scheduler can run now, only the short string is shown; otherwise the detailed
        // string takes the status remark and an optional detail.
        if (BackupWorkScheduler.isWorkRunning(this.getContext())) {
            return this.getString(shortRes);
        }
        final int statusRemark = PrefsStore.getInt(this.getContext(), PreferenceKeys.workStatusRemark);
        final int detailRes = BackupUtils.messageIdForCode(statusRemark);
        String detail;
        // A detail resource of 0 means there is no extra detail, so an empty string is passed.
        if (detailRes == 0) {
            detail = "";
        }
        else {
            detail = this.getString(detailRes);
        }
        // trim strips whitespace from both ends, which an empty detail can leave behind.
        return this.getString(detailedRes, statusRemark, detail).trim();
    }

    private String getBackupStatusSummary() {
        // Checks run in order: no entitlement, no scheduler support, schedule off, then the stored
        // work state; the first match wins.
        if (!FeatureFlags.isCloudBackupEntitled()) {
            return this.getString(2131887263);
        }
        if (!BackupWorkScheduler.isClientVersionSupported(this.getContext())) {
            return this.getString(2131887256);
        }
        final int workState = PrefsStore.getInt(this.getContext(), PreferenceKeys.workStatus);
        // With the schedule off every state gives the same text except 5, which still reaches the
        // switch.
        if (!this.isAutoBackupEnabled() && workState != 5) {
            return this.getString(2131887255);
        }
        switch (workState) {
            default: {
                return this.getString(2131887259);
            }
            case 5: {
                // Both arguments are the same resource, so state 5 reads alike whether or not the
                // scheduler can run now.
                return this.backupStatusText(2131887260, 2131887260);
            }
            case 3: {
                return this.backupStatusText(2131887265, 2131887264);
            }
            case 2: {
                return this.backupStatusText(2131887258, 2131887257);
            }
            case 1: {
                final long lastSyncTime = PrefsStore.getLong(this.getContext(), PreferenceKeys.lastSync);
                // A zero last sync time has its own string instead of a formatted time.
                if (lastSyncTime == 0L) {
                    return this.getString(2131887261);
                }
                return this.getString(2131887262, TimeUtils.formatTime(lastSyncTime));
            }
        }
    }

    @Override
    public void onResume() {
        // Listeners are not registered while paused, so changes made meanwhile, such as in the
        // setup wizard, are caught by this check before listening resumes.
        this.refreshIfChanged();
        PrefsStore.getPreferences(this.getContext()).registerOnSharedPreferenceChangeListener(this.accountLinkListener);
        PrefsStore.getPreferences(this.getContext()).registerOnSharedPreferenceChangeListener(this.workStatusListener);
    }

    @Override
    public void onPause() {
        // Removes the same instances registered in onResume, so no callback reaches the group
        // while it is paused.
        PrefsStore.getPreferences(this.getContext()).unregisterOnSharedPreferenceChangeListener(this.accountLinkListener);
        PrefsStore.getPreferences(this.getContext()).unregisterOnSharedPreferenceChangeListener(this.workStatusListener);
    }

    @Override
    public List<SettingsRow> loadRows() {
        // When an upgrade is offered, only the section header and the connect row are shown, and
        // no manager or recorded state is set up.
        if (PlusEntitlementManager.isPlusActive()) {
            return ImmutableList.of(SectionRow.of(this.getString(2131887352), Icon.listSection(Icon.CLOUD)), RowBuilder.create(3).edit().title(this.getString(2131887254)).subtitle(this.getString(2131887253)).setWidget(RowAction.create()).onClick(view -> this.onConnectClick(view)).build());
        }
        if (!FeatureFlags.isCloudBackupEntitled()) {
            // Without entitlement an empty list is returned and a warning is logged with the shop
            // and entitlement flags.
            AnalyticsEvents.recordException("Cloud backup setting is attempting to show without entitlement, isShopEnabled? " + PlusEntitlementManager.isShopEnabled(this.getContext()) + ", hasV1Entitlement? " + PlusEntitlementManager.hasPlusSku(this.getContext()));
            return ImmutableList.of();
        }
        final Account account = AccountManager.getLinkedAccount(this.getContext());
        if (account != null) {
            this.backupManager = new BackupManager(DriveClient.create(this.getContext(), account));
        }
        else {
            this.backupManager = null;
        }
        // Must come after backupManager is set, since isAccountLinked reads it.
        this.wasAccountLinked = this.isAccountLinked();
        this.hadFolder = this.isFolderSelected();
        final ImmutableList.Builder<SettingsRow> rows = ImmutableList.builder();
        rows.add(SectionRow.of(this.getString(2131887352), Icon.listSection(Icon.CLOUD)));
        // Entitlement was already checked above, so here only scheduler support decides between
        // the full layout and the status-only layout.
        if (FeatureFlags.isCloudBackupEntitled() && BackupWorkScheduler.isClientVersionSupported(this.getContext())) {
            if (!this.wasAccountLinked) {
                // Unlinked accounts get only the setup row, with no status row and no row 12.
                return rows.add(RowBuilder.create(2).edit().title(this.getString(2131887227)).subtitle(this.getString(2131887226)).setWidget(RowAction.create()).onClick(view -> this.onSetupClick(view)).build()).build();
            }
            if (!this.hadFolder) {
                // Linked with no folder: a single row to choose a folder, followed by row 12.
                rows.add(RowBuilder.create(3).edit().title(this.getString(2131887233)).subtitle(this.getString(2131887232)).onClick(view -> this.onFolderClick(view)).build());
            }
            else {
                // Full layout: status row 1, then rows 5, 4, 6 to 11; configureRow and bindRow
                // refresh them later by these ids.
                rows.add(new SettingsRow[] {
                        ValueRow.create(1, this.getBackupStatusSummary()),
                        RowBuilder.create(5).edit().title(this.getString(2131887235)).subtitle(this.getString(2131887234)).setWidget(ToggleState.of(this.isAutoBackupEnabled())).onClick(view -> this.toggleBackupScheduled(view)).build(),
                        RowBuilder.create(4).edit().title(this.getString(2131887237)).subtitle(this.getLastBackupLabel()).setWidget(RowAction.create()).onClick(view -> this.onLastBackupClick(view)).build(),
                        RowBuilder.create(6).edit().title(this.getString(2131887272)).setWidget(ToggleState.of(this.isWifiOnlySync())).onClick(view -> this.onWifiClick(view)).build(),
                        RowBuilder.create(7).edit().title(this.getString(2131887252)).setWidget(ToggleState.of(this.isNotifyOnComplete())).onClick(view -> this.onNotifyClick(view)).build(),
                        RowBuilder.create(8).edit().title(this.getString(2131887246)).subtitle(this.getString(2131887245)).setWidget(RowSubtitles.of(this.getFolderName())).onClick(view -> this.showBackupOptionsDialog(view)).build(),
                        RowBuilder.create(9).edit().title(this.getString(2131887251)).subtitle(this.getString(2131887250)).setWidget(RowSubtitles.of(this.getFrequencyLabel())).onClick(view -> this.onFrequencyClick(view)).build(),
                        RowBuilder.create(10).edit().title(this.getString(2131887269)).subtitle(this.getStorageUsageSummary()).setWidget(RowSubtitles.of(this.getStorageLimitLabel())).onClick(view -> this.onStorageClick(view)).build(),
                        RowBuilder.create(11).edit().title(this.getString(2131887248)).subtitle(this.getString(2131887247)).onClick(view -> this.onForceBackupClick(view)).build() });
            }
            return rows.add(this.buildUnlinkAccountRow()).build();
        }
        // Without scheduler support only the status row shows, plus row 12 when linked.
        rows.add(ValueRow.create(1, this.getBackupStatusSummary()));
        if (this.wasAccountLinked) {
            rows.add(this.buildUnlinkAccountRow());
        }
        return rows.build();
    }

    /**
     * Every change this group reports reads its rows from the stored preferences, so they are
     * bound again before the list redraws.
     */
    @Override
    protected void notifyChanged() {
        this.bindRows();
        super.notifyChanged();
    }

    @Override
    protected void bindRow(final int rowId, final RowBuilder rowBuilder) {
        // Read once per call; rows 8 to 11 are disabled while a backup is in progress and enabled
        // otherwise.
        final boolean inProgress = PrefsStore.getBoolean(this.getContext(), PreferenceKeys.workIsRunning);
        switch (rowId) {
            default: {
                return;
            }
            case 11: {
                rowBuilder.edit().enabled(!inProgress).build();
                return;
            }
            case 10: {
                // Besides the enabled state, the storage row redraws both its usage summary and
                // its limit label.
                rowBuilder.edit().enabled(!inProgress).subtitle(this.getStorageUsageSummary()).setWidget(RowSubtitles.of(this.getStorageLimitLabel())).build();
                return;
            }
            case 9: {
                rowBuilder.edit().enabled(!inProgress).setWidget(RowSubtitles.of(this.getFrequencyLabel())).build();
                return;
            }
            case 8: {
                rowBuilder.edit().enabled(!inProgress).setWidget(RowSubtitles.of(this.getFolderName())).build();
                return;
            }
            case 7: {
                // Toggle rows 5, 6 and 7 redraw from their preferences; ids without a case,
                // including 1 and 12, are left unchanged.
                rowBuilder.edit().setWidget(ToggleState.of(this.isNotifyOnComplete())).build();
                return;
            }
            case 6: {
                rowBuilder.edit().setWidget(ToggleState.of(this.isWifiOnlySync())).build();
                return;
            }
            case 5: {
                rowBuilder.edit().setWidget(ToggleState.of(this.isAutoBackupEnabled())).build();
                return;
            }
            case 4: {
                // Redraws the last backup time so it changes after a run without a full reload.
                rowBuilder.edit().subtitle(this.getLastBackupLabel()).build();
                return;
            }
        }
    }

    @Override
    protected void bindRow(SettingsRow row) {
        // Only the status row with id 1 is updated, with a freshly computed status summary; other
        // rows are left to configureRow.
        if (row instanceof ValueRow) {
            final ValueRow valueRow = (ValueRow) row;
            if (valueRow.getId() == 1) {
                valueRow.setValue(this.getBackupStatusSummary());
            }
        }
    }
}
