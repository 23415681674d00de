/*
 * Shows one block of SUBHEAD-style text, given either as a string resource id or as a
 * CharSequence. Each setter stores the new value and, once createView has built the view, also
 * pushes it to that view at once.
 */
package app.ui.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selrovia.writenow.R;
import com.selrovia.writenow.ui.color.scheme.UiColorScheme;
import com.selrovia.writenow.ui.text.UiTextStyle;
import com.selrovia.writenow.ui.text.UiTextView;

public class TextExtension implements ModalExtension {
  private int textRes;
  private CharSequence text;

  private UiTextView textView;

  private TextExtension(int textRes, CharSequence text) {
    this.textRes = textRes;
    this.text = text;
  }

  public static TextExtension ofTextRes(int textRes) {
    return new TextExtension(textRes, null);
  }

  public static TextExtension ofText(CharSequence text) {
    return new TextExtension(0, text);
  }

  @Override
  public int getSpacing() {
    // Dimension resource id passed on as the row's layout id.
    return R.dimen.u3;
  }

  @Override
  public View createView(LayoutInflater inflater, ViewGroup parent) {
    Context context = inflater.getContext();
    textView = new UiTextView(context);
    textView.setStyle(UiTextStyle.SUBHEAD);

    // A nonzero resource id wins over the CharSequence when the view is built.
    if (textRes != 0) {
      textView.setText(textRes);
    } else if (text != null) {
      textView.setText(text);
    }
    return textView;
  }

  @Override
  public void applyColorScheme(UiColorScheme colorScheme) {
    ColorSchemeBinder.applyColorScheme(this, colorScheme);
  }

  /**
   * Updates the live view if it exists; otherwise the value is used by createView.
   */
  public void setTextRes(int textRes) {
    this.textRes = textRes;
    if (textView != null) {
      textView.setText(textRes);
    }
  }

  /**
   * Does not reset textRes, so a view created later still prefers a nonzero textRes over this
   * text.
   */
  public void setText(CharSequence text) {
    this.text = text;
    if (textView != null) {
      textView.setText(text);
    }
  }
}
