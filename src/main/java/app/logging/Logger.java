/*
 * Wraps android.util.Log for one tag and adds an optional bracketed prefix to each message,
 * formatted with the US locale. The lowest loggable level for the tag is found once, at
 * construction, and only debug checks it; error and warn always hand the message to Log.
 */
package app.logging;

import android.util.Log;

import connection.TagHelper;

import java.util.Locale;

public class Logger {

  private final String prefix;
  private final String tag;

  private final TagHelper tagHelper;
  private final int level;

  public Logger(String tag, String... extra) {
    // For example, extra {"a","b"} gives "[a,b] ". The comma test uses the builder's length, so an
    // empty first element suppresses the comma before the next one.
    if (extra.length == 0) {
      this.prefix = "";
    } else {
      StringBuilder builder = new StringBuilder();
      builder.append('[');
      for (String element : extra) {
        if (builder.length() > 1) {
          builder.append(",");
        }
        builder.append(element);
      }
      builder.append("] ");
      this.prefix = builder.toString();
    }
    this.tag = tag;
    this.tagHelper = new TagHelper(this.tag);

    // Lowest level that is loggable for this tag
    int lvl = Log.VERBOSE;
    while (lvl <= Log.ASSERT && !Log.isLoggable(this.tag, lvl)) lvl++;
    this.level = lvl;
  }

  public void debug(String format, Object... args) {
    if (isLoggable(Log.DEBUG)) {
      Log.d(tag, formatMessage(format, args));
    }
  }

  public void error(String format, Object... args) {
    Log.e(tag, formatMessage(format, args));
  }

  protected String formatMessage(String format, Object... args) {
    // With no args the text is not passed through String.format, so a literal '%' stays as
    // written.
    if (args != null && args.length > 0) {
      format = String.format(Locale.US, format, args);
    }
    return prefix.concat(format);
  }

  public boolean isLoggable(int level) {
    return this.level <= level;
  }

  public void warn(String format, Object... args) {
    Log.w(tag, formatMessage(format, args));
  }
}
