/*
 * Dialog-driven flows that find, create or rename the Drive folder used for cloud backup, each
 * ending in one ResultCallback<BackupQuota> call. Every remote step works the same way: show a
 * progress dialog, run a BackupManager call in a AsyncTask tied to the caller's
 * DisposableBag, dismiss the dialog, then report. findBackupFolder lists folders and opens either
 * the new-folder dialog or a chooser, and the chooser can open the new-folder dialog with itself
 * as parent. A new name goes to getStorageQuota and then saveBackupInfo, while the rename dialog
 * sends the stored folder id to renameBackupFolder. Cancelling reports error 1; failures report 2
 * or the listing's own code.
 */
package com.selrovia.writenow.cloud.backup;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import backup.BackupQuota;

import app.dialog.DialogHelper;
import app.dialog.ModalDialog;
import app.dialog.ProgressDialog;

import app.graphics.ColorIconUtils;

import app.file.FileSizes;

import app.ui.picker.InputField;
import app.ui.picker.OptionList;

import preferences.PreferenceKeys;

import preferences.PrefsStore;

import tasks.AsyncTask;
import tasks.DisposableBag;
import tasks.ResultCallback;

import app.util.TimeUtils;

public abstract class BackupFlows {
    public static void findBackupFolder(
            final Context context,
            final String excludeId,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final ResultCallback<BackupQuota> callback)
    {
        // Both handlers dismiss this dialog before calling back or opening the next dialog.
        final ProgressDialog progressDialog = showProgress(context);

        // listBackupFolders runs off the main thread; an error result passes its own code on to
        // the callback, while a thrown exception becomes error 2.
        AsyncTask
                .supply(backupManager::listBackupFolders)
                .onSuccess(results -> handleFetchResult(
                        progressDialog,
                        callback,
                        context, backupManager, taskRunner, excludeId, results))
                .onError(e -> reportFetchError(progressDialog, callback, e))
                .disposeWith(taskRunner);
    }

    public static void startNewFolderDialog(
            final Context context,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final ResultCallback<BackupQuota> callback) {
        // Public entry with no parent dialog, so cancelling the name dialog reports error 1
        // instead of reopening a chooser.
        showNewFolderDialog(context, backupManager, taskRunner, callback, null);
    }

    private static void showNewFolderDialog(
            final Context context,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final ResultCallback<BackupQuota> callback,
            final ModalDialog parentDialog) {
        // Prefilled with the default name from BackupHelper, which already fits the 100-character
        // limit set below.
        String initialText = BackupHelper.buildFolderName(context);
        InputField inputField = InputField.createWithTitle(
                initialText, context.getString(R.string.cloud_backup_folder_name_hint));

        ModalDialog newFolderDialog = new ModalDialog(context);
        newFolderDialog.setTitle(R.string.cloud_backup_new_folder_title);
        newFolderDialog.setMessage(Html.fromHtml(context.getString(R.string.cloud_backup_new_folder_message)));
        newFolderDialog.addContent(inputField);
        // Buttons don't dismiss on their own, so an empty name can leave the dialog open with an
        // error icon; the handlers dismiss or cancel it themselves.
        newFolderDialog.setDismissOnClick(false);
        newFolderDialog.setPositiveButton(R.string.button_create, dialog -> onCreateFolderConfirmed(
                inputField, context, newFolderDialog, backupManager, taskRunner, callback, dialog));
        newFolderDialog.setNegativeButton(R.string.button_cancel, dialog -> cancelCreateFolder(newFolderDialog, dialog));
        // parentDialog is the chooser when the dialog was reached from it; onDialogCancelled then
        // shows the chooser again instead of ending the flow.
        newFolderDialog.setOnCancelListener(dialog -> onDialogCancelled(parentDialog, callback, dialog));
        newFolderDialog.show();

        InputField.addChangeListener(inputField);
        InputField.setMaxLength(inputField, 100);
    }

    public static void showRenameFolderDialog(
            final Context context,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final ResultCallback<BackupQuota> callback) {
        // Reads the folder id saved for cloud backup; the rename dialog only ever works on that
        // stored folder.
        String folderId = PrefsStore.getString(context, PreferenceKeys.folderId);

        // Without a stored folder id there is nothing to rename, so the flow ends at once with
        // error 1 and no dialog.
        if(folderId == null) {
            callback.onError(1);
            return;
        }

        // The stored name prefills the field; the stored id is later passed on as the folder to
        // rename.
        String folderName = PrefsStore.getString(context, PreferenceKeys.folderName);
        InputField inputField = InputField.createWithTitle(
                folderName, context.getString(R.string.cloud_backup_folder_name_hint));

        ModalDialog renameFolderDialog = new ModalDialog(context);
        renameFolderDialog.setTitle(R.string.cloud_backup_rename_folder_title);
        renameFolderDialog.setMessage(R.string.cloud_backup_rename_folder_message);
        renameFolderDialog.addContent(inputField);
        renameFolderDialog.setDismissOnClick(false);
        renameFolderDialog.setPositiveButton(R.string.button_rename, dialog -> onRenameConfirmed(
                inputField, context, renameFolderDialog, folderId, backupManager, taskRunner, callback, dialog));
        renameFolderDialog.setNegativeButton(R.string.button_cancel, dialog -> cancelRename(renameFolderDialog, dialog));
        renameFolderDialog.setOnCancelListener(dialog -> onRenameCancelled(callback, dialog));
        renameFolderDialog.show();

        InputField.addChangeListener(inputField);
        InputField.setMaxLength(inputField, 100);
    }

