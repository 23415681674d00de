package com.selrovia.writenow.composer.client;

/** Enumeration of composer client types. */
public enum ComposerClientType {
  /** Composer being used in an activity. */
  ACTIVITY,
  /** Composer being used in a nowpad. */
  NOWPAD
}
