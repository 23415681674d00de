package com.selrovia.writenow.data.encryption;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import com.google.common.base.Preconditions;

/** Represents encryption parameters that are being prepared for storage. */
public class EncryptionParams extends EncryptionParamsBase {

  /** Event indicating change in this encryption params, after the change has been made */
  public enum Event {
    /** A user key has been set */
    USER_KEY_SET,

    /** User key and hint have been cleared */
    USER_KEY_AND_HINT_CLEARED,

    /** Hint has been set */
    HINT_SET,

    /** Backup requested has been set */
    BACKUP_REQUESTED_SET,

    /** This has been committed and fields are now immutable */
    COMMITTED,

    /** No more changes or commits will occur */
    FINISHED
  }

  /**
   * Sets the backup id
   *
   * @param backupId Backup id
   */
  public void setBackupId(String backupId) {
    this.backupId = Preconditions.checkNotNull(backupId).toCharArray();
  }

  /** Listener to function calls */
  public interface EventListener {
    /**
     * Called after an event occurs on params
     *
     * @param params The params responsible for generating this event
     * @param event The event that occurred
     */
    void onEvent(EncryptionParams params, Event event);
  }

  private EncryptionParams() {
    // Set fields to defaults
    backupRequested = true;
    notificationsEnabled = true;
    handler = new Handler(Looper.getMainLooper());
  }

  private void fireEvent(Event event) {
    if (listener != null && notificationsEnabled) {
      handler.post(() -> deliverEvent(event));
    }
  }

  private final Handler handler;
  private EncryptionParams.EventListener listener;

  private boolean notificationsEnabled;
  private boolean backupRequested;
  private boolean committed;
  private boolean keyLengthUnchecked;

  /**
   * Creates a new (mutable) instance of encryption params
   *
   * @return The new instance
   */
  public static EncryptionParams create() {
    return new EncryptionParams();
  }

  /**
   * Creates a copy of a base encryption params. Note: If an unlocked locked encryption params is
   * inputted, the user key will be copied
   *
   * @param base The base to copy values from
   * @return The new instance
   */
  public static EncryptionParams copyOf(EncryptionParamsBase base) {
    if (base instanceof LockedEncryptionParams) {
      boolean unlocked = ((LockedEncryptionParams) base).isUnlocked();
      Preconditions.checkArgument(unlocked);
    }
    EncryptionParams params = new EncryptionParams();
    params.userKey = EncryptionUtils.copyChars(base.getUserKey());
    params.keyType = base.getKeyType();
    params.userKeySalt = EncryptionUtils.copyBytes(base.getUserKeySalt());
    params.userKeyHash = EncryptionUtils.copyBytes(base.getUserKeyHash());
    params.title = EncryptionUtils.copyChars(base.getTitle());
    params.hint = EncryptionUtils.copyChars(base.getHint());
    params.encryptionKeySalt = EncryptionUtils.copyBytes(base.getEncryptionKeySalt());
    params.backupId = EncryptionUtils.copyChars(base.getBackupId());
    params.backupAlias = EncryptionUtils.copyChars(base.getBackupAlias());
    params.timestamp = base.getTimestamp();
    if (base instanceof EncryptionParams) {
      params.backupRequested = ((EncryptionParams) base).isBackupRequested();
    }
    return params;
  }

  private void deliverEvent(Event event) {
    EncryptionParams.EventListener current = listener;
    if (current != null) {
      current.onEvent(this, event);
    }
  }

  /**
   * Sets the alias (e.g. email address) of the Lockbox account. Note that this is different from
   * the title.
   *
   * @param alias The alias of the Lockbox account
   */
  public void setBackupAlias(String alias) {
    this.backupAlias = Preconditions.checkNotNull(alias).toCharArray();
  }

  /**
   * Sets whether the backup should be requested.
   *
   * @param backupRequested Whether the backup should be requested
   */
  public void setBackupRequested(boolean backupRequested) {
    this.backupRequested = backupRequested;
    fireEvent(Event.BACKUP_REQUESTED_SET);
  }

  /**
   * Sets the timestamp
   *
   * @param timestamp The timestamp
   */
  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  /**
   * Sets whether notifications should be delivered
   *
   * @param enabled True to enable notifications
   */
  public void setNotificationsEnabled(boolean enabled) {
    this.notificationsEnabled = enabled;
  }

