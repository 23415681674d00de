/*
 * A vertical LinearLayout that draws evenly spaced horizontal rules across its children's area
 * using a LineStyle. It is abstract, so it is only used through a subclass, such as the one
 * EditorView creates. Until setStyle is called it uses a default style with a line height of 1 and
 * transparent paint, so the lines are invisible.
 */
package com.selrovia.writenow.composer.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.LinearLayout;

import com.google.common.base.Preconditions;

abstract class RuledLinesLayout extends LinearLayout {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineStyle style = LineStyle.newBuilder().build();

    public RuledLinesLayout(Context context) {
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

    public void setStyle(LineStyle style) {
        // Null is rejected before anything changes, and invalidate forces a redraw with the new
        // colour and stroke.
        this.style = Preconditions.checkNotNull(style);
        linePaint.setColor(style.getLineColor());
        linePaint.setStrokeWidth(style.getStrokeWidth());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: with height 400, line height 40, paddingTop 0 and topPadding 16, ten rules are
        // drawn at y = 56, 96, …, 416. Because the top padding is added after counting, the last
        // rule can fall below the layout's height.
        int lines = (int)(getHeight() / style.getLineHeight());
        float xStart = getPaddingStart();
        float xEnd = getWidth() - getPaddingEnd();

        for (int i = 1; i <= lines; i++) {
            float y = style.getLineHeight() * i + getPaddingTop();
            y += style.getTopPadding();
            canvas.drawLine(xStart, y, xEnd, y, linePaint);
        }
    }
}
