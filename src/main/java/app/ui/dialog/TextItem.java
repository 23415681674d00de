/*
 * Dialog row of subhead-style text taken from either a string resource or a CharSequence. The text
 * can be changed later, and a change reaches the widget only once createView has built it.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.text.UiTextStyle;
import com.selrovia.writenow.ui.text.UiTextView;

public class TextItem implements ViewItem {
  private int textResId;
  private CharSequence text;

  private UiTextView textView;

  /**
   * A nonzero resource id takes precedence over the text whenever the view is built.
   */
  private TextItem(int textResId, CharSequence text) {
    this.textResId = textResId;
    this.text = text;
  }

  public static TextItem ofResource(int textResId) {
    return new TextItem(textResId, null);
  }

  public static TextItem ofText(CharSequence text) {
    return new TextItem(0, text);
  }

  @Override
  public int getLayoutId() {
    return 2131166025;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup root) {
    Context context = inflater.getContext();
    textView = new UiTextView(context);
    textView.setStyle(UiTextStyle.SUBHEAD);
    if (textResId != 0) {
      textView.setText(textResId);
    } else if (text != null) {
      textView.setText(text);
    }
    return textView;
  }

  @Override
  public void applyColorScheme(UiColorScheme scheme) {
    ColorSchemeDefaults.applyDefaultColorScheme(this, scheme);
  }

  /**
   * Before createView this only stores the id. A nonzero id stored here still beats any text when
   * a view is built.
   */
  public void setTextResource(int textResId) {
    this.textResId = textResId;
    if (textView != null) {
      textView.setText(textResId);
    }
  }

  /**
   * Does not clear textResId, so a view built later still shows the resource if one was set.
   */
  public void setText(CharSequence text) {
    this.text = text;
    if (textView != null) {
      textView.setText(text);
    }
  }
}
