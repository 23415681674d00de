package com.selrovia.writenow.data.encryption;

/** Indicates the format of the user key */
public enum UserKeyType {
  /** The user key is a text password */
  PASSWORD,

  /** The user key is a pin */
  PIN
}
