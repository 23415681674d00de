/*
 * Checkbox that gives itself the subhead text appearance whether built in code or inflated from
 * layout XML, and lets callers switch to another text style afterwards.
 */
package com.selrovia.writenow.ui.control;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.selrovia.writenow.ui.text.UiTextStyle;

public class UiCheckBox extends AppCompatCheckBox {

  public UiCheckBox(Context context) {
    super(context);
    applyDefaultStyle();
  }

  public UiCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Runs after super, so this default text appearance replaces text attributes read from the XML
    // attrs.
    applyDefaultStyle();
  }

  private void applyDefaultStyle() {
    setStyle(UiTextStyle.SUBHEAD);
  }

  public void setStyle(UiTextStyle uiTextStyle) {
    setTextAppearance(getContext(), uiTextStyle.getStyle());
  }
}