    private static void showFolderChooser(
            final Context context,
            final String excludeId,
            final List<BackupQuota> existingBackups,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final ResultCallback<BackupQuota> callback) {
        ImmutableList.Builder<ListOption> options = ImmutableList.builder();
        // Item id 0 marks the new-folder option, which onFolderChosen branches on.
        options.add(ListOption.builder()
                .setItemId(0)
                .setTitle(context.getString(R.string.cloud_backup_choose_folder_new_folder_option_title))
                .build());

        for (BackupQuota info : existingBackups) {
            // Each existing folder uses its id's hash as item id and carries its BackupQuota as
            // tag for onFolderChosen to read back; the folder matching excludeId starts checked,
            // and a latest-backup value of 0 shows the N/A string instead of a date.
            options.add(ListOption.builder()
                    .setItemId(info.getSource().getId().hashCode())
                    .setChecked(info.getSource().getId().equals(excludeId))
                    .setTitle(info.getSource().getName())
                    .setDismissOnSelect(false)
                    .setDescription(context.getString(
                            R.string.cloud_backup_choose_folder_option_subtitle,
                            (info.getLatestBackup() == 0) ?
                                    context.getString(R.string.na) : TimeUtils.formatDate(info.getLatestBackup())))
                    .setTag(info)
                    .build());
        }

        OptionList folderList = OptionList.create(options.build());

        ModalDialog chooserDialog = new ModalDialog(context);
        chooserDialog.setTitle(R.string.cloud_backup_choose_folder_title);
        chooserDialog.setMessage(R.string.cloud_backup_choose_folder_message);
        chooserDialog.addContent(folderList);
        // With dismiss-on-click off, pressing Choose with nothing selected leaves the chooser
        // open.
        chooserDialog.setDismissOnClick(false);
        chooserDialog.setPositiveButton(R.string.button_choose, dialog -> onFolderChosen(
                folderList, chooserDialog, context, backupManager, taskRunner, callback, dialog));
        chooserDialog.setNegativeButton(R.string.button_cancel, dialog -> cancelFolderChooser(chooserDialog, dialog));
        chooserDialog.setOnCancelListener(dialog ->  onFolderChooserCancelled(callback, dialog));
        chooserDialog.show();
    }

    /**
     * Each remote step gets its own progress dialog; callers must dismiss it in both the success
     * and error handlers.
     */
    private static ProgressDialog showProgress(Context context) {
        ProgressDialog progressDialog = ProgressDialog.createWithMessage(
                context, R.string.cloud_backup_progress_indeterminate_message);
        progressDialog.show();
        return progressDialog;
    }

    private static void showInsufficientStorageError(final Context context) {
        ModalDialog insufficientSpaceDialog = new ModalDialog(context);
        insufficientSpaceDialog.setTitle(R.string.cloud_backup_new_folder_insufficient_storage_title);
        insufficientSpaceDialog.setMessage(
                context.getString(
                        R.string.cloud_backup_new_folder_insufficient_storage_message,
                        FileSizes.formatSize(20000000L)));
        insufficientSpaceDialog.setPositiveButton(R.string.button_ok, null);
        insufficientSpaceDialog.show();
    }

    private static void showCreateFolderError(final Context context) {
        DialogHelper.showDialogWithListener(
                context,
                R.string.cloud_backup_new_folder_error_title,
                R.string.cloud_backup_new_folder_error_message,
                R.string.button_ok, null);
    }

    private static void createBackupFolder(
            final Context context,
            final String excludeId,
            final String folderName,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final ResultCallback<BackupQuota> callback) {
        final ProgressDialog progressDialog = showProgress(context);

        // Runs renameBackupFolder with the stored folder id and the new name; an error result or
        // exception becomes error 2.
        AsyncTask
            .supply(() -> createRemoteFolder(backupManager, excludeId, folderName))
            .onSuccess(result -> handleCreateResult(progressDialog, callback, result))
            .onError(e -> reportCreateError(progressDialog, callback, e))
            .disposeWith(taskRunner);
    }

