/*
 * Menu entry for ActionItem whose fields are filled only through MenuItemBuilder. The builder
 * creates one SubheadMenuItem up front and writes to it through the package-visible static
 * setters, and build hands back that same instance.
 */
package app.menu2;

import android.view.View;

import app.action.ActionSource;

public class SubheadMenuItem implements ActionSource {

  private String title;
  private String subtitle;
  private View.OnClickListener clickListener;
  private boolean enabled = true;

  /**
   * Private, so instances come only from builder().
   */
  private SubheadMenuItem() {
  }

  public String getTitle() {
    return title;
  }

  @Override
  public View.OnClickListener getClickListener() {
    return clickListener;
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public String getLabel() {
    return subtitle;
  }

  public static MenuItemBuilder builder() {
    return new MenuItemBuilder();
  }

  public static class MenuItemBuilder {
    private final SubheadMenuItem item;

    /**
     * Returns the same object every time, not a copy, so a setter called after build still changes
     * an item that was already built.
     */
    public SubheadMenuItem build() {
      return item;
    }

    public MenuItemBuilder setTitle(String title) {
      SubheadMenuItem.setTitle(item, title);
      return this;
    }

    public MenuItemBuilder setClickListener(View.OnClickListener clickListener) {
      SubheadMenuItem.setClickListener(item, clickListener);
      return this;
    }

    public MenuItemBuilder setSubtitle(String subtitle) {
      SubheadMenuItem.setSubtitle(item, subtitle);
      return this;
    }

    private MenuItemBuilder() {
      item = new SubheadMenuItem();
    }
  }

  /**
   * These static setters let the nested builder assign private fields. They are package-visible,
   * so other classes in app.menu2 can change an item too.
   */
  static void setTitle(SubheadMenuItem item, String title) {
    item.title = title;
  }

  static void setClickListener(SubheadMenuItem item, View.OnClickListener clickListener) {
    item.clickListener = clickListener;
  }

  static void setSubtitle(SubheadMenuItem item, String subtitle) {
    item.subtitle = subtitle;
  }
}
