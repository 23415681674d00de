package com.selrovia.writenow.data.encryption;

import javax.crypto.spec.SecretKeySpec;

import com.google.common.base.Preconditions;

/** Base class for params */
public abstract class EncryptionParamsBase {

  protected char[] backupId;
  protected char[] backupAlias;
  protected char[] userKey;
  protected char[] title;
  protected char[] hint;
  protected byte[] userKeySalt;
  protected byte[] userKeyHash;
  protected SecretKeySpec encryptionKey;
  protected byte[] encryptionKeySalt;
  protected UserKeyType keyType;
  protected long timestamp;

  protected boolean destroyed;

  static final UserKeyType DEFAULT_KEY_TYPE = UserKeyType.PASSWORD;

  public EncryptionParamsBase() {
    keyType = DEFAULT_KEY_TYPE;
  }

  /** Wipe user key and hash. This will prevent others from retrieving the user key. */
  public void destroy() {
    destroyed = true;
    EncryptionUtils.wipeBytes(userKeySalt);
    EncryptionUtils.wipeChars(title);
    EncryptionUtils.wipeChars(hint);
    EncryptionUtils.wipeBytes(userKeyHash);
    EncryptionUtils.wipeBytes(encryptionKeySalt);
    EncryptionUtils.wipeChars(userKey);
    EncryptionUtils.wipeChars(backupId);
    EncryptionUtils.wipeChars(backupAlias);
    timestamp = 0;
    try {
      if (encryptionKey != null) {
        encryptionKey.destroy();
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Gets the alias (e.g. email address) of the Lockbox account.
   *
   * @return The alias
   */
  /** Whether destroy() has wiped these params. */
  public boolean isCleared() {
    return destroyed;
  }

  public char[] getBackupAlias() {
    return backupAlias;
  }

  /**
   * Gets the backup id
   *
   * @return The backup id
   */
  public char[] getBackupId() {
    return backupId;
  }

  /**
   * Returns the timestamp of the encryption params
   *
   * @return The timestamp
   */
  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Gets the derived encryption key
   *
   * @return The encryption key
   */
  SecretKeySpec getEncryptionKey() {
    Preconditions.checkArgument(!destroyed);
    return Preconditions.checkNotNull(encryptionKey);
  }

  /**
   * Gets the encryption key salt, or the salt used to derive the encryption key from the user key
   *
   * @return The salt
   */
  byte[] getEncryptionKeySalt() {
    Preconditions.checkArgument(!destroyed);
    return Preconditions.checkNotNull(encryptionKeySalt);
  }

  /**
   * Gets the hint for the user key, or a blank array if no hint
   *
   * @return The hint if set, otherwise a blank array
   */
  public char[] getHint() {
    if (hint == null) {
      return new char[0];
    } else {
      return hint;
    }
  }

  /**
   * Gets the user friendly title of the params
   *
   * @return The title
   */
  public char[] getTitle() {
    if (title == null) {
      return new char[0];
    } else {
      return title;
    }
  }

  /**
   * Gets the user key as a string
   *
   * @return The user key, may contain null bytes
   */
  char[] getUserKey() {
    Preconditions.checkArgument(!destroyed);
    return userKey;
  }

  /**
   * Gets the checksum of the user key, for key verification
   *
   * @return The checksum
   */
  byte[] getUserKeyHash() {
    Preconditions.checkArgument(!destroyed);
    return Preconditions.checkNotNull(userKeyHash);
  }

  /**
   * Gets the salt used to randomize the checksum of the user key.
   *
   * @return The salt
   */
  byte[] getUserKeySalt() {
    Preconditions.checkArgument(!destroyed);
    return Preconditions.checkNotNull(userKeySalt);
  }

  /**
   * Gets the user key type
   *
   * @return The key type
   */
  public UserKeyType getKeyType() {
    return keyType;
  }

  /**
   * Gets whether the user key hint is available and can be retrieved without unlocking
   *
   * @return True if hint is available
   */
  public boolean hasHint() {
    return hint != null && hint.length > 0;
  }

  /**
   * Gets whether the user key has been set and is available
   *
   * @return True if user key is available
   */
  public boolean hasUserKey() {
    return userKey != null && userKey.length > 0;
  }
}
