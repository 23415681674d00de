package model;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Fields are set through package-level static assigners, so only the builder and this package can
 * write them; type and parent stay mutable afterwards.
 */
public class ContentItem {
  private List items;
  private boolean enabled;
  private String title;
  private int count;
  private LogEntry type;
  private ContentItem parent;

  static void assignItems(ContentItem instance, List items) {
    instance.items = items;
  }

  static void assignTitle(ContentItem instance, String title) {
    instance.title = title;
  }

  static void assignCount(ContentItem instance, int count) {
    instance.count = count;
  }

  static void assignEnabled(ContentItem instance, boolean enabled) {
    instance.enabled = enabled;
  }

  static void assignType(ContentItem instance, LogEntry type) {
    instance.type = type;
  }

  public static Builder builder() {
    return new Builder();
  }

  public List getItems() {
    return items;
  }

  public String getTitle() {
    return title;
  }

  public int getCount() {
    return count;
  }

  public LogEntry getType() {
    return type;
  }

  public ContentItem getParent() {
    return parent;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setType(LogEntry type) {
    this.type = type;
  }

  public void setParent(ContentItem parent) {
    this.parent = parent;
  }

  private ContentItem() {
  }

  public static class Builder {
    /**
     * One instance per builder; build returns that same object each time, so setters called after
     * build change items already handed out.
     */
    private final ContentItem item = new ContentItem();

    private Builder() {}

    public ContentItem build() {
      return item;
    }

    /**
     * Copies into an immutable list, so later changes to the caller's list are not seen.
     * ImmutableList.copyOf throws on a null list or null elements.
     */
    public Builder items(List items) {
      ContentItem.assignItems(this.item, ImmutableList.copyOf(items));
      return this;
    }

    public Builder title(String title) {
      ContentItem.assignTitle(item, title);
      return this;
    }

    public Builder count(int count) {
      ContentItem.assignCount(item, count);
      return this;
    }

    public Builder enabled(boolean enabled) {
      ContentItem.assignEnabled(item, enabled);
      return this;
    }

    public Builder type(LogEntry type) {
      ContentItem.assignType(item, type);
      return this;
    }
  }
}
