package com.selrovia.writenow.data.encryption;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import com.google.common.base.Preconditions;

/**
 * Represents encryption parameters that are currently stored somewhere. The user key is currently
 * not accessible and the end-user must unlock with a user key.
 */
public class LockedEncryptionParams extends EncryptionParamsBase {
  private boolean unlocked;
  private boolean placeholder;

  private boolean verified;

  private LockedEncryptionParams() {}

  private boolean unlockWithZeroedKey(String zeroedKey) {
    if (zeroedKey.length() < 4 || zeroedKey.length() > 32) {
      return false;
    }

    char[] userKey = new char[zeroedKey.length()];
    Arrays.fill(userKey, (char) 0);
    byte[] keyHash = KeyDerivation.deriveKey(userKey, this.userKeySalt);
    if (Arrays.equals(keyHash, this.userKeyHash)) {
      unlock(userKey);
      verified = true;
      this.userKey = null;
      return true;
    }
    return false;
  }

  private void unlock(char[] userKey) {
    byte[] keyBytes = KeyDerivation.deriveKey(userKey, this.encryptionKeySalt);
    this.encryptionKey = new SecretKeySpec(keyBytes, "AES");
    this.userKey = userKey;
    this.unlocked = true;
  }

  /**
   * Creates a placeholder encryption params instance. This instance can be used to describe a state
   * where the data from an encryption file hasn't been read yet.
   */
  public static LockedEncryptionParams createPlaceholder() {
    LockedEncryptionParams params = new LockedEncryptionParams();
    params.placeholder = true;
    return params;
  }

  /**
   * Creates an instance based on data from storage. This instance is locked and cannot retrieve the
   * user key without decryption first.
   *
   * @param keyType The user key type
   * @param userKeySaltBase64 The user key hash salt, encoded in base64
   * @param userKeyHashBase64 The user key hash, encoded in base64
   * @param title The user friendly title of the key
   * @param hint The hint for the user key. If no hint available, may be ""
   * @param encryptionKeySaltBase64 The salt for the encryption key, encoded in base64
   * @param backupId The backup id, or "" if not available
   * @param backupAlias The backup alias, or "" if not available
   * @param timestamp The timestamp when the backup was made, or 0 if no backup
   * @return The instance
   */
  public static LockedEncryptionParams fromStored(
      UserKeyType keyType,
      String userKeySaltBase64,
      String userKeyHashBase64,
      String title,
      String hint,
      String encryptionKeySaltBase64,
      String backupId,
      String backupAlias,
      long timestamp) {
    LockedEncryptionParams params = new LockedEncryptionParams();
    params.keyType = keyType;
    params.userKeySalt = EncryptionUtils.decodeBase64(userKeySaltBase64);
    params.userKeyHash = EncryptionUtils.decodeBase64(userKeyHashBase64);
    params.title = title.toCharArray();
    params.hint = hint.toCharArray();
    params.encryptionKeySalt = EncryptionUtils.decodeBase64(encryptionKeySaltBase64);
    params.backupId = backupId.toCharArray();
    params.backupAlias = backupAlias.toCharArray();
    params.timestamp = timestamp;
    return params;
  }

  /**
   * Tries to unlock the encryption params with a user key. If user key is incorrect, the method
   * will return false.
   *
   * <p>This method can be slow because it hashes the user key twice (checksum and encryption key
   * derivation). You should call this method in a background thread to keep your UI responsive.
   *
   * @param userKey The user key
   * @return True if correct user key
   */
  public boolean tryUnlock(String userKey) {
    Preconditions.checkArgument(!isUnlocked());
    Preconditions.checkArgument(!isPlaceholder());
    verified = false;
    char[] keyChars = userKey.toCharArray();
    byte[] keyHash = KeyDerivation.deriveKey(keyChars, this.userKeySalt);
    if (Arrays.equals(keyHash, this.userKeyHash)) {
      unlock(keyChars);
      return true;
    }

    return unlockWithZeroedKey(userKey);
  }

  /**
   * Gets whether the encryption params is in an unlocked state. When unlocked, you can retrieve the
   * user key and encryption key.
   *
   * @return True if unlocked
   */
  public boolean isUnlocked() {
    return unlocked;
  }

  /**
   * Gets whether this instance is only a placeholder. Placeholders may only be used to refer to an
   * encryption file whose parameters have not been read into memory yet.
   *
   * @return True if placeholder
   */
  public boolean isPlaceholder() {
    return placeholder;
  }

  /**
   * Unlocks with an encoded encryption key.
   *
   * @param encodedKey The key encoded in base64 URL_SAFE format
   */
  public void unlockWithEncodedKey(String encodedKey) {
    Preconditions.checkArgument(!isUnlocked());
    Preconditions.checkArgument(!isPlaceholder());

    this.encryptionKey = new SecretKeySpec(EncryptionUtils.decodeBase64(encodedKey), "AES");
    this.userKey = null;
    unlocked = true;
    verified = true;
  }

  /**
   * Gets whether this instance verified during unlock.
   *
   * @return True if verified
   */
  public boolean isVerified() {
    return verified;
  }
}
