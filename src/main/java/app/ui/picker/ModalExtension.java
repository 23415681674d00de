package app.ui.picker;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

/**
 * getSpacing returns a dimension resource id, or 0 for none. createView may be called before
 * applyColorScheme.
 */
public interface ModalExtension {
  int getSpacing();

  View createView(LayoutInflater inflater, ViewGroup parent);

  void applyColorScheme(UiColorScheme colorScheme);
}
