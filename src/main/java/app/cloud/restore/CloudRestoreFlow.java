/*
 * Drives restoring a cloud backup through a chain of dialogs and background tasks. It fetches the
 * backup folders, lets the user pick one (skipping the choice when a fresh fetch finds exactly
 * one), lists the backups in that folder, lets the user pick one, then downloads it into the cache
 * downloads directory and hands it to the snapshot import screen. Each background step shows a
 * progress dialog that its success and error callbacks dismiss, and each task is registered in the
 * caller's DisposableBag. The folder list lives in static fields shared across calls, and a backup
 * made by another installation needs an extra confirmation before downloading.
 */
package app.cloud.restore;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import backup.BackupHeader;
import backup.BackupQuota;

import com.selrovia.writenow.R;
import com.selrovia.writenow.app.exports.snapshot.SnapshotImportActivity;
import com.selrovia.writenow.cloud.backup.BackupManager;
import com.selrovia.writenow.data.AppStoragePaths;
import com.selrovia.writenow.ui.modal.extension.ListOption;
import com.google.common.collect.ImmutableList;

import app.dialog.DialogHelper;
import app.dialog.ModalDialog;
import app.dialog.ProgressDialog;

import app.file.FileSizes;
import app.file.FileUtils;

import app.drive.FileDownloader;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import app.ui.picker.OptionList;

import preferences.PreferenceKeys;

import preferences.PrefsStore;

import tasks.AsyncTask;
import tasks.DisposableBag;

import app.util.TimeUtils;
import app.util.Installation;

public abstract class CloudRestoreFlow {
    /**
     * Handler for the file dialog's Choose button. The dialog does not dismiss on click, so
     * pressing Choose with nothing selected leaves it open. Otherwise the dialog is dismissed and
     * the backup is downloaded directly only when its client id equals this installation's id. Any
     * other backup shows the cross-installation warning, which receives the clicked dialog so it
     * can be reshown if the warning is cancelled.
     */
    private static void onFileOptionSelected(OptionList optionList, ModalDialog modalDialog, Context context, BackupManager backupManager, DisposableBag disposables, ModalDialog clickedDialog) {
        ListOption selectedOption = optionList.getSelectedOption();
        if (selectedOption != null) {
            modalDialog.dismiss();
            if (selectedOption.getTag() instanceof BackupHeader) {
                BackupHeader backupHeader = (BackupHeader) selectedOption.getTag();
                if (Installation.getInstallationId(context).equals(backupHeader.getClientId())) {
                    downloadSnapshot(context, backupHeader, backupManager, disposables);
                } else {
                    showDifferentInstallationWarning(context, clickedDialog, backupHeader, backupManager, disposables);
                }
            }
        }
    }

    /**
     * Cancels the file dialog, ending the flow at this step.
     */
    private static void onFileDialogCancel(ModalDialog modalDialog, ModalDialog clickedDialog) {
        modalDialog.cancel();
    }

    /**
     * Folder dialog's Choose handler: with no selection the dialog stays open, otherwise it closes
     * and the tagged BackupQuota is opened through restoreFolder.
     */
    private static void onFolderOptionSelected(OptionList optionList, ModalDialog modalDialog, Context context, BackupManager backupManager, DisposableBag disposables, ModalDialog clickedDialog) {
        ListOption selectedOption = optionList.getSelectedOption();
        if (selectedOption != null) {
            modalDialog.dismiss();
            if (selectedOption.getTag() instanceof BackupQuota) {
                restoreFolder(context, (BackupQuota) selectedOption.getTag(), backupManager, disposables);
            }
        }
    }

    private static void onFolderDialogCancel(ModalDialog modalDialog, ModalDialog clickedDialog) {
        modalDialog.cancel();
    }

    /**
     * Cancel-listener target for the cross-installation warning: brings back the earlier
     * file-choice dialog so another backup can be picked.
     */
    private static void reshowDialog(Dialog dialog, DialogInterface dialogInterface) {
        dialog.show();
    }

    // Folder list of the last successful fetch, reused for two minutes
    private static List cachedFolders;
    /**
     * Zero until the first fetch; it is set only together with cachedFolders, after a successful
     * non-empty listing.
     */
    private static long lastFetchTime = 0;

