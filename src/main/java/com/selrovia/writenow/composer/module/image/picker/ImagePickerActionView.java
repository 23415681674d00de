/*
 * A vertical, horizontally centred layout that inflates its own children. It pads its sides and
 * top with the regular padding and its bottom with the larger one. Callers attach a click handler
 * to its select button through setOnActionClickListener.
 */
package com.selrovia.writenow.composer.module.image.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.selrovia.writenow.R;

public class ImagePickerActionView extends LinearLayout {

    public ImagePickerActionView(Context context) {
        this(context, null);
    }

    public ImagePickerActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padHorizontal = getResources().getDimensionPixelSize(R.dimen.paddingRegular);
        int padBottom = getResources().getDimensionPixelSize(R.dimen.paddingLarge);
        setPadding(padHorizontal, padHorizontal, padHorizontal, padBottom);
        LayoutInflater.from(context).inflate(R.layout.view_image_picker_action, this, true);
    }

    public void setOnActionClickListener(View.OnClickListener listener) {
        // Looks up the button among the inflated children on each call, so
        // view_image_picker_action must contain buttonSelect.
        View button = findViewById(R.id.buttonSelect);
        button.setOnClickListener(listener);
    }
}
