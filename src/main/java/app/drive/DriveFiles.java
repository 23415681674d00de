/*
 * Thin wrappers over the Drive client for creating folders, deleting files, renaming, and updating
 * app properties. Each call catches IOException, logs it, reports it to Firebase Crashlytics, and
 * returns null or false instead of throwing. Created and updated files come back with a fixed set
 * of fields: kind, id, name, mime type, size, created time, trashed flag, checksum and app
 * properties.
 */
package app.drive;

import com.google.api.services.drive.model.File;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.log.Logger;

import java.io.IOException;
import java.util.Map;

public abstract class DriveFiles {
    /**
     * The "folderType" app property is always set, and any given appProperties go to the same
     * builder. A null parentId places the folder under "root".
     */
    public static File createFolder(DriveClient driveClient, String name, String folderType, String parentId, Map appProperties) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.<String, String>builder().put("folderType", folderType);
        if (appProperties != null) {
            builder.putAll(appProperties);
        }
        // The folder mime type here is the same string isFolder checks.
        File folder = new File().setName(name).setParents(ImmutableList.of(parentId == null ? "root" : parentId)).setMimeType("application/vnd.google-apps.folder").setAppProperties(builder.build());
        try {
            return driveClient.getDrive().files().create(folder).setFields("kind,id,name,mimeType,size,createdTime,trashed,md5Checksum,appProperties").execute();
        } catch (IOException e) {
            Logger.error("GoogleDriveFiles", "Failed to create folder: " + name + ", parentId: " + parentId, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public static boolean deleteFile(DriveClient driveClient, String fileId) {
        try {
            driveClient.getDrive().files().delete(fileId).execute();
            return true;
        } catch (IOException e) {
            Logger.error("GoogleDriveFiles", "Failed to delete file: " + fileId, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    public static boolean isFolder(File driveFile) {
        // driveFile must have a non-null mime type, since equals is called on it.
        return driveFile.getMimeType().equals("application/vnd.google-apps.folder");
    }

    public static File renameFile(DriveClient driveClient, String fileId, String name) {
        return updateFile(driveClient, fileId, new File().setName(name));
    }

    /**
     * Shared by renameFile and updateAppProperties, each of which passes a new File with only one
     * field set.
     */
    private static File updateFile(DriveClient driveClient, String fileId, File driveFile) {
        try {
            return driveClient.getDrive().files().update(fileId, driveFile).setFields("kind,id,name,mimeType,size,createdTime,trashed,md5Checksum,appProperties").execute();
        } catch (IOException e) {
            Logger.error("GoogleDriveFiles", "Failed to update file: " + fileId, e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public static File updateAppProperties(DriveClient driveClient, String fileId, Map appProperties) {
        return updateFile(driveClient, fileId, new File().setAppProperties(appProperties));
    }
}