  /**
   * Sets a new listener
   *
   * @param listener The listener to use
   */
  public void setListener(EncryptionParams.EventListener listener) {
    this.listener = listener;
  }

  /**
   * Sets the hint for the user key. The hint MUST be 20 characters or less (enforced). If the hint
   * is a null string, any hint already set will be cleared.
   *
   * @param hint The hint. Max 20 characters
   */
  public void setHint(String hint) {
    Preconditions.checkArgument(!isCommitted());
    if (hint == null) {
      this.hint = null;
    } else {
      Preconditions.checkArgument(hint.length() <= 20);
      this.hint = hint.toCharArray();
    }
    fireEvent(Event.HINT_SET);
  }

  /**
   * Sets the user friendly alias for the encrypted file. This string should NOT be the filename.
   *
   * @param title The user friendly title
   */
  public void setTitle(String title) {
    Preconditions.checkArgument(!isCommitted());
    this.title = Preconditions.checkNotNull(title).toCharArray();
  }

  /**
   * Sets the user key. The user key MUST be between 4-32 characters (enforced). If the user key is
   * set to an empty string, the user key and hint will be cleared.
   *
   * @param userKey The new user key.
   * @param type The type of user key that this is
   */
  public void setUserKey(String userKey, UserKeyType type) {
    if (userKey.isEmpty()) {
      clearUserKeyAndHint();
      return;
    }
    Preconditions.checkArgument(!isCommitted());
    Preconditions.checkNotNull(type);
    Preconditions.checkArgument(!TextUtils.isEmpty(userKey));
    if (!keyLengthUnchecked) {
      Preconditions.checkArgument(userKey.length() >= 4 && userKey.length() <= 32);
    }

    this.userKey = userKey.toCharArray();
    this.keyType = type;
    fireEvent(Event.USER_KEY_SET);
  }

  @Override
  public void destroy() {
    super.destroy();
    fireEvent(Event.FINISHED);
  }

  /** Clears the user key and hint */
  public void clearUserKeyAndHint() {
    Preconditions.checkArgument(!isCommitted());

    EncryptionUtils.wipeChars(userKey);
    EncryptionUtils.wipeChars(hint);
    this.userKey = null;
    this.keyType = DEFAULT_KEY_TYPE;
    this.hint = null;
    fireEvent(Event.USER_KEY_AND_HINT_CLEARED);
  }

  /**
   * Commits the params, deriving keys from the inputs and randomly generating missing information.
   * After committing, you will not be able to call mutation methods.
   *
   * @return True if successfully committed
   */
  public boolean commit() {
    if (committed) {
      return true;
    }
    byte[] userKeySalt = EncryptionUtils.randomBytes(256);
    byte[] userKeyHash = KeyDerivation.deriveKey(userKey, userKeySalt);
    if (userKeyHash == null) {
      destroy();
      return false;
    }

    byte[] keySalt = EncryptionUtils.randomBytes(256);
    byte[] keyBytes = KeyDerivation.deriveKey(userKey, keySalt);
    SecretKeySpec encryptionKey = new SecretKeySpec(keyBytes, "AES");

    this.userKeySalt = userKeySalt;
    this.userKeyHash = userKeyHash;
    this.encryptionKeySalt = keySalt;
    this.encryptionKey = encryptionKey;

    committed = true;
    fireEvent(Event.COMMITTED);
    return true;
  }

  /** Skips the key length validation. Make sure to call this before setting the key. */
  public void skipKeyLengthCheck() {
    keyLengthUnchecked = true;
  }

  /**
   * Returns whether backup has been requested
   *
   * @return True if backup has been requested
   */
  public boolean isBackupRequested() {
    return backupRequested;
  }

  /**
   * Returns whether this has been committed
   *
   * @return True if committed
   */
  public boolean isCommitted() {
    return committed;
  }

  /**
   * Returns whether this instance has the input user key
   *
   * @param key The key to compare with the internal key
   * @return True if the internal key equals the input key
   */
  public boolean matchesUserKey(String key) {
    char[] candidate = key.toCharArray();
    return Arrays.equals(candidate, this.userKey);
  }
}
