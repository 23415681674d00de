package model;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.util.TimeUtils;

public class LogEntry {
  /**
   * Accepts times such as "2020/3/7 4:05:09PM", in the default time zone and locale. This shared
   * SimpleDateFormat is not thread-safe, so parsing from several threads at once can corrupt
   * results.
   */
  private final static SimpleDateFormat DATE_FORMAT =
      new SimpleDateFormat("yyyy/M/d' 'h:mm:ssaaa");
  /**
   * Both times default to when the entry was created, so an entry built with no times has a
   * zero-length span.
   */
  private long startTime = TimeUtils.now();
  private String category = "";
  private long endTime = TimeUtils.now();
  private String name;
  private String message = "";
  private int level = 1;
  private String sourceId;

  static void assignStartTime(LogEntry instance, long startTime) {
    instance.startTime = startTime;
  }

  static void assignCategory(LogEntry instance, String category) {
    instance.category = category;
  }


  static void assignEndTime(LogEntry instance, long endTime) {
    instance.endTime = endTime;
  }

  static void assignName(LogEntry instance, String name) {
    instance.name = name;
  }

  static void assignMessage(LogEntry instance, String message) {
    instance.message = message;
  }

  static void assignLevel(LogEntry instance, int level) {
    instance.level = level;
  }

  static long parseTimestamp(String toParse) {
    return parseTimeMillis(toParse);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Unparseable input does not fail; it silently becomes the current time, so a bad start or end
   * time is indistinguishable from "now".
   */
  private static long parseTimeMillis(String timeString) {
    try {
      Calendar calendar = Calendar.getInstance();
      // A null string passed here throws NullPointerException, which is not caught.
      calendar.setTime(DATE_FORMAT.parse(timeString));
      return calendar.getTimeInMillis();
    } catch (ParseException e) {
      return TimeUtils.now();
    }
  }

  public long getStartTime() {
    return startTime;
  }

  public String getCategory() {
    return category;
  }

  public long getEndTime() {
    return endTime;
  }

  public String getName() {
    return name;
  }

  public String getSourceId() {
    return sourceId;
  }

  public String getMessage() {
    return message;
  }

  public int getLevel() {
    return level;
  }

  /**
   * Treats both null and empty names as absent; name has no default, unlike category and message.
   */
  public boolean hasName() {
    return !TextUtils.isEmpty(name);
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setSourceId(String sid) {
    sourceId = sid;
  }

  private LogEntry() {
  }

  public static class Builder {
    /**
     * As with ContentItem, build hands out this single instance, so the builder must not be reused
     * after build.
     */
    private final LogEntry event = new LogEntry();

    private Builder() {}
    
    public LogEntry build() {
      return event;
    }

    public Builder startTime(String startTime) {
      LogEntry.assignStartTime(this.event, LogEntry.parseTimestamp(startTime));
      return this;
    }

    public Builder category(String category) {
      LogEntry.assignCategory(event, category);
      return this;
    }

    public Builder endTime(String endTime) {
      LogEntry.assignEndTime(event,
          LogEntry.parseTimestamp(endTime));
      return this;
    }

    public Builder name(String name) {
      LogEntry.assignName(event, name);
      return this;
    }

    public Builder message(String message) {
      LogEntry.assignMessage(event, message);
      return this;
    }

    public Builder level(int level) {
      LogEntry.assignLevel(event, level);
      return this;
    }
  }
}
