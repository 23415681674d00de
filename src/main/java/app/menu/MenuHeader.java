/*
 * Listener an ActionMenu hands its item clicks to (the composer modules' toolbar listeners).
 */
package app.menu;

public interface MenuHeader {
    void onItemSelected(MenuItem2 item);
}
