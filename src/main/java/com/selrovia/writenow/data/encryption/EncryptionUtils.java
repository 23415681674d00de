package com.selrovia.writenow.data.encryption;

import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

public abstract class EncryptionUtils {

  /**
   * Encodes two byte arrays with concatenation. The first array is followed by the second array.
   *
   * @param a The first array
   * @param b The second array
   * @return The combined arrays encoded as base64
   */
  public static String encodeConcatenated(byte[] a, byte[] b) {
    byte[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return EncryptionUtils.encodeBase64(c);
  }

  static byte[] copyBytes(byte[] in) {
    return in != null ? Arrays.copyOf(in, in.length) : null;
  }

  static char[] copyChars(char[] in) {
    return in != null ? Arrays.copyOf(in, in.length) : null;
  }

  /**
   * Decodes a base64 string to byte array
   *
   * @param str The base64 string
   * @return The byte array
   */
  public static byte[] decodeBase64(String str) {
    return Base64.decode(str, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
  }

  /**
   * Encodes a byte array to base64 string
   *
   * @param b The byte array
   * @return The base64 string
   */
  public static String encodeBase64(byte[] b) {
    return Base64.encodeToString(b, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
  }

  /**
   * Fills the input byte array with zeroes as a way of wiping sensitive data from memory. The array
   * is extremely vulnerable during this time and this must be done ASAP.
   *
   * @param b The array to wipe
   */
  static void wipeBytes(byte[] b) {
    if (b != null) {
      Arrays.fill(b, (byte) 0);
    }
  }

  /**
   * Fills the input char array with zeroes as a way of wiping sensitive data from memory. The array
   * is extremely vulnerable during this time and this must be done ASAP.
   *
   * @param c The array to wipe
   */
  static void wipeChars(char[] c) {
    if (c != null) {
      Arrays.fill(c, (char) 0);
    }
  }

  /**
   * Generates random bytes with {@link SecureRandom}
   *
   * @param size Number of bytes to generate
   * @return The generated array with bytes
   */
  public static byte[] randomBytes(int size) {
    byte[] random = new byte[size];
    new SecureRandom().nextBytes(random);
    return random;
  }

  public static byte[] decodeBase64Head(String base64, int maxBytes) {
    byte[] all = decodeBase64(base64);
    return Arrays.copyOfRange(all, 0, Math.min(maxBytes, all.length));
  }

  public static byte[] decodeBase64Tail(String base64, int offset) {
    byte[] all = decodeBase64(base64);
    return Arrays.copyOfRange(all, offset, all.length);
  }
}