    /**
     * Entry point. It fetches folders in the background when there is no cache or the cache is
     * 120000 ms (2 * 60000) old or older; for example, a call 90 seconds after a fetch reuses the
     * cache. The cached path always shows the folder chooser, even for a single folder, while a
     * fresh fetch with one folder goes straight to it.
     */
    public static void startRestore(Context context, BackupManager backupManager, DisposableBag disposables) {
        if (cachedFolders == null || TimeUtils.elapsedSince(lastFetchTime) >= 2 * 60000) {
            ProgressDialog progressDialog = showProgressDialog(context);
            AsyncTask.fromCallable(backupManager::listBackupFolders)
                    .onSuccess(result -> onFolderListLoaded(progressDialog, context, backupManager, disposables, (BackupManager.BackupResult) result))
                    .onError(error -> {
                        // The progress dialog is dismissed here because onFolderListError is not
                        // given it.
                        progressDialog.dismiss();
                        onFolderListError(context, error);
                    })
                    .addTo(disposables);
            return;
        }
        showFolderChoices(context, cachedFolders, backupManager, disposables);
    }

    /**
     * An error result and an empty folder list both show the generic restore error and leave the
     * cache untouched, so the next call fetches again. On success the list and time are cached
     * before branching: one folder is restored directly, several show the chooser.
     */
    private static void onFolderListLoaded(ProgressDialog progressDialog, Context context, BackupManager backupManager, DisposableBag disposableBag, BackupManager.BackupResult result) {
        progressDialog.dismiss();
        if (result.isError() || ((List<?>) result.getValue()).isEmpty()) {
            showErrorDialog(context);
            return;
        }
        cachedFolders = (List) result.getValue();
        lastFetchTime = TimeUtils.now();
        if (((List<?>) result.getValue()).size() == 1) {
            restoreFolder(context, (BackupQuota) ((List<?>) result.getValue()).get(0), backupManager, disposableBag);
        } else {
            showFolderChoices(context, (List) result.getValue(), backupManager, disposableBag);
        }
    }

    private static void onFolderListError(Context context, Throwable th) {
        showErrorDialog(context);
    }

    /**
     * Second stage: lists the backup files inside the chosen folder, looked up by the folder's
     * source id, behind its own progress dialog.
     */
    private static void restoreFolder(Context context, BackupQuota backupQuota, BackupManager backupManager, DisposableBag disposables) {
        ProgressDialog progressDialog = showProgressDialog(context);
        AsyncTask.fromCallable(() -> loadFolderContents(backupManager, backupQuota))
                .onSuccess(result -> onFolderLoaded(progressDialog, context, backupQuota, backupManager, disposables, (BackupManager.BackupResult) result))
                .onError(error -> {
                    progressDialog.dismiss();
                    onFolderLoadError(context, error);
                })
                .addTo(disposables);
    }

    private static BackupManager.BackupResult loadFolderContents(BackupManager backupManager, BackupQuota backupQuota) {
        return backupManager.listBackups(backupQuota.getSource().getId());
    }

    /**
     * Three outcomes: a failed listing shows the generic error, an empty folder gets its own
     * informational dialog, and any backups go to the file chooser.
     */
    private static void onFolderLoaded(ProgressDialog progressDialog, Context context, BackupQuota backupQuota, BackupManager backupManager, DisposableBag disposableBag, BackupManager.BackupResult result) {
        progressDialog.dismiss();
        if (result.isError()) {
            showErrorDialog(context);
        } else if (((List<?>) result.getValue()).isEmpty()) {
            DialogHelper.showDialogWithCallback(context, R.string.cloud_backup_restore_empty_folder_title, R.string.cloud_backup_restore_empty_folder_message, R.string.general_ok, null);
        } else {
            showFileChoices(context, backupQuota, (List) result.getValue(), backupManager, disposableBag);
        }
    }

    private static void onFolderLoadError(Context context, Throwable th) {
        showErrorDialog(context);
    }

