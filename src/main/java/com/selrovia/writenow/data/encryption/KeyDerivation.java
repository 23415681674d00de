/*
 * Derives key bytes from a password and salt with PBKDF2-HMAC-SHA1 at 2000 iterations, for both
 * the user key hash and the AES key.
 */
package com.selrovia.writenow.data.encryption;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

abstract class KeyDerivation {
  static byte[] deriveKey(char[] pass, byte[] salt) {
    // Length is in bits, so the result holds 32 bytes.
    PBEKeySpec keySpec = new PBEKeySpec(pass, salt, 2000, 256);
    try {
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      SecretKey key = keyFactory.generateSecret(keySpec);
      return key.getEncoded();
    } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
      FirebaseCrashlytics.getInstance().recordException(e);
    }
    // Null reports failure, and EncryptionParams.commit checks for it.
    return null;
  }
}
