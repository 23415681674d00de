package app.ui.picker;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

/** Default color scheme handling shared by extensions; does nothing. */
public abstract class ColorSchemeBinder {
  /**
   * Extensions without their own theming delegate here and keep their default colors.
   */
  public static void applyColorScheme(ModalExtension extension, UiColorScheme colorScheme) {
  }
}
