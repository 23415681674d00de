/*
 * Feeds a brush's shader into text paint through a span. The color field is observable state, and
 * the shader is derived state recomputed from it. updateDrawState applies the alpha and then
 * installs whatever shader is current. Until setColor stores a usable color, the derived shader is
 * null.
 */
package app.text.style;

import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import app.graphics.Color;
import app.paint.ShaderBrush;
import app.state.MutableState;
import app.state.SnapshotStates;
import app.state.State;
import app.textpaint.PaintHelper;

/**
 * Wraps ShaderBrush in Android text world.
 */
public final class ShaderSpan extends CharacterStyle implements UpdateAppearance {
  private final ShaderBrush shaderSource;
  private final float alpha;
  private final MutableState<Color> color = SnapshotStates.mutableStateOf(Color.box(Color.Companion.unspecified()), null, 2, null);
  /**
   * Reading getColor inside the lambda ties this state to color, so after setColor the next read
   * rebuilds the shader.
   */
  private final State<Shader> shader = SnapshotStates.derivedStateOf(() -> ShaderSpan.createShader(this));

  public ShaderSpan(ShaderBrush shaderSource, float alpha) {
    this.shaderSource = shaderSource;
    this.alpha = alpha;
  }

  private static Shader createShader(ShaderSpan span) {
    long colorValue = span.getColor();
    // Either test leaves the shader null while no usable color is set, so the brush is only asked
    // for a shader once a color is given.
    if (colorValue == 9205357640488583168L || Color.isUnspecified(span.getColor())) {
      return null;
    }
    return span.shaderSource.createShader(span.getColor());
  }

  public final long getColor() {
    return ((Color) this.color.getValue()).packedValue();
  }

  public final void setColor(long value) {
    this.color.setValue(Color.box(value));
  }

  @Override public void updateDrawState(TextPaint paint) {
    PaintHelper.applyAlpha(paint, this.alpha);
    // A null shader clears any shader an earlier span put on the paint.
    paint.setShader(this.shader.getValue());
  }
}
