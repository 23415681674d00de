/*
 * Converts integer stroke cap and join codes into Android Paint.Cap and Paint.Join by testing each
 * known code in turn with the matches helpers.
 */
package app.text.style;

import android.graphics.Paint;

import app.paint.StrokeCap;
import app.paint.StrokeJoin;

/** Mapping helpers for stroke properties. */
public abstract class StrokeMapper {
  public static final Paint.Cap toCap(int cap) {
    if (StrokeCap.matches(cap, StrokeCap.VALUES.getButt())) {
      return Paint.Cap.BUTT;
    }
    if (StrokeCap.matches(cap, StrokeCap.VALUES.getRound())) {
      return Paint.Cap.ROUND;
    }
    if (StrokeCap.matches(cap, StrokeCap.VALUES.getSquare())) {
      return Paint.Cap.SQUARE;
    }
    // An unrecognised code falls back to BUTT, the same result as an explicit butt cap.
    return Paint.Cap.BUTT;
  }

  public static final Paint.Join toJoin(int join) {
    if (StrokeJoin.matches(join, StrokeJoin.VALUES.getMiter())) {
      return Paint.Join.MITER;
    }
    if (StrokeJoin.matches(join, StrokeJoin.VALUES.getRound())) {
      return Paint.Join.ROUND;
    }
    if (StrokeJoin.matches(join, StrokeJoin.VALUES.getBevel())) {
      return Paint.Join.BEVEL;
    }
    // An unrecognised code falls back to MITER.
    return Paint.Join.MITER;
  }

}
