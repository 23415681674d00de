package gdrive;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import drivemodel.DriveFile;

import java.io.IOException;
import java.util.Map;

/**
 * Utility class for creating, updating, and deleting files and folders on Google Drive
 */
public abstract class DriveFileOps {

    /**
     * Creates a folder on Google Drive
     *
     * @param client a DriveClient instance
     * @param name the name of the folder
     * @param folderType the type of the folder
     * @param parentId the folder ID of the parent folder
     *
     * @return a DriveFile instance representing the new folder
     */
    public static DriveFile createFolder(DriveClient client, String name, String folderType, String parentId, Map extraProperties) {
        // "folderType" goes in first, and ImmutableMap.Builder throws on a duplicate key, so
        // extraProperties must not contain it.
        ImmutableMap.Builder<String, String> properties = ImmutableMap.<String, String>builder().put("folderType", folderType);
        if (extraProperties != null) {
            properties.putAll(extraProperties);
        }
        DriveFile folderMeta =
                new DriveFile()
                        .setName(name)
                        .setParents(ImmutableList.of(parentId == null ? "root" : parentId))
                        .setMimeType("application/vnd.google-apps.folder")
                        .setAppProperties(properties.a());

        try {
            return client
                    .getDrive()
                    .files()
                    .create(folderMeta)
                    .setFields("kind,id,name,mimeType,size,createdTime,trashed,md5Checksum,appProperties")
                    .execute();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            // Failure returns null rather than throwing, so callers must check for it.
            return null;
        }
    }

    /**
     * Deletes a file on Google Drive
     *
     * @param client a DriveClient instance
     * @param fileId the ID of the file to delete
     *
     * @return false if the file could not be deleted
     */
    public static boolean deleteFile(DriveClient client, String fileId) {
        try {
            client.getDrive().files().delete(fileId).execute();
            return true;
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        }
    }

    public static boolean isFolder(DriveFile file) {
        // Throws when the mime type is null.
        return file.getMimeType().equals("application/vnd.google-apps.folder");
    }

    public static DriveFile renameFile(DriveClient client, String fileId, String name) {
        return updateFile(client, fileId, new DriveFile().setName(name));
    }

    /**
     * Only fields set on value are sent, so the other metadata stays as it is.
     */
    private static DriveFile updateFile(DriveClient client, String fileId, DriveFile value) {
        try {
            return client
                    .getDrive()
                    .files()
                    .update(fileId, value)
                    .setFields("kind,id,name,mimeType,size,createdTime,trashed,md5Checksum,appProperties")
                    .execute();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    public static DriveFile updateProperties(DriveClient client, String folderId, Map<String, String> appProperties) {
        return updateFile(client, folderId, new DriveFile().setAppProperties(appProperties));
    }
}
