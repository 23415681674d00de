/*
 * A text view over the superclass that adds only setStyle, which applies a UiTextStyle's resource
 * id as its text appearance, the same way UiTextInput.setStyle does.
 */
package com.selrovia.writenow.ui.text;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class UiTextView extends AppCompatTextView {
    public UiTextView(final Context context) {
        super(context);
    }

    public UiTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyle(final UiTextStyle style) {
        setTextAppearance(getContext(), style.getStyle());
    }
}
