/*
 * Holds a dot string and tests for Windows by whether the file separator is the backslash, char
 * code 92.
 */
package app.io;

import java.io.File;

public abstract class PathConstants {
  public static final String dotString = Character.valueOf('.').toString();
  private static final char fileSeparator;

  static {
    fileSeparator = File.separatorChar;
  }

  static boolean isWindows() {
    return fileSeparator == 92;
  }
}
