/*
 * Node in a tree of content items, each carrying a name, an id, a folder flag, an optional
 * LogEntry note, a child list and a link back to its parent. Builder creates one empty instance up
 * front and fills it through the package-level assign methods, and build returns that same
 * instance. The builder never sets the parent link, so it has to be set afterwards with setParent.
 */
package model;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Fields are set through package-level static assigners, so only the builder and this package can
 * write them; note and parent stay mutable afterwards.
 */
public class ContentItem {
  /**
   * Raw list; it stays null unless the builder's children method is called.
   */
  private List children;
  private boolean folder;
  private String name;
  private int id;
  private LogEntry note;
  private ContentItem parent;

  static void assignChildren(ContentItem instance, List children) {
    instance.children = children;
  }

  static void assignName(ContentItem instance, String name) {
    instance.name = name;
  }

  static void assignId(ContentItem instance, int id) {
    instance.id = id;
  }

  static void assignFolder(ContentItem instance, boolean folder) {
    instance.folder = folder;
  }

  static void assignNote(ContentItem instance, LogEntry note) {
    instance.note = note;
  }

  public static Builder builder() {
    return new Builder();
  }

  public List getChildren() {
    return children;
  }

  public String getName() {
    return name;
  }

  public int getId() {
    return id;
  }

  public LogEntry getNote() {
    return note;
  }

  public ContentItem getParent() {
    return parent;
  }

  public boolean isFolder() {
    return folder;
  }

  public void setNote(LogEntry note) {
    this.note = note;
  }

  /**
   * Only this item's link changes. The item is not added to the parent's children, whose
   * builder-made list is immutable.
   */
  public void setParent(ContentItem parent) {
    this.parent = parent;
  }

  private ContentItem() {
  }

  public static class Builder {
    /**
     * Every builder call writes into this single instance, so calling a setter after build also
     * changes the item already returned.
     */
    private final ContentItem item = new ContentItem();

    private Builder() {}

    public ContentItem build() {
      return item;
    }

    public Builder children(List children) {
      // The copy cuts the item off from later changes to the caller's list. Guava's copyOf throws
      // NullPointerException for a null list or a null element.
      ContentItem.assignChildren(this.item, ImmutableList.copyOf(children));
      return this;
    }

    public Builder name(String name) {
      ContentItem.assignName(item, name);
      return this;
    }

    public Builder id(int id) {
      ContentItem.assignId(item, id);
      return this;
    }

    public Builder folder(boolean folder) {
      ContentItem.assignFolder(item, folder);
      return this;
    }

    public Builder note(LogEntry note) {
      ContentItem.assignNote(item, note);
      return this;
    }
  }
}
