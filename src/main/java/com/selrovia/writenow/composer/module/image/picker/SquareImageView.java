/*
 * Keeps an image view square, sized by the smaller of its measured width and max width.
 */
package com.selrovia.writenow.composer.module.image.picker;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured height is dropped: width 300 with a larger max width yields 300 by 300.
        int size = Math.min(getMeasuredWidth(), getMaxWidth());
        setMeasuredDimension(size, size);
    }
}
