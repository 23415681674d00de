package com.selrovia.writenow.data.encryption;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/** Provides creation of {@link Cipher} for encryption or decryption */
public abstract class CipherFactory {
  private static Boolean available;

  public static boolean isAvailable() {
    if (available == null) {
      try {
        Cipher.getInstance(CipherConstants.getTransformation());
        available = true;
      } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
        available = false;
      }
    }
    return available;
  }

  /**
   * Creates a cipher in decrypt mode from locked encryption params
   *
   * @param params The locked encryption params to get encryption key from
   * @param iv The IV of decryption
   * @return The cipher in decrypt mode
   */
  public static Cipher createDecryptCipher(LockedEncryptionParams params, byte[] iv)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
          NoSuchPaddingException {
    return createDecryptCipher(params.getEncryptionKey(), iv);
  }

  /**
   * Creates a cipher in decrypt mode
   *
   * @param key The key to use for decryption
   * @param iv The IV of decryption
   * @return The cipher
   */
  public static Cipher createDecryptCipher(SecretKey key, byte[] iv)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
          NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(CipherConstants.getTransformation());
    cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
    return cipher;
  }

  /**
   * Creates a cipher in encrypt mode
   *
   * @param params The encryption params to get encryption key from
   * @return The cipher
   */
  public static Cipher createEncryptCipher(EncryptionParams params)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
          NoSuchPaddingException {
    byte[] iv = EncryptionUtils.randomBytes(16);
    return createEncryptCipher(params.getEncryptionKey(), iv);
  }

  /**
   * Creates a cipher in encrypt mode
   *
   * @param key The key to use for encryption
   * @param iv The IV to encrypt with. If null, a random IV will be used
   * @return The cipher
   */
  public static Cipher createEncryptCipher(SecretKey key, byte[] iv)
      throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
          NoSuchPaddingException {
    Cipher cipher = Cipher.getInstance(CipherConstants.getTransformation());
    if (iv != null) {
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
    } else {
      cipher.init(Cipher.ENCRYPT_MODE, key);
    }
    return cipher;
  }
}
