package com.selrovia.writenow.ui.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view of the composer's image viewer: fits the image in the view, zooms by pinch or double
 * tap (1x to 4x) and pans while zoomed. Positions are relative to the image (0..1 on each axis).
 */
public class PhotoView extends ImageView {
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix drawMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private float zoom = 1f;
    /** The image point, relative, shown at the view's centre. */
    private final PointF center = new PointF(0.5f, 0.5f);

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                setZoom(zoom * detector.getScaleFactor(), center.x, center.y, ScaleType.FIT_CENTER);
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                float scale = baseScale() * zoom;
                Drawable d = getDrawable();
                if (d == null || scale == 0) {
                    return false;
                }
                setZoom(zoom, center.x + dx / scale / d.getIntrinsicWidth(),
                        center.y + dy / scale / d.getIntrinsicHeight(), ScaleType.FIT_CENTER);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setZoom(zoom > MIN_ZOOM ? MIN_ZOOM : DOUBLE_TAP_ZOOM, center.x, center.y, ScaleType.FIT_CENTER);
                return true;
            }
        });
    }

    public float getCurrentZoom() {
        return zoom;
    }

    public PointF getScrollPosition() {
        return new PointF(center.x, center.y);
    }

    /** Zooms to scale (1 = the whole image fits) with the relative image point focus at the centre. */
    public void setZoom(float scale, float focusX, float focusY, ScaleType scaleType) {
        zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, scale));
        center.set(clampCenter(focusX, getWidth(), true), clampCenter(focusY, getHeight(), false));
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (zoom > MIN_ZOOM) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        applyMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    private float baseScale() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0) {
            return 0;
        }
        return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
    }

    /** Keeps the image covering the view along an axis where it is larger than the view. */
    private float clampCenter(float value, int viewSize, boolean horizontal) {
        Drawable d = getDrawable();
        float scale = baseScale() * zoom;
        if (d == null || scale == 0) {
            return Math.max(0f, Math.min(1f, value));
        }
        float imageSize = (horizontal ? d.getIntrinsicWidth() : d.getIntrinsicHeight()) * scale;
        if (imageSize <= viewSize) {
            return 0.5f;
        }
        float half = viewSize / 2f / imageSize;
        return Math.max(half, Math.min(1f - half, value));
    }

    private void applyMatrix() {
        Drawable d = getDrawable();
        float scale = baseScale() * zoom;
        if (d == null || scale == 0) {
            return;
        }
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate(getWidth() / 2f - center.x * d.getIntrinsicWidth() * scale,
                getHeight() / 2f - center.y * d.getIntrinsicHeight() * scale);
        setImageMatrix(drawMatrix);
    }
}
