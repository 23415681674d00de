/*
 * Runs cloud backup as a state machine whose current step is saved in preferences, so each run
 * picks up where the last one stopped. doWork loads the stored status and failure count into the
 * fields, then routes to handleIdleState, handleSnapshotState or handleSyncState. The idle and
 * snapshot paths call startSnapshot or createSnapshot, which write a local snapshot file and go
 * straight on into performSync. performSync checks Drive quota, syncs folder metadata, prunes the
 * oldest backups to fit the folder limit, runs a resumable upload and records the outcome. Every
 * failure goes through retryLater, which counts attempts and cancels the work after six.
 */
package com.selrovia.writenow.cloud.backup.worker;

import app.util.AppVersion;
import app.util.DeviceNames;
import app.util.Installation;
import app.util.TimeUtils;

import app.drive.DriveClient;
import app.drive.DriveFiles;
import app.drive.DriveQuery;
import app.drive.GoogleDriveFileUploader;

import app.auth.AccountManager;
import app.file.FileSizes;
import app.file.FileUtils;
import app.log.Logger;
import app.telemetry.AnalyticsEvents;
import app.manifest.ManifestDatabaseManager;

import backup.BackupHeader;
import backup.BackupQuota;

import preferences.Preference;
import preferences.PreferenceKeys;
import preferences.PreferencesEditor;
import preferences.PrefsStore;

import android.content.Context;
import android.util.Pair;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.selrovia.writenow.data.snapshot.Snapshot;
import com.selrovia.writenow.data.snapshot.SnapshotCreator;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.services.drive.model.File;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * WorkManager creates a fresh instance for each run, so fields start at defaults and doWork must
 * load state and failedAttempts from preferences before any handler runs.
 */
public class BackupSyncWork extends Worker {

    /**
     * In-memory copy of the persisted workStatus; setStatus updates both together.
     */
    private int state;
    /**
     * Mirrors workFailedAttempts; only setFailedAttempts changes it, so the stored count carries
     * over into the next run.
     */
    private int failedAttempts;
    /**
     * Set in doWork and used only to report the upload duration to Analytics.
     */
    private long startTime;

