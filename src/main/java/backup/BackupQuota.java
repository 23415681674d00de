/*
 * Reads the settings of a Drive backup folder from the folder's app properties: the latest and
 * oldest backup values, the requested storage cap and the requested backup frequency. fromSource
 * accepts only a folder tagged as a backup folder, then parses each property with MapValues and
 * falls back to a default when the key is absent. The private constructor is reached only through
 * fromSource, and all fields are final.
 */
package backup;

import static backup.MapValues.getInt;
import static backup.MapValues.getLong;
import static backup.MapValues.getString;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.api.services.drive.model.File;
import app.drive.DriveFiles;

import java.util.Map;

public class BackupQuota {
    private final File source;
    private final long latestBackup;
    private final long oldestBackup;
    private final long requestedStorageLimitBytes;
    private final int requestedBackupFrequencyHours;

    private BackupQuota(
            File source,
            long latestBackup,
            long oldestBackup,
            long requestedStorageLimitBytes,
            int requestedBackupFrequencyHours) {
        this.source = checkNotNull(source);
        this.latestBackup = latestBackup;
        this.oldestBackup = oldestBackup;

        this.requestedStorageLimitBytes = requestedStorageLimitBytes;
        this.requestedBackupFrequencyHours = requestedBackupFrequencyHours;
    }

    public static BackupQuota fromSource(File source) {
        Map<String, String> props = checkNotNull(source).getAppProperties();
        // A file that is not a tagged backup folder throws IllegalArgumentException, so callers
        // that are unsure should test isBackupFolder first.
        checkArgument(BackupQuota.isBackupFolder(source));

        return new BackupQuota(
                source,
                getLong(props, "latestBackup", 0L),
                getLong(props, "oldestBackup", 0L),
                getLong(props, "requestedStorageLimitBytes", 200 * 1000 * 1000L),
                getInt(props, "requestedBackupFrequencyHours", 72));
    }

    /**
     * Both tests must pass. A missing folderType falls back to "", which never equals "backup", so
     * an untagged folder is rejected.
     */
    public static boolean isBackupFolder(File file) {
        return DriveFiles.isFolder(file) &&
                getString(file.getAppProperties(), "folderType", "")
                        .equals("backup");
    }

    public File getSource() {
        return source;
    }

    public long getLatestBackup() {
        return latestBackup;
    }

    public long getOldestBackup() {
        return oldestBackup;
    }

    public int getRequestedBackupFrequencyHours() {
        return requestedBackupFrequencyHours;
    }

    public long getRequestedStorageLimitBytes() {
        return requestedStorageLimitBytes;
    }
}
