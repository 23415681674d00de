/*
 * Minimal contract for a sheet row: display title plus enabled state.
 */
package app.ui.option;

public interface OptionItem {
    String getTitle();
    boolean isEnabled();
}
