/*
 * Wraps a DriveClient to list, create, rename and measure backup folders on Drive, and mirrors the
 * enrolled folder's settings in PrefsStore. Calls that can fail return a BackupResult that holds a
 * value or a nonzero error code, and callers check isError before reading getValue. These methods
 * call Drive directly; BackupFolderMenu runs them inside AsyncTask. Backup work is turned on and
 * off through setBackupScheduled, which saveBackupFolder and clearBackupState use around their
 * preference changes.
 */
package com.selrovia.writenow.cloud.backup;

import app.drive.DriveClient;
import app.drive.DriveFiles;
import app.drive.DriveQuery;
import app.file.FileUtils;
import app.log.Logger;
import preferences.PrefsStore;
import app.util.TextFormatter;

import com.selrovia.writenow.cloud.backup.worker.BackupWorkScheduler;
import backup.BackupHeader;
import backup.BackupQuota;
import com.google.api.services.drive.model.File;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import preferences.PreferenceKeys;

import android.content.Context;
import android.text.TextUtils;

public class BackupManager {

    private final DriveClient drive;
    private final Context context;

    public BackupManager(DriveClient drive) {
        // A null drive is rejected here; the context is taken from the drive so the preference
        // reads and writes use it.
        this.drive = Preconditions.checkNotNull(drive);
        this.context = drive.getContext();
    }

    /**
     * An error code of 0 means success, and the value is null on error; the codes used here are 1
     * for a failed Drive call and 2 for a storage limit that is too small.
     */
    public static class BackupResult {

        private final Object value;
        private final int errorCode;

        private BackupResult(Object value, int errorCode) {
            this.value = value;
            this.errorCode = errorCode;
        }

        static BackupResult error(int code) {
            return new BackupResult(null, code);
        }

        static BackupResult success(Object value) {
            return new BackupResult(value, 0);
        }

        public Object getValue() {
            return value;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public boolean isError() {
            return errorCode != 0;
        }
    }

    public static void setBackupScheduled(Context context, boolean enabled) {
        if (enabled) {
            BackupWorkScheduler.scheduleWorker(context);
            // Enabling also sets disabledPromotionDismissed back to false.
            PrefsStore.edit(context).putBoolean(PreferenceKeys.disabledPromotionDismissed, false).apply();
        } else {
            BackupWorkScheduler.resetBackupState(context);
        }
    }

    public BackupResult createBackupFolder(String name) {
        // The quota is read before anything is created; a null result returns error 1 and no
        // folder is made.
        DriveClient.StorageUsage usage = drive.getStorageUsage(false);
        if (usage == null) {
            Logger.warn("BackupManager", "Failed to get user's storage quota");
            return BackupResult.error(1);
        }

        // A null or empty name falls back to the device-based default; any other name is truncated
        // to 100 characters.
        name = (TextUtils.isEmpty(name))
                ? BackupUtils.defaultFolderName(context)
                : TextFormatter.truncate(name, 100);

        long limit = PrefsStore.getLong(context, PreferenceKeys.storageLimitBytes);
        // Ask for half the limit when free space is short
        if (usage.getFree() < limit && usage.getFree() < 200000000L) {
            limit /= 2;
        }
        if (limit < 20000000L) {
            return BackupResult.error(2);
        }

        long frequencyHrs = PrefsStore.getInt(context, PreferenceKeys.frequencyHours);
        // The requested limit and interval are stored on the folder as string properties, and the
        // backup timestamps start at "0".
        ImmutableMap<String, String> props = ImmutableMap.<String, String>builder()
                .put("latestBackup", "0")
                .put("oldestBackup", "0")
                .put("requestedStorageLimitBytes", String.valueOf(limit))
                .put("requestedBackupFrequencyHours", String.valueOf(frequencyHrs))
                .build();

        File metadata = DriveFiles.createFolder(drive, name, "backup", null, props);
        if (metadata == null) {
            Logger.warn("BackupManager", "Failed to create a new backup folder");
            return BackupResult.error(1);
        }
        return BackupResult.success(BackupQuota.fromSource(metadata));
    }

    public void saveBackupFolder(BackupQuota event) {
        // Backups are unscheduled before the preferences are overwritten and scheduled again only
        // after the new folder's settings and usage are stored.
        setBackupScheduled(context, false);
        PrefsStore.edit(context)
                .putString(PreferenceKeys.folderId, event.getSource().getId())
                .putString(PreferenceKeys.folderName, event.getSource().getName())
                .putLong(PreferenceKeys.storageLimitBytes, event.getRequestedStorageLimitBytes())
                .putInt(PreferenceKeys.frequencyHours, event.getRequestedBackupFrequencyHours())
                .putLong(PreferenceKeys.latestBackupTimestamp, event.getLatestBackup())
                .putLong(PreferenceKeys.oldestBackupTimestamp, event.getOldestBackup())
                .apply();

        // The result is ignored; the call stores storageUsageBytes itself, or leaves it unchanged
        // if the listing fails.
        getBackupFolderUsage(event.getSource().getId());
        setBackupScheduled(context, true);
    }

