package com.selrovia.writenow.data.encryption;

import android.text.TextUtils;

import com.selrovia.writenow.data.FileResourceManager;

import app.file.FileUtils;
import app.telemetry.CrashLog;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.common.base.Preconditions;

public class EncryptionFileManager extends FileResourceManager {

  /** Wraps the result and status of encryption file load */
  public static class FileLoadResult {
    public final int status;
    public final LockedEncryptionParams params;

    /**
     * Constructs a new instance of file load result.
     *
     * @param status The status of the file load
     * @param params The locked encryption parameters, or null if an issue occurred with load
     */
    private FileLoadResult(int status, LockedEncryptionParams params) {
      this.status = status;
      this.params = params;
    }
  }

  private boolean isReady() {
    return isInitialized() && ensureResource();
  }

  @Override
  protected String getTag() {
    return "EncryptionFileManager";
  }

  /**
   * Loads encryption parameters from the encryption file. This MUST be called in the background
   * since it has to read from the filestore.
   *
   * <p>If an encryption file does not exist (first time), res.params will be a placeholder
   * instance. {@link LockedEncryptionParams#isPlaceholder()} can be used to check if value is a
   * placeholder. res.status will be 1.
   *
   * <p>If min client version of encryption file is newer, an error will occur and res.params will
   * be null. res.status will be 2.
   *
   * <p>If encryption file cannot be parsed, an error will occur res.params will be null. res.status
   * will be 3.
   *
   * <p>If the file manager is not ready, res.params will be null and res.status will be 4.
   *
   * @param clientVersion The current client version
   * @return The result of loading the file, or null if the file version is not supported.
   */
  public FileLoadResult loadEncryptionParams(int clientVersion) {
    // Make sure file manager is still ready
    if (!isReady()) {
      return new FileLoadResult(4, null);
    }

    String json = FileUtils.readFile(getResourceFile());
    if (TextUtils.isEmpty(json)) {
      // This seems like a first time launch if JSON not found
      return new FileLoadResult(1, LockedEncryptionParams.createPlaceholder());
    }

    // Parse encryption json data
    try {
      JSONObject doc = new JSONObject(json);
      int minVersion = doc.getInt("minClientVersion");
      if (clientVersion < minVersion) {
        return new FileLoadResult(2, null);
      }

      switch (minVersion) {
        case 12:
          return new FileLoadResult(1, parseParams(doc));
      }

    } catch (JSONException e) {
      CrashLog.log("EncryptionFileManager", "Error occurred parsing encryption file");
      return new FileLoadResult(3, null);
    }

    return null;
  }

  private LockedEncryptionParams parseParams(JSONObject doc) throws JSONException {
    UserKeyType type;
    try {
      type = UserKeyType.valueOf(doc.getString("type"));
    } catch (IllegalArgumentException e) {
      CrashLog.log("EncryptionFileManager", "Unable to parse encryption type");
      throw new JSONException("Unable to parse encryption type");
    }
    String userKeySaltBase64 = doc.getString("userKeySalt");
    String userKeyHashBase64 = doc.getString("userKeyHash");
    String title = doc.getString("title");
    String hint = doc.getString("hint");
    String encryptionKeySaltBase64 = doc.getString("encryptionKeySalt");
    String backupId = "";
    String backupAlias = "";
    long backupTimestamp = 0;
    if (doc.has("backup")) {
      JSONObject backupInfo = doc.getJSONObject("backup");
      backupId = backupInfo.getString("id");
      backupAlias = backupInfo.getString("alias");
      backupTimestamp = backupInfo.getLong("timestamp");
    }
    return LockedEncryptionParams.fromStored(
        type,
        userKeySaltBase64,
        userKeyHashBase64,
        title,
        hint,
        encryptionKeySaltBase64,
        backupId,
        backupAlias,
        backupTimestamp);
  }

  /**
   * Saves encryption parameters. This params must be committed first.
   *
   * @param params The params to save
   * @return True if file was successfully written
   */
  public boolean saveEncryptionParams(EncryptionParams params) {
    if (!isReady()) {
      CrashLog.log("EncryptionFileManager", "Encryption file manager is not ready or resource not available");
      return false;
    }

    Preconditions.checkArgument(params.isCommitted());
    JSONObject filePayload = new JSONObject();

    try {
      filePayload.put("minClientVersion", 12);
      filePayload.put("type", params.getKeyType().toString());
      filePayload.put(
          "userKeySalt", EncryptionUtils.encodeBase64(params.getUserKeySalt()));
      filePayload.put(
          "userKeyHash", EncryptionUtils.encodeBase64(params.getUserKeyHash()));
      filePayload.put("title", new String(params.getTitle()));
      filePayload.put("hint", new String(params.getHint()));
      filePayload.put(
          "encryptionKeySalt", EncryptionUtils.encodeBase64(params.getEncryptionKeySalt()));

      if (params.isBackupRequested()) {
        String id = "";
        if (params.getBackupId() != null) {
          id = new String(params.getBackupId());
        }
        String alias = "";
        if (params.getBackupAlias() != null) {
          alias = new String(params.getBackupAlias());
        }
        JSONObject backupInfo = new JSONObject();
        backupInfo.put("id", id);
        backupInfo.put("alias", alias);
        backupInfo.put("timestamp", params.getTimestamp());
        filePayload.put("backup", backupInfo);
      }

      return FileUtils.writeText(getResourceFile(), filePayload.toString());
    } catch (JSONException e) {
      CrashLog.logWithThrowable("EncryptionFileManager", "Error serializing encryption", e);
      return false;
    }
  }

  public void deleteEncryptionFile() {
    FileUtils.deleteQuietly(getResourceFile());
  }
}
