/*
 * Shared color-scheme hook for ViewItem rows; its body does nothing with the item or the scheme.
 */
package app.ui.dialog;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

public abstract class ColorSchemeDefaults {
  public static void applyDefaultColorScheme(ViewItem viewItem, UiColorScheme scheme) {
  }
}
