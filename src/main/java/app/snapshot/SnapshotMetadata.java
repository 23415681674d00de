/*
 * Reads and writes a small JSON record about a snapshot. save builds the record and writes it to a
 * file, fromFile parses a file into an instance, and fromUri copies a content URI to a temporary
 * file, parses it through fromFile and deletes the copy. Getters read keys with fixed fallbacks,
 * so their key strings must match those written in save.
 */
package app.snapshot;

import app.util.AppVersion;
import app.util.Installation;
import app.util.JsonUtils;
import app.util.RandomStrings;
import app.file.FileUtils;
import org.zeroturnaround.zip.ZipUtil;
import app.log.Logger;

import android.content.Context;
import android.net.Uri;

import com.selrovia.writenow.data.AppStoragePaths;
import com.selrovia.writenow.data.snapshot.Snapshot;
import com.google.common.base.Preconditions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapshotMetadata {

    private final JSONObject json;

    private SnapshotMetadata(JSONObject json) {
        // Preconditions.checkNotNull throws NullPointerException on null, so every instance holds
        // a JSON object and isValid always returns true.
        this.json = Preconditions.checkNotNull(json);
    }

    public int getClientVersion() {
        return JsonUtils.optInt(json, "clientVersion", 0);
    }

    public String getSnapshotId() {
        return JsonUtils.optString(json, "snapshotId", "");
    }

    public long getCreated() {
        return JsonUtils.optLong(json, "created", 0L);
    }

    public String getInstallationId() {
        return JsonUtils.optString(json, "installationId", "");
    }

    public String getInstallationAlias() {
        return JsonUtils.optString(json, "installationAlias", "");
    }

    public boolean isValid() {
        return json != null;
    }

    public static boolean save(Context context, File file, Snapshot snapshot) {
        JSONObject json = new JSONObject();
        try {
            json.put("clientVersion", AppVersion.getVersionCode(context));
            json.put("snapshotId", snapshot.getNonce());
            json.put("created", snapshot.getTimestamp());
            json.put("installationId", Installation.getInstallationId(context));
            // The alias is always saved empty here.
            json.put("installationAlias", "");
            // Returns whatever FileUtils.writeText reports; a JSONException from any put returns
            // false before anything is written.
            return FileUtils.writeText(file, json.toString());
        }
        catch (JSONException e) {
            return false;
        }
    }

    public static SnapshotMetadata fromUri(Context context, Uri uri) {
        try {
            // The random hex suffix gives each call its own temporary file name inside the
            // snapshots subdirectory.
            File metadataFile = new File(AppStoragePaths.getCacheFile(context, "snapshots"),
                    FileUtils.addExtension(FileUtils.joinWithDash("temp-snapshot-metadata", RandomStrings.hexString(16)), "json"));
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input == null) {
                return null;
            }

            try {
                ZipUtil.unpackEntry(input, "snapshot.json", FileUtils.ensureFile(metadataFile));
                if (!metadataFile.exists()) {
                    return null;
                }

                // The record is parsed into memory before the temporary copy is deleted, so the
                // deletion does not affect the returned instance.
                SnapshotMetadata metadata = fromFile(metadataFile);
                FileUtils.deleteRecursively(metadataFile);
                return metadata;
            }
            finally {
                input.close();
            }
        }
        catch (Exception e) {
            Logger.error("SnapshotMetadata", "Error on " + uri);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    public static SnapshotMetadata fromFile(File file) {
        // A null file throws NullPointerException; when JsonUtils returns null, the method returns
        // null rather than an instance.
        JSONObject json = JsonUtils.readJsonFile(Preconditions.checkNotNull(file));
        if (json == null) {
            return null;
        }
        return new SnapshotMetadata(json);
    }
}
