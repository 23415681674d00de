/*
 * Multi-line text field with a transparent background that draws ruled lines under the text, like
 * notepaper. Its highlight color and line offset come from ThemeManager statics, so
 * ThemeManager.setTheme has to run before the editor is built or drawn.
 */
package com.selrovia.writenow.userinterface.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

public class TextEditor extends EditText {
    public static int DEFAULT_HORIZONTAL_MARGIN = 10;
    private Rect rect;
    private Paint paint;
    private int horizontalMargin;
    private int textColor;
    private boolean enableLines;

    public TextEditor(Context context) {
        super(context);
        initialize();
    }

    public TextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        rect = new Rect();
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);

        setBackgroundColor(Color.TRANSPARENT);
        enableLines = true;
        horizontalMargin = DEFAULT_HORIZONTAL_MARGIN;
        // The same margin serves as left and right padding and as the inset of the ruled lines
        // when the text is short.
        setPadding(horizontalMargin, 5, horizontalMargin, 0);
        setGravity(Gravity.TOP);
        setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        setHighlightColor(ThemeManager.HIGHLIGHT_COLOR);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The lines are drawn before super.onDraw so the text paints over them.
        if (enableLines) {
            // When the text is taller than the view, one line goes under each text line at its
            // baseline; otherwise lines are spaced one line height apart to fill the view, so
            // height 400 and line height 48 give 8 lines at 48 * i plus the offset.
            if (getLineCount() * getLineHeight() > getHeight()) {
                for (int i = 0; i < getLineCount(); i++) {
                    int baseline = getLineBounds(i, rect);
                    canvas.drawLine(rect.left, baseline + ThemeManager.TEXT_EDITOR_BASELINE_OFFSET, rect.right, baseline + ThemeManager.TEXT_EDITOR_BASELINE_OFFSET, paint);
                }
            } else {
                for (int i = 1; i <= getHeight() / getLineHeight(); i++) {
                    canvas.drawLine(horizontalMargin,
                            getLineHeight() * i + ThemeManager.TEXT_EDITOR_BASELINE_OFFSET, getWidth() - horizontalMargin,
                            getLineHeight() * i + ThemeManager.TEXT_EDITOR_BASELINE_OFFSET, paint);
                }
            }
        }

        super.onDraw(canvas);
    }

    public void setLineColor(int color) {
        paint.setColor(color);
    }

    public void setLinesEnabled(boolean linesEnabled) {
        enableLines = linesEnabled;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        // Kept so getTextColor can return it; it reflects only colors set as a single int through
        // this method.
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getLineColor() {
        return paint.getColor();
    }

    public boolean linesEnabled() {
        return enableLines;
    }
}
