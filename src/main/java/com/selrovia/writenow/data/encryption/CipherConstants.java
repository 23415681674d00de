/*
 * Holds the algorithm, mode and padding names that getTransformation joins into one Cipher
 * transformation string, which CipherFactory passes to Cipher.getInstance.
 */
package com.selrovia.writenow.data.encryption;

import runtime.InitHook;

/** Contains constants for defining crypto transformations */
public abstract class CipherConstants {
  public static final String ALGORITHM;
  public static final String MODE;
  public static final String PADDING;

  static {
    InitHook.invoke();
    ALGORITHM = "AES";
    InitHook.invoke();
    MODE = "CBC";
    InitHook.invoke();
    PADDING = "PKCS7Padding";
  }

  /**
   * Yields "AES/CBC/PKCS7Padding" from the three constants.
   */
  static String getTransformation() {
    return CipherConstants.ALGORITHM
        + "/"
        + CipherConstants.MODE
        + "/"
        + CipherConstants.PADDING;
  }
}
