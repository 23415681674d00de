/*
 * Draws evenly spaced horizontal rules across the content width, under the children, using an
 * EditorStyle. The lines stay invisible until setLineStyle supplies a color, width and spacing.
 * Clipping is turned off so that neither children nor padding areas are cut.
 */
package com.selrovia.writenow.composer.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;

import com.google.common.base.Preconditions;

abstract class RuledLinearLayout extends LinearLayout {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private EditorStyle lineStyle = EditorStyle.builder().build();

    public RuledLinearLayout(Context context) {
        super(context);
        initPaint();
    }

    private void initPaint() {
        setBackgroundColor(Color.TRANSPARENT);
        setClipChildren(false);
        setClipToPadding(false);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(Color.TRANSPARENT);
    }

    public void setLineStyle(EditorStyle lineStyle) {
        this.lineStyle = Preconditions.checkNotNull(lineStyle);
        linePaint.setColor(lineStyle.getLineColor());
        linePaint.setStrokeWidth(lineStyle.getLineWidth());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only whole rows are drawn: a height of 100 and a spacing of 30 give 3 lines, at
        // paddingTop + attr + 30, 60 and 90.
        int numLines = (int)(getHeight() / lineStyle.getLineSpacing());
        float startX = getPaddingStart();
        float endX = getWidth() - getPaddingEnd();
        int attr = lineStyle.getLineSpacingAttr();
        // Starting at 1 leaves no line at the very top edge.
        for (int i = 1; i <= numLines; i++) {
            float lineY = getPaddingTop() + lineStyle.getLineSpacing() * i + attr;
            canvas.drawLine(startX, lineY, endX, lineY, linePaint);
        }
    }
}
