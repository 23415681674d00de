/*
 * Stores string secrets encrypted with per-entry keystore keys, keeping each ciphertext in the
 * lockbox database under an id, a category and a random alias. Storing checks eligibility, creates
 * a key, encrypts, upserts the row and only then drops the key of any replaced entry. Reading
 * finds the row by alias, rechecks eligibility and decrypts. Keys and rows are kept in step: a
 * lookup that finds no row deletes the key of that alias, and a row whose key is gone is deleted.
 */
package app.lockbox;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyInfo;
import android.security.keystore.StrongBoxUnavailableException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.selrovia.writenow.data.encryption.CipherFactory;
import com.selrovia.writenow.data.encryption.EncryptionUtils;
import com.selrovia.writenow.data.lockbox.LockboxEligibility;
import com.google.common.base.Preconditions;

import app.encryption.files.NameCipher;
import app.telemetry.CrashLog;
import app.util.AppVersion;
import app.util.RandomStrings;
import app.util.TimeUtils;

import java.security.GeneralSecurityException;
import java.util.List;

import javax.crypto.SecretKey;

public class LockboxStore {
    private final LockboxDatabaseHelper databaseHelper;
    private final Context context;

    private LockboxStore(Context context) {
        this.context = context;
        // The helper opens its database in its own constructor, so each create() opens the
        // database and close() must release it.
        this.databaseHelper = new LockboxDatabaseHelper(context);
    }

    public static LockboxStore create(Context context) {
        return new LockboxStore(context);
    }

    public void close() {
        databaseHelper.close();
    }

    /**
     * Keys are deleted before rows. If the query fails or the keystore is unavailable, the rows
     * are still removed but their keys are left in place.
     */
    public void deleteCategory(String category) {
        final List<Secret> secrets = databaseHelper.getSecretDao().findByCategory(category);
        if (secrets != null && !secrets.isEmpty() && KeyStoreManager.getInstance().isAvailable()) {
            for (Secret secret : secrets) {
                KeyStoreManager.getInstance().deleteKey(secret.getAlias());
            }
        }
        databaseHelper.getSecretDao().deleteByCategory(category);
    }

    @SuppressWarnings("unused")
    public void deleteSecret(String id, String category) {
        final Secret secret = databaseHelper.getSecretDao().findByIdAndCategory(id, category);
        if (secret != null) {
            // Remove the key from keystore
            KeyStoreManager.getInstance().deleteKey(secret.getAlias());
            // Remove the entry from databaseHelper
            databaseHelper.getSecretDao().deleteById(secret.getId(), secret.getCategory());
        }
    }

    /**
     * Goes through full decryption. It returns false not only for unknown aliases but also when
     * eligibility or decryption fails, and an unknown alias has its key deleted.
     */
    public boolean hasSecret(String alias) {
        return getSecret(alias) != null;
    }