    public BackupResult listBackupFolders() {
        String query = DriveQuery.builder()
                .whereFolder()
                .whereAppProperty("folderType", "backup")
                .build();

        DriveQuery.QueryResult listing = DriveQuery.listFiles(drive, query, true);
        if (listing.isFailed()) {
            Logger.warn("BackupManager", "Failed to fetch backup folders");
            return BackupResult.error(1);
        }

        ImmutableList.Builder<BackupQuota> results = ImmutableList.builder();
        for (File folder : listing.getFiles()) {
            results.add(BackupQuota.fromSource(folder));
        }
        return BackupResult.success(results.build());
    }

    public BackupResult listBackups(String folderId) {
        String query = DriveQuery.builder()
                .whereParent(folderId)
                .whereMimeType("application/vnd.selrovia-writenow.backup")
                .build();

        DriveQuery.QueryResult listing = DriveQuery.listFiles(drive, query, true);
        if (listing.isFailed()) {
            Logger.warn("BackupManager", "Failed to fetch backup files in " + folderId);
            return BackupResult.error(1);
        }

        List<BackupHeader> results = new ArrayList<>();
        for (File file : listing.getFiles()) {
            results.add(BackupHeader.fromSource(file));
        }
        // Sorts newest first by backup time, in descending order.
        Collections.sort(results, (first, second) -> Long.compare(second.getBackupTimestamp(), first.getBackupTimestamp()));
        return BackupResult.success(ImmutableList.copyOf(results));
    }

    public BackupResult getBackupFolderUsage(String folderId) {
        String query = DriveQuery.builder()
                .whereParent(folderId)
                .build();

        DriveQuery.QueryResult listing = DriveQuery.listFiles(drive, query, true);
        if (listing.isFailed()) {
            Logger.warn("BackupManager", "Failed to get backup folder current storage usage");
            return BackupResult.error(1);
        }

        // Sums the sizes of all direct children and stores the total as storageUsageBytes; an
        // empty folder gives 0.
        long usage = 0;
        for (File file : listing.getFiles()) {
            usage += file.getSize();
        }
        PrefsStore.edit(context).putLong(PreferenceKeys.storageUsageBytes, usage).apply();
        return BackupResult.success(usage);
    }

    public DriveClient getDrive() {
        return drive;
    }

    public BackupResult renameBackupFolder(String folderId, String newName) {
        File metadata = DriveFiles.renameFile(drive, folderId, newName);
        if (metadata == null) {
            Logger.warn("BackupManager", "Failed to rename backup folder");
            return BackupResult.error(1);
        } else {
            // Stores the name Drive returned, not the requested name.
            PrefsStore.edit(context).putString(PreferenceKeys.folderName, metadata.getName()).apply();
            return BackupResult.success(BackupQuota.fromSource(metadata));
        }
    }

    public void setWifiOnlySync(boolean wifiOnly) {
        PrefsStore.edit(context).putBoolean(PreferenceKeys.wifiOnlySync, wifiOnly).apply();
        // The worker is rescheduled only when automatic backups are on, so scheduled work picks up
        // the changed setting.
        if (PrefsStore.getBoolean(context, PreferenceKeys.automaticBackupsEnabled)) {
            BackupWorkScheduler.scheduleWorker(context);
        }
    }

    /**
     * Unschedules first, then reads the snapshot path before its key is removed so the file can
     * still be deleted, then removes every folder and work-state key.
     */
    public void clearBackupState() {
        setBackupScheduled(context, false);

        String snapshotFile = PrefsStore.getString(context, PreferenceKeys.workSnapshotFile);
        if (snapshotFile != null) {
            FileUtils.deleteQuietly(new java.io.File(snapshotFile));
        }

        PrefsStore.edit(context)
                .remove(PreferenceKeys.folderId)
                .remove(PreferenceKeys.folderName)
                .remove(PreferenceKeys.storageLimitBytes)
                .remove(PreferenceKeys.storageUsageBytes)
                .remove(PreferenceKeys.frequencyHours)
                .remove(PreferenceKeys.latestBackupTimestamp)
                .remove(PreferenceKeys.oldestBackupTimestamp)
                .remove(PreferenceKeys.workStatus)
                .remove(PreferenceKeys.workStatusRemark)
                .remove(PreferenceKeys.workFailedAttempts)
                .remove(PreferenceKeys.workSyncSessionUri)
                .remove(PreferenceKeys.workSnapshotFile)
                .remove(PreferenceKeys.workSnapshotTimestamp)
                .apply();
    }
}
