/*
 * Wraps a Drive file whose MIME type marks it as a backup, and reads the backup time and client
 * details from that file's app properties. fromSource checks the file and parses each property
 * through MapValues, using a default when a key is absent. The constructor is private and is
 * called only from fromSource, and every field is final.
 */
package backup;

import static backup.MapValues.getInt;
import static backup.MapValues.getLong;
import static backup.MapValues.getString;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.google.api.services.drive.model.File;

import java.util.Map;

public class BackupHeader {
    private final File source;
    private final long backupTimestamp;
    private final String clientId;
    private final String clientName;
    private final int clientVersion;

    /**
     * The clientVersion parameter comes before clientName here, which is not the order the fields
     * are declared in, so a new call must match this signature.
     */
    private BackupHeader(
            File source,
            long backupTimestamp,
            String clientId,
            int clientVersion,
            String clientName) {
        this.source = source;
        this.backupTimestamp = backupTimestamp;
        this.clientId = clientId;
        this.clientVersion = clientVersion;
        this.clientName = clientName;
    }

    public static BackupHeader fromSource(File source) {
        // checkNotNull throws NullPointerException for a null source before getAppProperties runs.
        // A null property map is read by MapValues as if every key were missing.
        Map<String, String> props = checkNotNull(source).getAppProperties();
        // A file of any other MIME type is rejected with IllegalArgumentException.
        checkArgument(BackupHeader.isBackupType(source));

        // A missing key gives 0 or null. A value that is present but not numeric makes parseLong
        // or parseInt throw NumberFormatException.
        return new BackupHeader(
                source,
                getLong(props, "backupTimestamp", 0L),
                getString(props, "clientId", null),
                getInt(props, "clientVersion", 0),
                getString(props, "clientName", null));
    }

    public static boolean isBackupType(File source) {
        return source.getMimeType().equals("application/vnd.selrovia-writenow.backup");
    }

    public long getBackupTimestamp() {
        return backupTimestamp;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientName() {
        return clientName;
    }

    public File getSource() {
        return source;
    }
}
