/*
 * Common view of a menu entry: its title and its highlight flag.
 */
package app.menu;

public interface MenuEntry {
    boolean isHighlighted();
    String getTitle();
}