    /**
     * Returns the plaintext, or null when there is no row, the device is not eligible, the key is
     * missing or decryption throws.
     */
    public String getSecret(String alias) {
        final Secret entity = databaseHelper.getSecretDao().findByAlias(alias);
        if (entity != null) {
            return decryptSecret(entity);
        } else {
            if (KeyStoreManager.getInstance().isAvailable()) {
                KeyStoreManager.getInstance().deleteKey(alias);
            }
            return null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    @Nullable
    private String decryptSecret(Secret secret) {
        // Eligibility is rechecked on every read, so a device that is no longer eligible gets null
        // even for a stored entry.
        final LockboxEligibility eligibilityState = LockboxEligibilityChecker.checkEligibility(context);
        if (eligibilityState != LockboxEligibility.AVAILABLE) {
            return null;
        }
        try {
            final SecretKey key = KeyStoreManager.getInstance().getKey(secret.getAlias());
            if (key == null) {
                // Without its key the entry can no longer be decrypted, so remove it from the database
                databaseHelper.getSecretDao().deleteByAlias(secret.getAlias());
                return null;
            }
            final String encryptedSecret = secret.getSecret();
            // The IV is read from the head of the encrypted secret
            return NameCipher.decryptWith(CipherFactory.createDecryptCipher(key,
                    EncryptionUtils.decodeBase64Head(encryptedSecret, 16)), encryptedSecret);
        } catch (GeneralSecurityException e) {
            CrashLog.logError("Lockbox", "Failed to retrieve secret", e);
            return null;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public EligibilityResult storeSecret(String id, String category, String secret) {
        if (AppVersion.isSupported()) {
            String alias = null;
            // The loop runs at least once because alias starts null, and it draws a new alias
            // whenever hasSecret reports the current one in use.
            while (alias == null || hasSecret(alias)) {
                alias = RandomStrings.hexString(32);
            }
            // checkNotNull throws NullPointerException for a null id, category or secret before
            // any key is created.
            return storeSecretInternal(
                    Preconditions.checkNotNull(id),
                    Preconditions.checkNotNull(category),
                    alias,
                    Preconditions.checkNotNull(secret),
                    LockboxEligibilityChecker.hasStrongBox(context));
        } else {
            return EligibilityResult.ofEligibility(LockboxEligibility.VERSION_NOT_SUPPORTED);
        }
    }

    @NonNull
    @RequiresApi(Build.VERSION_CODES.M)
    private EligibilityResult storeSecretInternal(String id, String category, String alias, String secret, boolean withStrongbox) {
        // Eligibility is checked in full here, since storeSecret only checked the app version.
        final LockboxEligibility eligibility = LockboxEligibilityChecker.checkEligibility(context);
        if (eligibility != LockboxEligibility.AVAILABLE) {
            return EligibilityResult.ofEligibility(eligibility);
        }

        try {
            // Any old entry's key is removed only after the new row has replaced it
            Secret existingSecret = databaseHelper.getSecretDao().findByIdAndCategory(id, category);

            // Create and save key to keystore
            final SecretKey key = KeyStoreManager.createKey(alias, withStrongbox);

            // If the device is rooted, and the key is not stored in secure hardware, down-grade the eligibility
            // and leave it up to the caller to determine what the next-step plan is.
            final KeyInfo keyInfo = KeyStoreManager.getKeyInfo(key);
            if (!keyInfo.isInsideSecureHardware() && LockboxEligibilityChecker.isRooted(context)) {
                // The key just created is deleted first, so no key is left without a row.
                KeyStoreManager.getInstance().deleteKey(alias);
                return EligibilityResult.ofEligibility(LockboxEligibility.DEVICE_ROOTED_WITH_NO_SECURE_HARDWARE);
            }

            // Encrypt secret and store it to database
            final String encryptedSecret = NameCipher.encryptWith(CipherFactory.createEncryptCipher(key, null), secret);
            final Secret entity = Secret.builder()
                    .id(id)
                    .category(category)
                    .alias(alias)
                    .timestamp(TimeUtils.now())
                    .secret(encryptedSecret)
                    .build();
            // On a failed write only the new key is removed. The old row and its key stay as they
            // were, so the previous secret remains readable.
            if (!databaseHelper.getSecretDao().upsert(entity)) {
                KeyStoreManager.getInstance().deleteKey(alias);
                return EligibilityResult.ofEligibility(LockboxEligibility.ERROR);
            }
            // Deleting the old key only after a successful upsert means a failure never leaves the
            // stored entry without its key.
            if (existingSecret != null) {
                KeyStoreManager.getInstance().deleteKey(existingSecret.getAlias());
            }
            return EligibilityResult.ofSecret(entity);
        } catch (Exception e) {
            // A StrongBox failure on API 28+ retries with the same alias and StrongBox turned off.
            // Any other exception, including runtime ones, is logged and reported as ERROR.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && e instanceof StrongBoxUnavailableException) {
                return storeSecretInternal(id, category, alias, secret, false);
            }
            CrashLog.logError("Lockbox", "Failed to store secret", e);
            return EligibilityResult.ofEligibility(LockboxEligibility.ERROR);
        }
    }
}
