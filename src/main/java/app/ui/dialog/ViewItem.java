/*
 * Contract for a dialog row: a layout id, a factory for the row's view, and a hook for applying a
 * color scheme.
 */
package app.ui.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;

public interface ViewItem {
  int getLayoutId();

  View createView(LayoutInflater inflater, ViewGroup root);

  void applyColorScheme(UiColorScheme scheme);
}
