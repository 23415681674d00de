/*
 * Chains the dialogs for choosing, creating and renaming a backup folder into BackupManager calls
 * run through AsyncTask. fetchBackupFolders lists folders and opens either the picker or the
 * new-folder prompt; from the picker, the user can enroll an existing folder or open the
 * new-folder dialog, whose create step ends by enrolling the new folder. Each flow ends with
 * cb.onSuccess carrying a BackupQuota or cb.onError: 1 for a user cancel, 2 for a failed
 * operation, or the listing's own code when fetching fails. Tasks are bound to the caller's
 * DisposableBag, and a non-cancelable progress dialog covers each one.
 */
package com.selrovia.writenow.cloud.backup;

import app.graphics.ColorIconUtils;
import tasks.AsyncTask;
import tasks.DisposableBag;
import tasks.ResultCallback;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialog;
import app.file.FileSizes;
import app.log.Logger;
import backup.BackupQuota;
import preferences.PrefsStore;
import app.ui.dialog.OptionListPanel;
import app.ui.dialog.TextInputPanel;
import app.util.TimeUtils;

import preferences.PreferenceKeys;

import android.content.Context;
import android.text.Html;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.icon.Icon;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.collect.ImmutableList;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public abstract class BackupFolderMenu {

    /**
     * Without a stored folder id there is nothing to rename, so this reports code 1 at once, the
     * same code as a cancel.
     */
    public static void showRenameFolderDialog(Context context, BackupManager manager, DisposableBag disposables, ResultCallback cb) {
        String currentId = PrefsStore.getString(context, PreferenceKeys.folderId);
        if (currentId == null) {
            cb.onError(1);
            return;
        }

        String currentName = PrefsStore.getString(context, PreferenceKeys.folderName);
        TextInputPanel nameInput = TextInputPanel.createWithHint(
                currentName,
                context.getString(R.string.hint_backup_folder_name)
        );

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.drive_rename_folder_title);
        dialog.setMessageResId(R.string.drive_rename_folder_msg);
        dialog.addContent(nameInput);
        // Dismissal on button press is turned off so an empty name can keep the dialog open; the
        // positive handler dismisses it only for valid input.
        dialog.setDismissOnButton(false);
        dialog.setPositiveButton(R.string.button_rename_caps, v -> {
            String newName = nameInput.getInputText();
            // An empty name only marks the field with a red warning icon; no callback is made and
            // the user can retry.
            if (newName.isEmpty()) {
                TextInputPanel.setTrailingDrawable(nameInput,
                        ColorIconUtils.tint(context.getResources(), Icon.inputField(Icon.WARNING), UiColor.RED));
            } else {
                dialog.dismiss();
                renameBackupFolder(context, currentId, newName, manager, disposables, cb);
            }
        });
        dialog.setNegativeButton(R.string.button_cancel_caps, v -> dialog.cancel());
        // The negative button calls cancel() rather than dismiss(), so this listener reports code
        // 1.
        dialog.setOnCancelListener(d -> cb.onError(1));
        dialog.show();

        // Both are applied after show(); the 100-character cap matches the truncation used for
        // folder names.
        TextInputPanel.watchText(nameInput);
        TextInputPanel.setMaxLength(nameInput, 100);
    }

    /**
     * Lists a new-folder entry with id 0, then one row per existing folder, each row carrying its
     * BackupQuota as a tag.
     */
    private static void showFolderPicker(Context context, String currentId, List<BackupQuota> folderEvents,
                                         BackupManager manager, DisposableBag disposables, ResultCallback cb) {
        ImmutableList.Builder<ListOption> listBuilder = ImmutableList.builder();
        listBuilder.add(
                ListOption.builder()
                        .id(0)
                        .title(context.getString(R.string.option_new_backup_folder))
                        .build()
        );

        for (BackupQuota event : folderEvents) {
            // A timestamp of 0 is shown with the never label instead of a date.
            String timeStr = (event.getLatestBackup() == 0)
                    ? context.getString(R.string.backup_never_label)
                    : TimeUtils.formatDateTime(event.getLatestBackup());

            listBuilder.add(
                    ListOption.builder()
                            .id(event.getSource().getId().hashCode())
                            .selected(event.getSource().getId().equals(currentId))
                            .title(event.getSource().getName())
                            .subtitle(context.getString(R.string.msg_last_used_time, timeStr))
                            .setTag(event)
                            .build()
            );
        }

        OptionListPanel listPanel = OptionListPanel.create(listBuilder.build());

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.drive_choose_folder_title);
        dialog.setMessageResId(R.string.drive_choose_folder_msg);
        dialog.addContent(listPanel);
        dialog.setDismissOnButton(false);
        dialog.setPositiveButton(R.string.button_selec_caps, v -> {
            ListOption selected = listPanel.getSelectedOption();
            // Pressing the button with nothing selected does nothing, and the dialog stays open.
            if (selected != null) {
                dialog.dismiss();
                // Option id 0 is the "new folder" entry
                if (selected.getId() == 0) {
                    // The picker is passed as parent so that cancelling the new-folder dialog
                    // reopens the picker instead of ending the flow.
                    showNewBackupFolderDialog(context, manager, disposables, cb, dialog);
                } else if (selected.getTag() instanceof BackupQuota) {
                    enrollBackupFolder(context, (BackupQuota) selected.getTag(), manager, disposables, cb);
                }
            }
        });
        dialog.setNegativeButton(R.string.button_cancel_caps, v -> dialog.cancel());
        dialog.setOnCancelListener(d -> cb.onError(1));
        dialog.show();
    }

    /**
     * Non-cancelable so the user can't close the spinner mid-task; every task dismisses it in both
     * its then and onError branches.
     */
    private static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog dialog = ProgressDialog.createNonCancelableWithMessage(context, R.string.popup_loading);
        dialog.show();
        return dialog;
    }

    private static void showLowStorageDialog(Context context) {
        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.drive_low_storage_title);
        dialog.setMessage(context.getString(R.string.drive_low_storage_msg,
                FileSizes.formatSize(20000000L)));
        dialog.setPositiveButton(R.string.button_ok_caps, null);
        dialog.show();
    }

    private static void showGenericErrorDialog(Context context) {
        DialogHelper.showDialogWithCallback(context, R.string.drive_unexpected_err_title,
                R.string.drive_unexpected_err_msg, R.string.button_ok_caps, null);
    }

    /**
     * Manager error 1 shows the generic dialog and 2 the low-storage dialog, other codes show
     * none, and every failure reaches cb as 2; on success it chains into enrollBackupFolder, so cb
     * only hears once the folder is saved.
     */
    private static void createBackupFolder(Context context, String name, BackupManager manager, DisposableBag disposables, ResultCallback cb) {
        ProgressDialog dialog = showProgressDialog(context);
        AsyncTask.supply(() -> manager.createBackupFolder(name))
                .then(result -> {
                    dialog.dismiss();
                    if (result.isError()) {
                        switch (result.getErrorCode()) {
                            case 1:
                                showGenericErrorDialog(context);
                                break;
                            case 2:
                                showLowStorageDialog(context);
                                break;
                        }
                        cb.onError(2);
                    } else {
                        enrollBackupFolder(context, (BackupQuota) result.getValue(), manager, disposables, cb);
                    }
                })
                .onError(err -> {
                    dialog.dismiss();
                    Logger.error("BackupFolderMenu", "Failed to create and enroll backup folder", err);
                    FirebaseCrashlytics.getInstance().recordException(err);
                    showGenericErrorDialog(context);
                    cb.onError(2);
                })
                .bindTo(disposables);
    }

    private static void enrollBackupFolder(Context context, BackupQuota folderEvent, BackupManager manager, DisposableBag disposables, ResultCallback cb) {
        ProgressDialog dialog = showProgressDialog(context);
        // saveBackupFolder returns nothing, so the event is returned here to pass it on to then.
        AsyncTask.supply(() -> {
                    manager.saveBackupFolder(folderEvent);
                    return folderEvent;
                })
                .then(event -> {
                    dialog.dismiss();
                    cb.onSuccess(event);
                })
                .onError(err -> {
                    dialog.dismiss();
                    Logger.error("BackupFolderMenu", "Failed to enroll backup folder", err);
                    // Failures here are logged but not sent to Crashlytics, unlike in
                    // createBackupFolder.
                    cb.onError(2);
                })
                .bindTo(disposables);
    }

    /**
     * On success cb gets the event built from the renamed folder's metadata; the manager has
     * already stored the new name.
     */
    private static void renameBackupFolder(Context context, String folderId, String newName, BackupManager manager, DisposableBag disposables, ResultCallback cb) {
        ProgressDialog dialog = showProgressDialog(context);
        AsyncTask.supply(() -> manager.renameBackupFolder(folderId, newName))
                .then(result -> {
                    dialog.dismiss();
                    if (result.isError()) {
                        cb.onError(2);
                    } else {
                        cb.onSuccess((BackupQuota) result.getValue());
                    }
                })
                .onError(err -> {
                    dialog.dismiss();
                    Logger.error("BackupFolderMenu", "Failed to rename backup folder", err);
                    cb.onError(2);
                })
                .bindTo(disposables);
    }

    public static void fetchBackupFolders(Context context, String currentId, BackupManager manager,
                                          DisposableBag disposables, ResultCallback cb) {
        ProgressDialog dialog = showProgressDialog(context);
        AsyncTask.supply(manager::listBackupFolders)
                .then(result -> {
                    dialog.dismiss();
                    if (result.isError()) {
                        // The listing's error code is passed through unchanged, unlike the other
                        // failure paths here, which always report 2.
                        cb.onError(result.getErrorCode());
                    } else if (((List) result.getValue()).isEmpty()) {
                        // With no folders, the picker is skipped and the new-folder dialog opens
                        // with no parent, so cancelling it ends the flow with code 1.
                        promptNewBackupFolder(context, manager, disposables, cb);
                    } else {
                        showFolderPicker(context, currentId, (List) result.getValue(), manager, disposables, cb);
                    }
                })
                .onError(err -> {
                    dialog.dismiss();
                    Logger.error("BackupFolderMenu", "Failed to fetch backup folders", err);
                    cb.onError(2);
                })
                .bindTo(disposables);
    }

    /**
     * Entry point for callers with no picker to return to; cancelling reports code 1 straight
     * away.
     */
    public static void promptNewBackupFolder(Context context, BackupManager manager, DisposableBag disposables, ResultCallback cb) {
        showNewBackupFolderDialog(context, manager, disposables, cb, null);
    }

    private static void showNewBackupFolderDialog(Context context, BackupManager manager, DisposableBag disposables,
                                                  ResultCallback cb, MessageDialog parentDialog) {
        // The input is prefilled with the device-based default name, which the user can edit.
        String defaultName = BackupUtils.defaultFolderName(context);
        TextInputPanel nameInput = TextInputPanel.createWithHint(
                defaultName,
                context.getString(R.string.hint_backup_folder_name)
        );

        MessageDialog dialog = new MessageDialog(context);
        dialog.setTitle(R.string.drive_new_folder_title);
        // The message string is parsed as HTML, so its markup shows as formatting.
        dialog.setMessage(Html.fromHtml(context.getString(R.string.drive_new_folder_msg)));
        dialog.addContent(nameInput);
        dialog.setDismissOnButton(false);
        dialog.setPositiveButton(R.string.button_create_caps, v -> {
            String name = nameInput.getInputText();
            if (name.isEmpty()) {
                TextInputPanel.setTrailingDrawable(nameInput,
                        ColorIconUtils.tint(context.getResources(), Icon.inputField(Icon.WARNING), UiColor.RED));
            } else {
                dialog.dismiss();
                createBackupFolder(context, name, manager, disposables, cb);
            }
        });
        dialog.setNegativeButton(R.string.button_cancel_caps, v -> dialog.cancel());
        dialog.setOnCancelListener(d -> {
            // With a parent, the picker is shown again and cb is not called yet; the flow goes on
            // from the picker.
            if (parentDialog != null) {
                parentDialog.show();
            } else {
                cb.onError(1);
            }
        });
        dialog.show();

        TextInputPanel.watchText(nameInput);
        TextInputPanel.setMaxLength(nameInput, 100);
    }
}
