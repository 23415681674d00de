package app.ui.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

import app.ui.dialog.ViewItem;

/**
 * getSpacing returns a dimension resource id, or 0 for none. createView may be called before
 * applyColorScheme.
 */
public interface ModalExtension extends ViewItem {
  int getSpacing();

  /** The spacing is what ModalExtensionContainer reads as a row's margin. */
  @Override
  default int getLayoutId() {
    return getSpacing();
  }

  View createView(LayoutInflater inflater, ViewGroup parent);

  void applyColorScheme(UiColorScheme colorScheme);
}
