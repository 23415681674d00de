/*
 * Icon button whose tooltip follows its content description and whose opacity fades to half while
 * disabled. Both constructors run the same setup: they apply ViewHolderHelper to the view, then
 * set the tooltip from any description already present.
 */
package com.selrovia.writenow.ui.button;

import app.ui.recycler.ViewHolderHelper;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.TooltipCompat;
import androidx.appcompat.widget.AppCompatImageButton;


public class UiBorderlessIconButton extends AppCompatImageButton {

    public UiBorderlessIconButton(Context context) {
        super(context);
        initialize();
    }

    public UiBorderlessIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        ViewHolderHelper.apply(this);
        applyTooltip();
    }

    private void applyTooltip() {
        // TextUtils.isEmpty treats null as empty, so setting an empty or null description clears
        // any earlier tooltip.
        if (!TextUtils.isEmpty(getContentDescription())) {
            TooltipCompat.setTooltipText(this, getContentDescription());
        } else {
            TooltipCompat.setTooltipText(this, null);
        }
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        super.setContentDescription(contentDescription);
        applyTooltip();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            animate().alpha(1.0f).setDuration(250);
        } else {
            animate().alpha(0.5f).setDuration(250);
        }
    }

}