    /**
     * Builds one option per backup, titled with its formatted timestamp and described by its size
     * and the client name that made it. The BackupHeader is stored as the tag so the Choose
     * handler can read it back.
     */
    private static void showFileChoices(Context context, BackupQuota backupQuota, List list, BackupManager backupManager, DisposableBag disposables) {
        ImmutableList.Builder builder = ImmutableList.builder();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            BackupHeader backupHeader = (BackupHeader) it.next();
            builder.add(ListOption.builder()
                    .setItemId(backupHeader.getSource().getId().hashCode())
                    .setTitle(TimeUtils.formatDateTime(backupHeader.getBackupTimestamp()))
                    .setSingleLine(false)
                    .setDescription(context.getString(R.string.cloud_backup_restore_choose_file_option_subtitle,
                            FileSizes.formatSize(backupHeader.getSource().getSize().longValue(), true),
                            backupHeader.getClientName()))
                    .setTag(backupHeader).build());
        }
        OptionList optionList = OptionList.create(builder.build());
        ModalDialog modalDialog = new ModalDialog(context);
        modalDialog.setTitle(R.string.cloud_backup_restore_title);
        modalDialog.addContent(optionList);
        // Button clicks leave the dialog open; the handlers decide when to dismiss it, so Choose
        // with no selection does nothing.
        modalDialog.setDismissOnClick(false);
        modalDialog.setPositiveButton(R.string.button_choose, clickedDialog -> onFileOptionSelected(optionList, modalDialog, context, backupManager, disposables, clickedDialog));
        modalDialog.setNegativeButton(R.string.button_cancel, clickedDialog -> onFileDialogCancel(modalDialog, clickedDialog));
        modalDialog.show();
    }

    /**
     * Lists the folders with the one whose source id matches the stored folderId preference
     * pre-checked. A latest-backup time of 0 is shown as the not-available text instead of a
     * formatted date.
     */
    private static void showFolderChoices(Context context, List list, BackupManager backupManager, DisposableBag disposables) {
        String selectedFolderId = PrefsStore.getString(context, PreferenceKeys.folderId);
        ImmutableList.Builder builder = ImmutableList.builder();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            BackupQuota backupQuota = (BackupQuota) it.next();
            builder.add(ListOption.builder()
                    .setItemId(backupQuota.getSource().getId().hashCode())
                    .setChecked(backupQuota.getSource().getId().equals(selectedFolderId))
                    .setTitle(backupQuota.getSource().getName())
                    .setSingleLine(false)
                    .setDescription(context.getString(R.string.cloud_backup_choose_folder_option_subtitle,
                            backupQuota.getLatestBackup() == 0 ? context.getString(R.string.na)
                                    : TimeUtils.formatDateTime(backupQuota.getLatestBackup())))
                    .setTag(backupQuota).build());
        }
        OptionList optionList = OptionList.create(builder.build());
        ModalDialog modalDialog = new ModalDialog(context);
        modalDialog.setTitle(R.string.cloud_backup_restore_title);
        modalDialog.setMessage(R.string.cloud_backup_restore_choose_folder_message);
        modalDialog.addContent(optionList);
        modalDialog.setDismissOnClick(false);
        modalDialog.setPositiveButton(R.string.button_choose, clickedDialog -> onFolderOptionSelected(optionList, modalDialog, context, backupManager, disposables, clickedDialog));
        modalDialog.setNegativeButton(R.string.button_cancel, clickedDialog -> onFolderDialogCancel(modalDialog, clickedDialog));
        modalDialog.show();
    }

    /**
     * Asks for confirmation before restoring a backup whose client id differs from this
     * installation's, with the client name and id formatted into an HTML message. Continue
     * downloads the backup; Cancel triggers the cancel listener, which reshows the previous
     * dialog.
     */
    private static void showDifferentInstallationWarning(Context context, Dialog dialog, final BackupHeader header, BackupManager backupManager, DisposableBag disposables) {
        ModalDialog modalDialog = new ModalDialog(context);
        modalDialog.setTitle(R.string.cloud_backup_retrieve_different_installation_warning_title);
        modalDialog.setMessage(Html.fromHtml(
                context.getString(R.string.cloud_backup_retrieve_different_installation_warning_message,
                        header.getClientName(), header.getClientId())));
        modalDialog.setPositiveButton(R.string.button_continue, clickedDialog -> onDifferentInstallationConfirmed(context, header, backupManager, disposables, clickedDialog));
        modalDialog.setNegativeButton(R.string.button_cancel, Dialog::cancel);
        modalDialog.setOnCancelListener(dialogInterface -> reshowDialog(dialog, dialogInterface));
        modalDialog.show();
    }

    private static void onDifferentInstallationConfirmed(Context context, BackupHeader header, BackupManager backupManager, DisposableBag disposables, ModalDialog clickedDialog) {
        downloadSnapshot(context, header, backupManager, disposables);
    }

    /**
     * Shared indeterminate progress dialog; callers must dismiss the returned instance on both
     * success and error.
     */
    private static ProgressDialog showProgressDialog(Context context) {
        ProgressDialog progressDialog = ProgressDialog.createWithMessage(context, R.string.cloud_backup_progress_indeterminate_message);
        progressDialog.show();
        return progressDialog;
    }

    private static void showErrorDialog(Context context) {
        DialogHelper.showDialogWithCallback(context, R.string.cloud_backup_error_title,
                R.string.cloud_backup_restore_error_message, R.string.general_ok, null);
    }

    /**
     * Downloads the chosen backup to the cache downloads directory under the backup file's own
     * name, then opens it for import. Progress values 0 to 100 update the message, and 101 means
     * the file is ready. A file already present whose MD5 matches, compared case-insensitively, is
     * reused without downloading; a file with a different checksum is deleted first.
     */
    private static void downloadSnapshot(Context context, final BackupHeader header, BackupManager backupManager, DisposableBag disposables) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.cloud_backup_progress_retrieving_message, ""));
        progressDialog.show();

        File downloadDir = AppStoragePaths.getCacheFile(context, "downloads");
        // The local name comes from the backup file's name, so it must resolve inside
        // downloadDir before use.
        final File downloadFile = new File(downloadDir, header.getSource().getName());
        if (!isInsideDirectory(downloadDir, downloadFile)) {
            // A rejected name takes the normal download-error path, so the user sees the same
            // retrieval error dialog.
            onDownloadError(progressDialog, context, new IOException("Invalid file name"));
            return;
        }

        disposables.add(AsyncTask.fromEmitter(emitter -> {
                    // 101 signals that the snapshot file is ready
                    if (downloadFile.exists()) {
                        String hash = FileUtils.checksum(downloadFile);
                        if (hash.equalsIgnoreCase(header.getSource().getMd5Checksum())) {
                            emitter.onNext(101);
                            emitter.onComplete();
                            return;
                        }
                        FileUtils.deleteQuietly(downloadFile);
                    }

                    // The directory is created only here, because the cached-file check above does
                    // not need it to exist.
                    FileUtils.ensureDirectory(downloadDir);
                    FileDownloader.download(backupManager.getDrive(), header.getSource(), downloadFile, (current, max) -> {
                        // Percent of bytes received, capped at 100 so it never collides with the
                        // 101 ready signal; for example, current 512 of max 2048 gives 25.
                        int progress = Math.min(100, (int) ((float) current / (float) max * 100.0f));
                        emitter.onNext(progress);
                    });
                    // Reached only after download returns normally.
                    emitter.onNext(101);
                    emitter.onComplete();
                }).onSuccess(value -> onDownloadProgress(progressDialog, context, downloadFile, (Integer) value))
                .onError(error -> onDownloadError(progressDialog, context, error)));
    }

    /**
     * Compares canonical paths, which resolve '..' segments and symlinks, so a name such as ../x
     * fails the test. Appending the separator stops a sibling like downloads2 from counting as
     * inside downloads, and the directory itself is not inside. An IOException while resolving
     * counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(dirPath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * At 101 the dialog closes and the import activity starts with a share Uri for the file and
     * the delete flag set to true. Any other value is shown as a percentage in the message.
     */
    private static void onDownloadProgress(ProgressDialog progressDialog, Context context, File file, Integer progress) {
        if (progress == 101) {
            progressDialog.dismiss();
            context.startActivity(SnapshotImportActivity.createIntentWithDelete(context,
                    AppStoragePaths.getShareUri(context, file), true));
        } else {
            progressDialog.setMessage(context.getString(R.string.cloud_backup_progress_retrieving_message, progress + "%"));
        }
    }

    /**
     * Used both for a rejected file name and for a failed download; it dismisses the progress
     * dialog before showing the retrieval error.
     */
    private static void onDownloadError(ProgressDialog progressDialog, Context context, Throwable th) {
        progressDialog.dismiss();
        DialogHelper.showDialogWithCallback(context, R.string.cloud_backup_error_title,
                R.string.cloud_backup_retrieve_error_message, R.string.general_ok, null);
    }
}
