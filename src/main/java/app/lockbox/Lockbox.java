/*
 * Stores short secrets encrypted under per-secret keys in the Android Keystore and keeps the
 * ciphertext in LockboxDatabase, keyed by id and category and named by a random alias.
 * createSecret picks an unused alias and calls storeSecret, which replaces any old key for the
 * same id and category, encrypts the text and upserts the row. getSecret finds a row by alias and
 * decrypts it. Each store and decrypt rechecks eligibility, keys and rows are deleted together,
 * and close() releases the database.
 */
package app.lockbox;

import app.encryption.files.NameCipher;
import app.log.Logger;
import app.util.AppVersion;
import app.util.RandomStrings;
import app.util.TimeUtils;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyInfo;
import android.security.keystore.StrongBoxUnavailableException;

import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.encryption.EncryptionUtils;
import com.selrovia.writenow.data.lockbox.LockboxEligibility;
import com.google.common.base.Preconditions;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class Lockbox {
  private static final String LOG_TAG = "Lockbox";

  private final Context context;
  private final LockboxDatabase store;

  public static Lockbox create(Context context) {
    return new Lockbox(context);
  }

  private Lockbox(Context context) {
    this.context = context;
    this.store = new LockboxDatabase(context);
  }

  private String decryptSecret(LockboxEntry entry) {
    // Ensure the device is still eligible before decrypting
    if (LockboxChecks.getEligibility(context) != LockboxEligibility.AVAILABLE) {
      return null;
    }

    try {
      SecretKey key = KeyStoreManager.getInstance().getKey(entry.getAlias());
      if (key == null) {
        // A row whose key is gone can never be decrypted, so every row with that alias is dropped
        // and null returned.
        store.getSecretTable().deleteAlias(entry.getAlias());
        return null;
      }

      String secret = entry.getSecret();
      // The IV is read back from the stored string as 16 bytes, and the cipher is built for that
      // IV before the text is decrypted.
      byte[] iv = EncryptionUtils.decodeBase64Head(secret, 16);
      Cipher cipher = CipherFactory.createDecryptCipher(key, iv);

      return NameCipher.decryptWith(cipher, secret);
    } catch (GeneralSecurityException e) {
      Logger.error(LOG_TAG, "Failed to retrieve secret", e);
      return null;
    }
  }

  private LockboxResult storeSecret(
      String id, String category, String alias, String secretText, boolean hasStrongBox) {
    LockboxEligibility eligibility = LockboxChecks.getEligibility(context);

    if (eligibility != LockboxEligibility.AVAILABLE) {
      return LockboxResult.failure(eligibility);
    }

    try {
      LockboxEntry existingEntry = store.getSecretTable().findByIdAndCategory(id, category);

      SecretKey key = KeyStoreManager.createKey(alias, hasStrongBox);
      KeyInfo keyInfo = KeyStoreManager.getKeyInfo(key);

      // A key outside secure hardware is refused only on a rooted device; an unrooted device still
      // stores the secret.
      if (!keyInfo.isInsideSecureHardware()) {
        if (LockboxChecks.isDeviceRooted(context)) {
          KeyStoreManager.getInstance().deleteKey(alias);
          return LockboxResult.failure(LockboxEligibility.DEVICE_ROOTED_WITH_NO_SECURE_HARDWARE);
        }
      }

      Cipher cipher = CipherFactory.createEncryptCipher(key, null);
      String encryptedSecret = NameCipher.encryptWith(cipher, secretText);

      LockboxEntry entry =
          LockboxEntry.builder()
              .withId(id)
              .withCategory(category)
              .withAlias(alias)
              .withTimestamp(TimeUtils.now())
              .withSecret(encryptedSecret)
              .build();

      if (!store.getSecretTable().upsert(entry)) {
        KeyStoreManager.getInstance().deleteKey(alias);
        return LockboxResult.failure(LockboxEligibility.ERROR);
      }
      if (existingEntry != null) {
        // Replacing a secret for the same id and category removes the old key only once the row
        // has been overwritten by upsert.
        KeyStoreManager.getInstance().deleteKey(existingEntry.getAlias());
      }

      return LockboxResult.success(entry);
    } catch (Exception e) {
      // Retry without StrongBox when it is not available
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          && e instanceof StrongBoxUnavailableException) {
        return storeSecret(id, category, alias, secretText, false);
      }

      Logger.error(LOG_TAG, "Failed to store secret", e);
      return LockboxResult.failure(LockboxEligibility.ERROR);
    }
  }

  public void deleteCategory(String category) {
    List secrets = store.getSecretTable().findByCategory(category);
    // Keys are removed only when the keystore loaded, since deleteKey requires it; the rows are
    // deleted either way.
    if (secrets != null && !secrets.isEmpty() && KeyStoreManager.getInstance().isAvailable()) {
      Iterator i = secrets.iterator();
      while (i.hasNext()) {
        KeyStoreManager.getInstance().deleteKey(((LockboxEntry) i.next()).getAlias());
      }
    }

    store.getSecretTable().deleteCategory(category);
  }

  public void deleteEntry(String id, String category) {
    LockboxEntry entry = store.getSecretTable().findByIdAndCategory(id, category);
    if (entry != null) {
      KeyStoreManager.getInstance().deleteKey(entry.getAlias());
      store.getSecretTable().deleteEntry(entry.getId(), entry.getCategory());
    }
  }

  public void close() {
    store.close();
  }

  public boolean hasSecret(String alias) {
    return getSecret(alias) != null;
  }

  public String getSecret(String alias) {
    LockboxEntry entry = store.getSecretTable().findByAlias(alias);
    if (entry != null) {
      return decryptSecret(entry);
    }

    // No row uses this alias, so any keystore key left under it is deleted as an orphan.
    if (KeyStoreManager.getInstance().isAvailable()) {
      KeyStoreManager.getInstance().deleteKey(alias);
    }

    return null;
  }

  public LockboxResult createSecret(String id, String category, String secret) {
    if (!AppVersion.isSupported()) {
      return LockboxResult.failure(LockboxEligibility.VERSION_NOT_SUPPORTED);
    }

    // Pick a random alias that is not in use yet
    String alias = null;
    // hasSecret goes through getSecret, so each candidate is checked against stored rows. The loop
    // runs at least once because alias starts as null, and 32 hex characters make repeats unlikely.
    while (alias == null || hasSecret(alias)) {
      alias = RandomStrings.hexString(32);
    }

    return storeSecret(
        Preconditions.checkNotNull(id),
        Preconditions.checkNotNull(category),
        alias,
        Preconditions.checkNotNull(secret),
        LockboxChecks.hasStrongBox(context));
  }
}
