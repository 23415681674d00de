/*
 * Wraps the Android Keystore. A lazily created singleton loads it once and reports through
 * isAvailable whether that worked, and its get and delete methods require that state. Static
 * helpers create keystore-backed encrypt and decrypt keys and read their KeyInfo without needing
 * the instance.
 */
package app.lockbox;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.selrovia.writenow.data.encryption.CipherConstants;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

class KeyStoreManager {
  private static KeyStoreManager instance;
  private KeyStore keyStore;

  private KeyStoreManager() {
    try {
      keyStore = KeyStore.getInstance("AndroidKeyStore");
      // The Android Keystore takes no input stream. Any failure leaves keyStore null, so
      // isAvailable reports false instead of throwing.
      keyStore.load(null);
    } catch (GeneralSecurityException | IOException e) {
      keyStore = null;
    }
  }

  public static SecretKey createKey(String alias, boolean strongBox)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
    KeyGenParameterSpec.Builder builder =
        new KeyGenParameterSpec.Builder(
                alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(CipherConstants.MODE)
            .setEncryptionPaddings(CipherConstants.PADDING)
            .setUserAuthenticationRequired(false);

    // This setter exists from API 24 (N); passing false keeps the key valid when new biometrics
    // are enrolled.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      builder.setInvalidatedByBiometricEnrollment(false);
    }

    // From API 28 (P) the key may be placed in StrongBox and becomes usable only while the device
    // is unlocked; older releases set neither.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (strongBox) {
        builder.setIsStrongBoxBacked(true);
      }
      builder.setUnlockedDeviceRequired(true);
    }

    KeyGenerator keyGenerator =
        KeyGenerator.getInstance(CipherConstants.ALGORITHM, "AndroidKeyStore");
    keyGenerator.init(builder.build());
    return keyGenerator.generateKey();
  }

  public static KeyStoreManager getInstance() {
    if (instance == null) {
      instance = new KeyStoreManager();
    }
    return instance;
  }

  public static KeyInfo getKeyInfo(SecretKey key)
      throws NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
    // The factory for the key's own algorithm on the AndroidKeyStore provider yields the KeyInfo
    // that Lockbox uses to see whether the key is inside secure hardware.
    SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore");
    return (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
  }

  private KeyStore getKeyStore() {
    return Preconditions.checkNotNull(keyStore);
  }

  public void deleteKey(String alias) {
    Preconditions.checkState(isAvailable());
    try {
      // A KeyStoreException is swallowed, so the method returns normally whether or not the entry
      // was removed.
      getKeyStore().deleteEntry(alias);
    } catch (KeyStoreException e) {}
  }

  public boolean isAvailable() {
    return keyStore != null;
  }

  public SecretKey getKey(String alias) {
    Preconditions.checkState(isAvailable());
    try {
      KeyStore.SecretKeyEntry entry =
          (KeyStore.SecretKeyEntry) getKeyStore().getEntry(alias, null);
      // A missing alias gives a null entry and so null; any security error also maps to null.
      if (entry == null) {
        return null;
      }
      return entry.getSecretKey();
    } catch (GeneralSecurityException e) {
      return null;
    }
  }
}
