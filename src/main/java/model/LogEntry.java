/*
 * Note record holding a title, content, a type, creation and modification times and optional
 * password data. Builder fills one preallocated instance through the package-level assign methods.
 * Its createdTime and lastModified methods take formatted strings, which parseTimeMillis turns
 * into epoch milliseconds. Without builder input, both times come from TimeUtils.now() at
 * construction, content and title are empty, type is 1 and passwordHash is null. password is
 * separate from passwordHash and can only be set through setPassword once the entry exists.
 */
package model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.util.TimeUtils;

public class LogEntry {
  /**
   * Pattern: year/month/day without zero padding, a space, the hour on a 12-hour clock, minutes,
   * seconds and an am/pm marker written straight after the seconds.
   */
  private final static SimpleDateFormat DATE_FORMAT =
      new SimpleDateFormat("yyyy/M/d' 'h:mm:ssaaa");
  /**
   * Each default calls TimeUtils.now() separately, so the two times are not guaranteed to be equal
   * unless the builder sets them.
   */
  private long createdTime = TimeUtils.now();
  private String content = "";
  private long lastModified = TimeUtils.now();
  private String passwordHash;
  private String title = "";
  private int type = 1;
  private String password;

  static void assignCreatedTime(LogEntry instance, long createdTime) {
    instance.createdTime = createdTime;
  }

  static void assignContent(LogEntry instance, String content) {
    instance.content = content;
  }


  static void assignLastModified(LogEntry instance, long lastModified) {
    instance.lastModified = lastModified;
  }

  static void assignPasswordHash(LogEntry instance, String passwordHash) {
    instance.passwordHash = passwordHash;
  }

  static void assignTitle(LogEntry instance, String title) {
    instance.title = title;
  }

  static void assignType(LogEntry instance, int type) {
    instance.type = type;
  }

  /**
   * Package-visible path from the builder's string setters to the private parser.
   */
  static long parseTimestamp(String toParse) {
    return parseTimeMillis(toParse);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Unparseable input does not fail; it silently becomes the current time, so a bad created or last-modified
   * time is indistinguishable from "now".
   */
  private static long parseTimeMillis(String timeString) {
    try {
      // The Calendar is set from the parsed Date and gives back that Date's millisecond instant
      // unchanged, in the default time zone that the format also uses.
      Calendar calendar = Calendar.getInstance();
      calendar.setTime(DATE_FORMAT.parse(timeString));
      return calendar.getTimeInMillis();
    } catch (ParseException e) {
      return TimeUtils.now();
    }
  }

  public long getCreatedTime() {
    return createdTime;
  }

  public String getContent() {
    return content;
  }

  public long getLastModified() {
    return lastModified;
  }

  public String getPasswordHash() {
    return passwordHash;
  }

  public String getPassword() {
    return password;
  }

  public String getTitle() {
    return title;
  }

  public int getType() {
    return type;
  }

  /**
   * Treats both null and empty password hashes as absent; passwordHash has no default, unlike content and title.
   */
  public boolean isEncrypted() {
    return !TextUtils.isEmpty(passwordHash);
  }

  public void setContent(String content) {
    this.content = content;
  }

  /**
   * The plain password is kept apart from passwordHash, so setting it does not change isEncrypted.
   */
  public void setPassword(String password) {
    this.password = password;
  }

  private LogEntry() {
  }

  public static class Builder {
    /**
     * build returns this exact object, so the builder must not be reused for a second entry.
     */
    private final LogEntry note = new LogEntry();

    private Builder() {}
    
    public LogEntry build() {
      return note;
    }

    /**
     * A string that does not match DATE_FORMAT leaves createdTime at the current time rather than
     * failing.
     */
    public Builder createdTime(String createdTime) {
      LogEntry.assignCreatedTime(this.note, LogEntry.parseTimestamp(createdTime));
      return this;
    }

    public Builder content(String content) {
      LogEntry.assignContent(note, content);
      return this;
    }

    public Builder lastModified(String lastModified) {
      LogEntry.assignLastModified(note,
          LogEntry.parseTimestamp(lastModified));
      return this;
    }

    public Builder passwordHash(String passwordHash) {
      LogEntry.assignPasswordHash(note, passwordHash);
      return this;
    }

    public Builder title(String title) {
      LogEntry.assignTitle(note, title);
      return this;
    }

    public Builder type(int type) {
      LogEntry.assignType(note, type);
      return this;
    }
  }
}
