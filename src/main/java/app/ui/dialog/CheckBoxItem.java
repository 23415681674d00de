/*
 * Dialog row showing one labelled checkbox. The label and the initial state are fixed at creation.
 * createView builds and keeps the UiCheckBox, and isChecked reads the live widget once it exists,
 * falling back to the initial state before that.
 */
package app.ui.dialog;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.UiColor;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.control.UiCheckBox;
import com.selrovia.writenow.ui.text.UiTextStyle;
import com.google.common.base.Preconditions;

public class CheckBoxItem implements ViewItem {
  private final CharSequence label;
  private final boolean checked;

  /**
   * Null until createView runs, and replaced on every createView call, so it always points at the
   * most recently created widget.
   */
  private UiCheckBox checkBox;

  private CheckBoxItem(CharSequence label, boolean checked) {
    this.label = label;
    this.checked = checked;
  }

  /**
   * Creates a new unchecked item with the specified label.
   */
  public static CheckBoxItem create(CharSequence label) {
    return create(label, false);
  }

  /**
   * Creates a new item and specifies whether the item is checked.
   */
  public static CheckBoxItem create(CharSequence label, boolean checked) {
    // A null label fails here with NullPointerException rather than later in createView.
    return new CheckBoxItem(Preconditions.checkNotNull(label), checked);
  }

  @Override
  public int getLayoutId() {
    return 2131166025;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup root) {
    Context context = inflater.getContext();
    checkBox = new UiCheckBox(context);
    checkBox.setStyle(UiTextStyle.SUBHEAD);
    checkBox.setText(label);
    checkBox.setChecked(checked);
    checkBox.setPadding(context.getResources().getDimensionPixelSize(R.dimen.padding_normal), 0, 0, 0);
    checkBox.setButtonTintList(ColorStateList.valueOf(UiColor.BODY_PRIMARY.value()));
    return checkBox;
  }

  @Override
  public void applyColorScheme(UiColorScheme scheme) {
    ColorSchemeDefaults.applyDefaultColorScheme(this, scheme);
  }

  /**
   * Throws NullPointerException if called before createView has built the widget.
   */
  public UiCheckBox getCheckBox() {
    return Preconditions.checkNotNull(checkBox);
  }

  /**
   * Whether the checkbox has been checked at the time of invocation.
   */
  public boolean isChecked() {
    // Before the view exists, report the value given at creation.
    if (checkBox == null) {
      return checked;
    }
    return checkBox.isChecked();
  }
}
