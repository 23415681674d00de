/*
 * Applies a drawing style to text as a span. When Android prepares the text paint, the Fill
 * singleton switches it to fill. A Stroke switches it to stroke and copies width, miter, join and
 * cap, with StrokeMapper turning the integer join and cap codes into Paint enums.
 */
package app.text.style;

import android.graphics.Paint;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import app.drawstyle.DrawStyle;
import app.drawstyle.Fill;
import app.drawstyle.Stroke;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

/** Applies a DrawStyle (Fill/Stroke) to the text paint. */
public final class DrawStyleSpan extends CharacterStyle implements UpdateAppearance {
  private final DrawStyle style;

  public DrawStyleSpan(DrawStyle style) {
    this.style = style;
  }

  @Override public void updateDrawState(TextPaint textPaint) {
    // A null paint is left untouched instead of failing.
    if (textPaint == null) return;
    if (Intrinsics.areEqual(style, Fill.INSTANCE)) {
      textPaint.setStyle(Paint.Style.FILL);
      // Keep other parameters (including PathEffect) unchanged for Fill.
      return;
    }
    // Every stroke property is overwritten, so values set on the paint earlier do not carry over.
    if (style instanceof Stroke) {
      textPaint.setStyle(Paint.Style.STROKE);
      textPaint.setStrokeWidth(((Stroke) style).getWidth());
      textPaint.setStrokeMiter(((Stroke) style).getMiter());
      textPaint.setStrokeJoin(StrokeMapper.toJoin(((Stroke) style).getJoin()));
      textPaint.setStrokeCap(StrokeMapper.toCap(((Stroke) style).getCap()));
      // The path effect is applied as given; a null one clears any existing effect.
      textPaint.setPathEffect(((Stroke) style).getPathEffect());
      return;
    }
    // Any style that is neither the Fill singleton nor a Stroke ends here with an exception.
    throw new NoWhenBranchMatchedException();
  }
}