    private static BackupManager.BackupResult<BackupQuota> createRemoteFolder(
            final BackupManager backupManager,
            final String excludeId,
            final String folderName) {
        return backupManager.renameBackupFolder(excludeId, folderName);
    }

    private static void handleCreateResult(
            final ProgressDialog progressDialog,
            final ResultCallback<BackupQuota> callback,
            final BackupManager.BackupResult<BackupQuota> result) {
        progressDialog.dismiss();

        // The result's own error code is dropped here; callers always see 2.
        if (result.isError()) {
            callback.onError(2);
        } else {
            // Success forwards the BackupQuota returned by renameBackupFolder.
            callback.onSuccess(result.getValue());
        }
    }

    private static void reportCreateError(
            final ProgressDialog progressDialog,
            final ResultCallback<BackupQuota> callback,
            final Throwable throwable) {
        progressDialog.dismiss();
        callback.onError(2);
    }

    private static void handleFetchResult(
            final ProgressDialog progressDialog,
            final ResultCallback<BackupQuota> callback,
            final Context context,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final String excludeId,
            final BackupManager.BackupResult<List<BackupQuota>> result) {
        progressDialog.dismiss();

        if (result.isError()) {
            // Unlike the other handlers, this passes the listing's own error code through
            // unchanged.
            callback.onError(result.getErrorCode());
        } else {
            // With no folders there is nothing to choose, so the user goes straight to naming a
            // new one.
            if(result.getValue().isEmpty()) {
                startNewFolderDialog(context, backupManager, taskRunner, callback);
            } else {
                showFolderChooser(context, excludeId, result.getValue(),
                        backupManager, taskRunner, callback);
            }
        }
    }

    private static void reportFetchError(
            final ProgressDialog progressDialog,
            final ResultCallback<BackupQuota> callback,
            final Throwable throwable) {
        progressDialog.dismiss();
        // Exceptions while listing are reported as error 2 without being logged.
        callback.onError(2);
    }

    //region New folder dialog
    private static void onCreateFolderConfirmed(
            final InputField inputField,
            final Context context,
            final ModalDialog dialog,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final ResultCallback<BackupQuota> callback,
            final ModalDialog clickedDialog) {
        String targetName = inputField.getText();
        // An empty name keeps the dialog open and puts a red warning icon on the field; only a
        // non-empty name dismisses it and continues.
        if(targetName.isEmpty()) {
            InputField.setEndIcon(inputField, ColorIconUtils.tint(
                    context.getResources(),
                    Icon.inputField(Icon.WARNING), UiColor.RED));
        } else {
            dialog.dismiss();
            // The new name goes to getStorageQuota via startRename, and on success the returned
            // quota is saved through startFolderSelection.
            startRename(context, targetName, backupManager, taskRunner, callback);
        }
    }

    private static void cancelCreateFolder(
            final ModalDialog dialog,
            final ModalDialog clickedDialog) {
        // when cancelling from the name picker, restart the list picker if available
        dialog.cancel();
    }
    //endregion

    //region Create folder
    private static void startRename(
            final Context context,
            final String folderName,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final ResultCallback<BackupQuota> callback) {
        final ProgressDialog progressDialog = showProgress(context);

        // getStorageQuota runs in the background with the entered name; its result decides between
        // an error dialog and saving the folder.
        AsyncTask
            .supply(() -> renameRemoteFolder(backupManager, folderName))
            .onSuccess(result -> handleRenameResult(
                    progressDialog,
                    context,
                    callback, backupManager, taskRunner, result))
            .onError(e -> handleRenameError(progressDialog, context, callback, e))
            .disposeWith(taskRunner);
    }

    private static BackupManager.BackupResult<BackupQuota> renameRemoteFolder(
            final BackupManager backupManager,
            final String folderName) {
        return backupManager.getStorageQuota(folderName);
    }

    private static void handleRenameResult(
            final ProgressDialog progressDialog,
            final Context context,
            final ResultCallback<BackupQuota> callback,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final BackupManager.BackupResult<BackupQuota> result) {
        progressDialog.dismiss();
        if (result.isError()) {
            // Error code 1 shows the create-folder error and 2 the insufficient-storage dialog;
            // any other code shows nothing, and every error still reports 2 to the callback.
            switch(result.getErrorCode()) {
                case 1:
                    showCreateFolderError(context);
                    break;
                case 2:
                    showInsufficientStorageError(context);
                    break;
            }

            callback.onError(2);
        } else {
            // Success moves on to saving the returned folder info, which in turn reports to the
            // callback.
            startFolderSelection(context, result.getValue(), backupManager, taskRunner, callback);
        }
    }

