/*
 * Reads settings from the properties file write_now.aero in the app's files directory, looked up
 * by each key's name(); values that are missing or unreadable fall back to the caller's default.
 */
package app.legacy;

import android.content.Context;

import com.selrovia.writenow.datamanagement.Key;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class LegacyPrefs {
  private final Properties properties = new Properties();

  private LegacyPrefs(Context context) {
    try {
      FileInputStream input = context.openFileInput("write_now.aero");
      // If opening or loading fails, the error is dropped and every key not yet loaded returns its
      // default.
      this.properties.load(input);
      input.close();
    } catch (IOException e) {
    }
  }

  public static LegacyPrefs load(Context context) {
    return new LegacyPrefs(context);
  }

  public static boolean exists(Context context) {
    return (new File(context.getFilesDir(), "write_now.aero")).exists();
  }

  public int getInt(Key key, int defaultValue) {
    try {
      String property = this.properties.getProperty(key.name());
      if (property != null) {
        // A non-numeric value such as "abc" falls back to defaultValue.
        return Integer.parseInt(property);
      }
    } catch (NumberFormatException e) {
    }

    return defaultValue;
  }

  public String getString(Key key, String defaultValue) {
    return this.properties.getProperty(key.name()) != null ? this.properties.getProperty(key.name()) : defaultValue;
  }
}
