/*
 * Menu entry for ActionItem whose fields are filled only through MenuItemBuilder. The builder
 * creates one MenuItem2 up front and writes to it through the package-visible static setters, and
 * build hands back that same instance.
 */
package app.menu2;

import android.view.View;

import app.action.ActionSource;

public class MenuItem2 implements ActionSource {

  private String title;
  private String subtitle;
  private View.OnClickListener clickListener;
  private boolean enabled = true;

  /**
   * Private, so instances come only from builder().
   */
  private MenuItem2() {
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
    private final MenuItem2 item;

    /**
     * Returns the same object every time, not a copy, so a setter called after build still changes
     * an item that was already built.
     */
    public MenuItem2 build() {
      return item;
    }

    public MenuItemBuilder setTitle(String title) {
      MenuItem2.setTitle(item, title);
      return this;
    }

    public MenuItemBuilder setClickListener(View.OnClickListener clickListener) {
      MenuItem2.setClickListener(item, clickListener);
      return this;
    }

    public MenuItemBuilder setSubtitle(String subtitle) {
      MenuItem2.setSubtitle(item, subtitle);
      return this;
    }

    private MenuItemBuilder() {
      item = new MenuItem2();
    }
  }

  /**
   * These static setters let the nested builder assign private fields. They are package-visible,
   * so other classes in app.menu2 can change an item too.
   */
  static void setTitle(MenuItem2 menuItem2, String title) {
    menuItem2.title = title;
  }

  static void setClickListener(MenuItem2 menuItem2, View.OnClickListener clickListener) {
    menuItem2.clickListener = clickListener;
  }

  static void setSubtitle(MenuItem2 menuItem2, String subtitle) {
    menuItem2.subtitle = subtitle;
  }
}