    public BackupSyncWork(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Returns null when the query fails, finds nothing, or the id points at something that is not
     * a folder; performSync treats null as a reason to retry with remark 6.
     */
    private static BackupQuota findBackupFolder(DriveClient drive, String id) {
        DriveQuery.QueryResult result = DriveQuery.getFile(drive, id);
        File file = result.firstFile();
        if (result.isFailed() || file == null || !BackupQuota.isBackupFolder(file)) {
            return null;
        }
        return BackupQuota.fromSource(file);
    }

    // --------------------------------------------------------------------------------------------
    // Work event handlers
    // --------------------------------------------------------------------------------------------

    private long getBackupFrequencyMillis() {
        // Converts the hour setting to milliseconds, e.g. 24 hours gives 24 × 3,600,000 =
        // 86,400,000 ms.
        return getIntSetting(PreferenceKeys.frequencyHours) * 3600000L;
    }

    private Result handleSnapshotState() {
        Preconditions.checkState(state == 2);

        // checkPrerequisites has already run retryLater for its counter and notification; that
        // Result is not used, so this path always answers retry.
        if (!checkPrerequisites()) {
            return Result.retry();
        }

        // Status stays at 2 until performSync sets 3, so a snapshot interrupted before it finishes
        // is rebuilt from scratch by the next run.
        return createSnapshot();
    }

    private Result handleIdleState(boolean force) {
        Preconditions.checkState(state == 1);

        // Unless worker is forced to run, check time of last backup and return early
        // if last backup was done less than ${backupFrequency} hours ago
        if (!force && isLastBackupTooRecent()) {
            logInfo("Last backup is too recent, no need to backup");
            return finishWork();
        }

        if (!checkPrerequisites()) {
            return Result.retry();
        }

        // startSnapshot saves status 2 before writing, so a run killed mid-snapshot resumes in
        // handleSnapshotState.
        return startSnapshot();
    }

    /**
     * Increments and saves the counter first, then decides. On reaching six failures it shows the
     * generic error, cancels the work with status 5 and the remark, and fails. Otherwise it stores
     * the remark, shows a code-specific notification and asks WorkManager to retry. Example: after
     * five earlier failures, the sixth call fails the work.
     */
    private Result retryLater(int statusRemark) {
        setFailedAttempts(failedAttempts + 1);
        if (hasExceededRetries()) {
            BackupNotifications.showGenericErrorNotification(getApplicationContext());
            BackupWorkScheduler.cancelWithErrorCodes(
                    getApplicationContext(), 5, statusRemark);
            return Result.failure();
        } else {
            setErrorCode(statusRemark);
            BackupNotifications.showErrorCodeNotification(getApplicationContext(), statusRemark);
            return Result.retry();
        }
    }

    /**
     * Returns the worker to status 1 and clears the remark and failure count, so the next periodic
     * run starts in handleIdleState.
     */
    private Result finishWork() {
        setStatus(1);
        setErrorCode(0);
        setFailedAttempts(0);
        return Result.success();
    }

    // --------------------------------------------------------------------------------------------
    // Main backup state
    // --------------------------------------------------------------------------------------------
    private Result handleSyncState() {
        Preconditions.checkState(state == 3);
        if (checkPrerequisites()) {
            // A pending snapshot older than one backup period is replaced by a fresh one instead
            // of being uploaded; otherwise the sync resumes with the stored snapshot file and
            // upload session.
            return isBackupDue() ? startSnapshot() : performSync();
        }
        return Result.retry();
    }

    private boolean hasExceededRetries() {
        // Checked after retryLater has already incremented the count, so the sixth consecutive
        // failure is the last one.
        return failedAttempts >= 6;
    }

    private boolean isBackupAllowed() {
        // Both the stored flag and the account manager must agree; if either is off,
        // checkPrerequisites records remark 2.
        return getBooleanSetting(PreferenceKeys.accountLinked)
                && AccountManager.isAccountLinked(getApplicationContext());
    }

    private boolean hasBackupFolder() {
        return getStringSetting(PreferenceKeys.folderId) != null;
    }

    // --------------------------------------------------------------------------------------------
    // Quota/storage checks
    // --------------------------------------------------------------------------------------------
    private static boolean fitsWithinLimit(BackupQuota event, long currentSize, long newSize) {
        // Inclusive bound: with a 100 MB limit, 70 MB stored and a 30 MB snapshot, 100 <= 100 fits
        // and no pruning happens.
        return currentSize + newSize <= event.getRequestedStorageLimitBytes();
    }

    private static boolean hasEnoughQuota(DriveClient.StorageUsage usage, long newSize) {
        // Strict bound, unlike fitsWithinLimit: the upload must leave at least one byte of Drive
        // quota free.
        return usage.getUsage() + newSize < usage.getLimit();
    }

    // --------------------------------------------------------------------------------------------
    // Backup
    // --------------------------------------------------------------------------------------------

    private boolean isLastBackupTooRecent() {
        // Only the idle path uses this check; it is measured from the newest uploaded backup, not
        // from when a snapshot was taken.
        long nextScheduledBackup = getLongSetting(PreferenceKeys.latestBackupTimestamp)
                + getBackupFrequencyMillis();
        return nextScheduledBackup > TimeUtils.now();
    }

    private boolean isBackupDue() {
        long nextScheduledBackup = getLongSetting(PreferenceKeys.workSnapshotTimestamp)
                + getBackupFrequencyMillis();
        // Example: with a 24-hour period and a snapshot taken 30 hours ago, the next backup was
        // due 6 hours ago, so this returns true.
        return nextScheduledBackup < TimeUtils.now();
    }

    private static void logInfo(String str) {
        Logger.info("BackupSyncWork", str);
    }

    private static void logError(String str, Throwable t) {
        Logger.error("BackupSyncWork", str, t);
    }

    private Result performSync() {
        // Saving status 3 first means a stopped or retried run resumes at handleSyncState and
        // reuses the snapshot file and upload session.
        setStatus(3);
        logInfo("Beginning sync, gathering and checking info...");

        // Stop checks sit between the network steps; handleInterrupted returns retry without
        // counting a failure.
        if (isStopped()) {
            return handleInterrupted();
        }

        // 1. Check snapshot file
        java.io.File snapshotFile = new java.io.File(Preconditions.checkNotNull(getStringSetting(PreferenceKeys.workSnapshotFile)));
        // A stored path whose file no longer exists cannot be uploaded, so the snapshot is rebuilt
        // and the run starts over in status 2.
        if (!snapshotFile.exists()) {
            logInfo("Snapshot file is missing, creating new snapshot");
            return startSnapshot();
        }

        long snapshotSize = FileSizes.getFileSize(snapshotFile);
        long snapshotTs = getLongSetting(PreferenceKeys.workSnapshotTimestamp);
        logInfo("Snapshot file = " + snapshotFile.getAbsolutePath());

        // 2. Check Google Drive quota/storage
        DriveClient drive = DriveClient.create(getApplicationContext(),
                AccountManager.getLinkedAccount(getApplicationContext()));
        DriveClient.StorageUsage usage = drive.getStorageUsage(false);
        // A null usage means Drive could not be queried; it is recorded as remark 2, the same
        // remark as an unusable account.
        if (usage == null) {
            return retryLater(2);
        }

        if (!hasEnoughQuota(usage, snapshotSize)) {
            logInfo("User's Drive storage quota not enough, " + usage);
            return retryLater(5);
        }

        // 3. Check backup folder limit, prune if necessary
        if (isStopped()) {
            return handleInterrupted();
        }

        String folderId = Preconditions.checkNotNull(getStringSetting(PreferenceKeys.folderId));
        // Both lookups must succeed; a null folder or a null file list (a failed query, as opposed
        // to an empty folder) sends the run to retry with remark 6.
        BackupQuota backupFolder = findBackupFolder(drive, folderId);
        List<BackupHeader> backupFiles = listBackupFiles(drive, folderId);
        if (backupFolder == null || backupFiles == null) {
            logInfo("Backups info missing, folder = " + backupFolder + ", files = " + backupFiles);
            return retryLater(6);
        }

        // listBackupFiles sorts backupFiles oldest first; prune and the metadata step below both
        // depend on that order.
        long backupSize = totalBackupSize(backupFiles);
        Map<String, String> folderProperties = backupFolder.getSource().getAppProperties();

        if (isStopped()) {
            return handleInterrupted();
        }

        // If current backup folder storage limit is different from what user set, update
        long currentStorageLimit = getLongSetting(PreferenceKeys.storageLimitBytes);
        int currentFrequencyHours = getIntSetting(PreferenceKeys.frequencyHours);
        // The requested limit and frequency are written into the folder's app properties whenever
        // the user's settings differ. The folder returned by Drive then replaces the local copy,
        // so the limit check below uses the new value.
        if (backupFolder.getRequestedStorageLimitBytes() != currentStorageLimit ||
                backupFolder.getRequestedBackupFrequencyHours() != currentFrequencyHours) {
            logInfo("Update metadata, limit = " + currentStorageLimit + ", freq = " + currentFrequencyHours);
            folderProperties.put("requestedStorageLimitBytes", String.valueOf(currentStorageLimit));
            folderProperties.put("requestedBackupFrequencyHours", String.valueOf(currentFrequencyHours));
            File updatedFolder = DriveFiles.updateAppProperties(drive, folderId, backupFolder.getSource().getAppProperties());
            if (updatedFolder == null || !BackupQuota.isBackupFolder(updatedFolder)) {
                logInfo("Unable to update backup folder metadata prior to upload");
                return retryLater(7);
            } else {
                backupFolder = BackupQuota.fromSource(updatedFolder);
                folderProperties = backupFolder.getSource().getAppProperties();
            }
        }

        if (isStopped()) {
            return handleInterrupted();
        }

        if (!fitsWithinLimit(backupFolder, backupSize, snapshotSize)) {
            logInfo("Backup folder limit not large enough, attempting to prune");
            // Even after deleting every backup, the snapshot alone would exceed the limit, so
            // pruning would lose data without helping.
            if (backupFolder.getRequestedStorageLimitBytes() < snapshotSize) {
                // Cannot fit single snapshot file even if we delete all existing backups
                logInfo("Backup folder limit (" + FileSizes.formatSize(backupFolder.getRequestedStorageLimitBytes()) +
                        ") is smaller than the snapshot file size (" + FileSizes.formatSize(snapshotSize) + ")");
                return retryLater(9);
            }
            // With one backup, the only thing to drop is the only copy; the user is asked for more
            // space through remark 9 instead.
            if (backupFiles.size() == 1) {
                // Just one backup that is already over limit, and there is not enough space to add 1 more
                logInfo("Only one backup file in folder, for safety do not prune, ask for more space");
                return retryLater(9);
            }

            // Attempt to prune
            if (!prune(drive, backupFolder, backupFiles, backupSize, snapshotSize)) {
                logInfo("Failed to prune backup files");
                return retryLater(8);
            }
        }

        if (isStopped()) {
            return handleInterrupted();
        }

        // 4. Upload (resumable)
        File driveFile = new File();
        driveFile.setParents(ImmutableList.of(folderId));
        driveFile.setName(snapshotFile.getName());
        // This mime type must match the one listBackupFiles queries for, or later runs will not
        // see this file as a backup.
        driveFile.setMimeType("application/vnd.selrovia-writenow.backup");
        driveFile.setSize(snapshotSize);
        // These properties record the snapshot time and the installation, device and app version
        // that produced the backup.
        driveFile.setAppProperties(
                ImmutableMap.<String, String>builder()
                        .put("backupTimestamp", String.valueOf(snapshotTs))
                        .put("clientId", Installation.getInstallationId(getApplicationContext()))
                        .put("clientName", DeviceNames.getDeviceName(getApplicationContext()))
                        .put("clientVersion", String.valueOf(AppVersion.getVersionCode(getApplicationContext())))
                        .build()
        );

        try {
            String accessToken = drive.getCredential().getToken();
            // The stored session URI lets the upload resume where an earlier attempt stopped.
            // isStopped is passed so the uploader can check for cancellation.
            GoogleDriveFileUploader.UploadResult result =
                    GoogleDriveFileUploader.upload(
                            accessToken,
                            getStringSetting(PreferenceKeys.workSyncSessionUri),
                            driveFile,
                            snapshotFile,
                            this::isStopped);

            // Saving the returned session URI is what lets the next retry resume the upload rather
            // than start over.
            if (!result.isComplete()) {
                // Update session uri and fail
                editor()
                        .putString(PreferenceKeys.workSyncSessionUri, result.getSessionUri())
                        .commit();
                logInfo("Upload did not complete, retry later, session uri = " + result.getSessionUri());
                return retryLater(10);
            } else {
                logInfo("Upload completed");
                // Appended last, so with the list sorted oldest first the code treats it as the
                // newest backup in step 5; the list is never empty after this.
                backupFiles.add(BackupHeader.fromSource(driveFile));
            }
        } catch (IOException ex) {
            logError("Failed to upload backup file, connection maybe interrupted", ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
            return retryLater(10);
        } catch (GoogleAuthException ae) {
            return retryLater(2);
        }

        // 5. Update metadata
        long newestTimestamp = backupFiles.get(backupFiles.size() - 1).getBackupTimestamp();
        long oldestTimestamp = backupFiles.get(0).getBackupTimestamp();
        folderProperties.put("oldestBackup", String.valueOf(oldestTimestamp));
        folderProperties.put("latestBackup", String.valueOf(newestTimestamp));
        // The return value is not checked, so a failure here does not make the run retry.
        DriveFiles.updateAppProperties(drive, folderId, backupFolder.getSource().getAppProperties());

        // 6. Clean up, update settings, etc.
        FileUtils.deleteQuietly(snapshotFile);
        // Clears the snapshot path, timestamp and session URI so the next cycle builds a new
        // snapshot; storage usage is recomputed from the list after pruning and upload.
        editor()
                .putInt(PreferenceKeys.workStatus, 1)
                .putLong(PreferenceKeys.lastSync, TimeUtils.now())
                .putLong(PreferenceKeys.latestBackupTimestamp, newestTimestamp)
                .putLong(PreferenceKeys.oldestBackupTimestamp, oldestTimestamp)
                .putLong(PreferenceKeys.latestBackupSizeBytes, snapshotSize)
                .putLong(PreferenceKeys.storageUsageBytes, totalBackupSize(backupFiles))
                .remove(PreferenceKeys.workFailedAttempts)
                .remove(PreferenceKeys.workSyncSessionUri)
                .remove(PreferenceKeys.workSnapshotFile)
                .remove(PreferenceKeys.workSnapshotTimestamp)
                .commit();

        if (getBooleanSetting(PreferenceKeys.notifyOnComplete)) {
            BackupNotifications.showSuccessNotification(getApplicationContext(), newestTimestamp);
        } else {
            BackupNotifications.cancelBackupNotification(getApplicationContext());
        }
        AnalyticsEvents.logCloudBackupComplete(getApplicationContext(), snapshotSize, TimeUtils.elapsedSince(startTime));

        // finishWork writes status 1 again and zeroes the remark and failure count.
        return finishWork();
    }

    // Returns true if prune is successful and enough space has been cleared, false if otherwise
    private static boolean prune(DriveClient drive, BackupQuota backupFolder, List<BackupHeader> backupFiles, long backupSize, long newSize) {
        // Deletes from the front of the oldest-first list until the existing backups plus the new
        // file fit. Example: with a limit of 100, files of 40, 30 and 20 (total 90) and a new 25,
        // the sum is 115; removing the 40 leaves 75, which fits, so one file is deleted.
        logInfo("Start prune, files = " + backupFiles.size() + ", size = " + backupSize);
        long limit = backupFolder.getRequestedStorageLimitBytes();
        while (!backupFiles.isEmpty() && backupSize + newSize > limit) {
            BackupHeader file = backupFiles.remove(0);
            backupSize -= file.getSource().getSize();
            logInfo("Pruning " + file.getSource().getName() + ", size = " + FileSizes.formatSize(file.getSource().getSize()));
            // The list entry and its size are dropped before the delete call; a failed delete
            // stops pruning at once, and performSync retries with remark 8.
            if (!DriveFiles.deleteFile(drive, file.getSource().getId())) {
                logInfo("Failed to delete backup file" + file.getSource().getName());
                return false;
            }
        }
        logInfo("Finished pruning, files = " + backupFiles.size() + ", size = " + backupSize);
        return true;
    }

    // --------------------------------------------------------------------------------------------
    // Status & error codes
    // --------------------------------------------------------------------------------------------

    private void setFailedAttempts(int failedAttempts) {
        // The field and the stored value change together, so a retry in a new worker instance sees
        // the same count.
        this.failedAttempts = failedAttempts;
        editor().putInt(PreferenceKeys.workFailedAttempts, failedAttempts).commit();
    }

    private void setErrorCode(int remark) {
        editor().putInt(PreferenceKeys.workStatusRemark, remark).commit();
    }

    private void setStatus(int status) {
        // The stored status survives process death and drives the switch in doWork.
        this.state = status;
        editor().putInt(PreferenceKeys.workStatus, state).commit();
    }

    // --------------------------------------------------------------------------------------------
    // Snapshot
    // --------------------------------------------------------------------------------------------

    private Result handleInterrupted() {
        // Stops are not counted as failures, so an interrupted run never moves toward the
        // six-attempt limit.
        logError("Worker interrupted", new InterruptedException("Worker has been stopped"));
        return Result.retry();
    }

    private boolean checkPrerequisites() {
        if (!isBackupAllowed()) {
            // Called only for its side effects; each caller returns Result.retry itself.
            retryLater(2);
            return false;
        }

        if (!hasBackupFolder()) {
            retryLater(3);
            return false;
        }

        return true;
    }

    private Result createSnapshot() {
        // Cleanup existing snapshot
        String existingSnapshot = getStringSetting(PreferenceKeys.workSnapshotFile);
        // Deletes the previous snapshot file before building a new one, so old snapshot files do
        // not pile up.
        if (existingSnapshot != null) {
            logInfo("Deleting current snapshot file: " + existingSnapshot);
            FileUtils.deleteQuietly(new java.io.File(existingSnapshot));
        }
        // The old session URI belongs to the old file, so it is dropped along with the path and
        // timestamp; a new snapshot always uploads from the start.
        editor()
                .remove(PreferenceKeys.workSyncSessionUri)
                .remove(PreferenceKeys.workSnapshotFile)
                .remove(PreferenceKeys.workSnapshotTimestamp)
                .commit();

        ManifestDatabaseManager manifestDbManager = new ManifestDatabaseManager(getApplicationContext());
        List entities = manifestDbManager.getChildEntries(0L, 3, false, false);
        // The database is closed before the null check, so it is released on both outcomes.
        manifestDbManager.close();

        if (entities == null) {
            logInfo("Unable to create snapshot, queried entities are null");
            return retryLater(4);
        }

        if (isStopped()) {
            return handleInterrupted();
        }

        Snapshot snapshot = Snapshot.builderFor(getApplicationContext())
                .entries(entities)
                .build();

        // The creator returns its result and the output file together; the file is used only in
        // the success cases.
        Pair<SnapshotCreator.Result, java.io.File> output = SnapshotCreator.create(getApplicationContext()).writeToFile(snapshot);
        java.io.File fileOut = output.second;

        switch (output.first) {
            case SUCCESS:
            case SUCCESS_WITH_SKIPPED:
                logInfo("Snapshot created, size = " + FileSizes.formatFileSize(fileOut) + ", timestamp = " + TimeUtils.formatDateTime(snapshot.getTimestamp()));
                editor()
                        .putString(PreferenceKeys.workSnapshotFile, fileOut.getAbsolutePath())
                        .putLong(PreferenceKeys.workSnapshotTimestamp, snapshot.getTimestamp())
                        .commit();
                // A good snapshot clears the failure count, and performSync then continues in the
                // same run.
                setFailedAttempts(0);
                return performSync();
            case EMPTY:
                logInfo("Snapshot is empty, nothing to backup");
                // An empty snapshot counts as a completed run; finishWork then sets status 1
                // again.
                setStatus(1);
                return finishWork();
            default:
                logInfo("Error occurred creating snapshot, result = " + output.first);
                return retryLater(4);
        }
    }

    private Result startSnapshot() {
        // Status 2 is saved before snapshotting and the counter is reset, so the new cycle gets a
        // fresh six attempts.
        setStatus(2);
        setFailedAttempts(0);
        return createSnapshot();
    }

    // --------------------------------------------------------------------------------------------
    // Helpers
    // --------------------------------------------------------------------------------------------

    private PreferencesEditor editor() {
        return PrefsStore.edit(getApplicationContext());
    }

    private int getIntSetting(Preference.IntPreference pref) {
        return PrefsStore.getInt(getApplicationContext(), pref);
    }


    private long getLongSetting(Preference.LongPreference pref) {
        return PrefsStore.getLong(getApplicationContext(), pref);
    }

    private String getStringSetting(Preference.StringPreference pref) {
        return PrefsStore.getString(getApplicationContext(), pref);
    }

    private boolean getBooleanSetting(Preference.BooleanPreference pref) {
        return PrefsStore.getBoolean(getApplicationContext(), pref);
    }

    private static List<BackupHeader> listBackupFiles(DriveClient drive, String folderId) {
        String params = DriveQuery.builder()
                .whereParent(folderId)
                .whereMimeType("application/vnd.selrovia-writenow.backup")
                .build();
        DriveQuery.QueryResult result = DriveQuery.listFiles(drive, params, true);
        // Null rather than an empty list signals a failed query, so performSync can tell it apart
        // from an empty folder.
        if (result.isFailed()) {
            return null;
        }

        List<BackupHeader> list = new ArrayList<>();
        List<File> files = result.getFiles();
        for (File file : files) {
            // Files with the right mime type are still dropped unless BackupFile accepts them.
            if (BackupHeader.isBackupType(file)) {
                list.add(BackupHeader.fromSource(file));
            }
        }
        // Sort by oldest
        Collections.sort(list, (f1, f2) -> Long.compare(f1.getBackupTimestamp(), f2.getBackupTimestamp()));
        // The list is sorted oldest first by backup timestamp; prune deletes from the front, and
        // performSync reads the first and last entries as the oldest and newest.
        return list;
    }

    private static long totalBackupSize(List<BackupHeader> backupFiles) {
        long total = 0L;
        for (BackupHeader backupFile : backupFiles) {
            // An empty list totals 0.
            total += backupFile.getSource().getSize();
        }
        return total;
    }

    // --------------------------------------------------------------------------------------------
    // Worker lifecycle
    // --------------------------------------------------------------------------------------------

    @Override
    public void onStopped() {
        // Only logs; the run notices the stop through its isStopped checks.
        logInfo("Worker received signal to stop");
    }

    @Override
    public Result doWork() {
        // Set to true only by enqueueForcedRun; it makes the idle state skip the recency check.
        boolean force = getInputData().getBoolean("force-run", false);

        // Check whether backup is enabled by RC flags
        if (!BackupWorkScheduler.isFeatureEnabled()) {
            // A remotely disabled feature cancels the work with status 4 and remark 100 instead of
            // retrying.
            logError("Cloud backup RC is disabled, stopping worker", new IllegalStateException());
            BackupWorkScheduler.cancelWithErrorCodes(
                    getApplicationContext(), 4, 100);
            return Result.failure();
        }

        // Check whether is client version is supported by backup
        failedAttempts = getIntSetting(PreferenceKeys.workFailedAttempts);
        if (!BackupWorkScheduler.isClientVersionSupported(getApplicationContext())) {
            // Unsupported versions retry with remark 11 rather than cancel the work.
            return retryLater(11);
        }

        // Set a flag that backup is running
        editor().putBoolean(PreferenceKeys.workIsRunning, true).commit();
        // The running flag is set only after both gates above pass and is cleared in the finally
        // block; isWorkRunning reads it.
        startTime = TimeUtils.now();

        // Read current status & number of failed attempts, if any
        state = getIntSetting(PreferenceKeys.workStatus);
        // Loaded here because the handlers compare against state and retryLater increments
        // failedAttempts.
        failedAttempts = getIntSetting(PreferenceKeys.workFailedAttempts);

        logInfo("Work started, status = " + state + ", failed attempts = " + failedAttempts + ", force run = " + force);

        // Any earlier success or error notification is removed at the start of each run.
        BackupNotifications.cancelBackupNotification(getApplicationContext());

        try {
            // Statuses 1, 2 and 3 route to the idle, snapshot and sync handlers; any other value,
            // including 4 or 5 written by cancelWithErrorCodes, cancels the work with remark 101.
            switch (state) {
                case 1:
                    return handleIdleState(force);
                case 2:
                    return handleSnapshotState();
                case 3:
                    return handleSyncState();
                default:
                    // If is in invalid state and worker happens to be running, cancel worker
                    logError("Canceling worker", new IllegalStateException("Invalid status at work start"));
                    BackupWorkScheduler.cancelWithErrorCodes(
                            getApplicationContext(), 4, 101);
                    return Result.failure();
            }
        } catch (Exception ex) {
            logError("An unexpected error occurred", ex);
            // Any uncaught exception cancels the work with status 4 and remark 102 rather than
            // retrying.
            BackupWorkScheduler.cancelWithErrorCodes(
                    getApplicationContext(), 4, 102);
            return Result.failure();
        } finally {
            // Runs on every path through the switch, including exceptions, so the running flag is
            // always cleared once this block ends.
            editor().putBoolean(PreferenceKeys.workIsRunning, false).commit();
            logInfo("Work stopped");
        }
    }
}
