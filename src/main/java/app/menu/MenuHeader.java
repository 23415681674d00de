/*
 * Listener an ActionMenu hands its item clicks to (the composer modules' toolbar listeners).
 */
package app.menu;

public interface MenuHeader {
    void onItemSelected(MenuEntry item);
}