    private static void handleRenameError(
            final ProgressDialog progressDialog,
            final Context context,
            final ResultCallback<BackupQuota> callback,
            final Throwable throwable) {
        progressDialog.dismiss();
        // Unexpected exceptions are logged to Crashlytics and shown as the create-folder error.
        FirebaseCrashlytics.getInstance().recordException(throwable);

        showCreateFolderError(context);

        callback.onError(2);
    }
    //endregion

    //region Select folder
    private static void startFolderSelection(
            final Context context,
            final BackupQuota backupQuota,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final ResultCallback<BackupQuota> callback
    ) {
        final ProgressDialog progressDialog = showProgress(context);
        // saveBackupInfo runs off the main thread; success passes the same BackupQuota on, and a
        // thrown exception becomes error 2.
        AsyncTask
                .supply(() -> selectRemoteFolder(backupManager, backupQuota))
                .onSuccess(result -> notifySuccess(progressDialog, callback, result))
                .onError(e -> reportLoadError(progressDialog, callback, e))
                .disposeWith(taskRunner);
    }

    private static BackupQuota selectRemoteFolder(
            final BackupManager backupManager,
            final BackupQuota backupInfo) {
        backupManager.saveBackupInfo(backupInfo);
        // The quota comes back unchanged after saving, so the callback receives exactly the folder
        // that was chosen or created.
        return backupInfo;
    }

    private static void notifySuccess(
            final ProgressDialog progressDialog,
            final ResultCallback<BackupQuota> callback,
            final BackupQuota backupQuota) {
        progressDialog.dismiss();
        callback.onSuccess(backupQuota);
    }

    private static void reportLoadError(
            final ProgressDialog progressDialog,
            final ResultCallback<BackupQuota> callback,
            final Throwable throwable) {
        progressDialog.dismiss();
        callback.onError(2);
    }
    //endregion

    //region Rename dialog
    private static void onRenameConfirmed(
            final InputField inputField,
            final Context context,
            final ModalDialog dialog,
            final String excludeId,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final ResultCallback<BackupQuota> callback,
            final ModalDialog clickedDialog) {
        String targetName = inputField.getText();
        // Same empty-name check as the new-folder dialog; a non-empty name goes with the stored
        // folder id to renameBackupFolder.
        if(targetName.isEmpty()) {
            InputField.setEndIcon(inputField, ColorIconUtils.tint(
                    context.getResources(),
                    Icon.inputField(Icon.WARNING), UiColor.RED));
        } else {
            dialog.dismiss();
            createBackupFolder(context, excludeId, targetName, backupManager, taskRunner, callback);
        }
    }

    private static void cancelRename(
            final ModalDialog dialog,
            final ModalDialog clickedDialog) {
        // cancel() routes through onRenameCancelled, which reports error 1.
        dialog.cancel();
    }

    private static void onRenameCancelled(
            final ResultCallback<BackupQuota> callback,
            final DialogInterface dialogInterface) {
        callback.onError(1);
    }
    //endregion

    //region Folder chooser
    private static void onFolderChosen(
            final OptionList folderList,
            final ModalDialog dialog,
            final Context context,
            final BackupManager backupManager,
            final DisposableBag taskRunner,
            final ResultCallback<BackupQuota> callback,
            final ModalDialog clickedDialog) {
        ListOption selectedOption = folderList.getSelectedOption();
        // With no selection, Choose does nothing and the dialog stays open.
        if(selectedOption != null) {
            // The chooser is dismissed, not cancelled, so its cancel listener does not report
            // error 1; onDialogCancelled may show it again.
            dialog.dismiss();

            if(selectedOption.getItemId() == 0) {
                // first option is reserved for new folder
                showNewFolderDialog(context, backupManager, taskRunner, callback, dialog);
            } else if(selectedOption.getTag() instanceof BackupQuota) {
                BackupQuota selectedFolder = (BackupQuota) selectedOption.getTag();
                // Picking an existing folder skips the quota check and saves that folder directly.
                startFolderSelection(context, selectedFolder, backupManager, taskRunner, callback);
            }
        }
    }

    private static void cancelFolderChooser(
            final ModalDialog dialog,
            final ModalDialog clickedDialog) {
        dialog.cancel();
    }

    private static void onFolderChooserCancelled(
            final ResultCallback<BackupQuota> callback,
            final DialogInterface dialogInterface) {
        callback.onError(1);
    }
    //endregion

    private static void onDialogCancelled(
        final ModalDialog fromDialog,
        final ResultCallback<BackupQuota> callback,
        final DialogInterface dialogInterface) {

        // when cancelling from the name picker, restart the list picker if available
        if (fromDialog != null) {
            // Shows again the chooser that was dismissed when its new-folder option was picked, so
            // the user can choose again.
            fromDialog.show();
        } else {
            // With no chooser to return to, cancelling ends the flow with error 1, which
            // BackupSetupWizardActivity handles without an error dialog.
            callback.onError(1);
        }
    }
}
