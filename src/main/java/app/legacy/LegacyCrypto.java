/*
 * Turns text into DES ciphertext carried as Base64 and back, using a key padded to 8 characters,
 * and checks strings against lowercase SHA-1 hex hashes. encrypt and decrypt derive the key the
 * same way. encrypt, decrypt and sha1Hex return null on any exception, null arguments included.
 */
package app.legacy;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public abstract class LegacyCrypto {
  public static boolean matchesSha1(String hash, String value) {
    // The hash must be lowercase hex to match; a null hash throws NullPointerException.
    return hash.equals(sha1Hex(value));
  }

  public static String decrypt(String encoded, String key) {
    try {
      key = padKey(key);
      // DESKeySpec reads only the first 8 key bytes, so "abcdefghXYZ" and "abcdefgh" give the same
      // key.
      DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF8"));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      SecretKey secretKey = keyFactory.generateSecret(keySpec);
      Cipher cipher = Cipher.getInstance("DES");
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      byte[] encrypted = Base64.decode(encoded.getBytes("UTF8"), Base64.DEFAULT);
      return new String(cipher.doFinal(encrypted));
    } catch (Exception e) {
      return null;
    }
  }

  // The 2012-era notes stored their content DES-encrypted, Base64-encoded.
  public static String encrypt(String value, String key) {
    try {
      key = padKey(key);
      DESKeySpec keySpec = new DESKeySpec(key.getBytes("UTF8"));
      SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
      Cipher cipher = Cipher.getInstance("DES");
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      return Base64.encodeToString(cipher.doFinal(value.getBytes("UTF8")), Base64.DEFAULT);
    } catch (Exception e) {
      return null;
    }
  }

  // Whether this platform still provides the DES cipher that the 2012-era notes need.
  public static boolean isSupported() {
    try {
      SecretKeyFactory.getInstance("DES");
      Cipher.getInstance("DES");
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  // DES keys need at least 8 bytes; shorter keys are padded with backticks.
  private static String padKey(String key) {
    if (key.length() >= 8) {
      return key;
    } else {
      StringBuilder builder = new StringBuilder(key);

      for(int i = 0; i < 8 - key.length(); ++i) {
        builder.append("`");
      }

      return builder.toString();
    }
  }

  public static String sha1Hex(String value) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes());
      StringBuilder builder = new StringBuilder();
      int length = digest.length;

      for(int i = 0; i < length; ++i) {
        // Adding 256 forces three hex digits, and dropping the first keeps a zero-padded pair:
        // byte 0x0a gives "10a", then "0a".
        builder.append(Integer.toString((digest[i] & 255) + 256, 16).substring(1));
      }

      return builder.toString();
    } catch (Exception e) {
      return null;
    }
  }
}
