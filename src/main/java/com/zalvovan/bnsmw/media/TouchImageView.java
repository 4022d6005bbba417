/*
 * Zoom and pan live in the zoom matrix, and scale mirrors its scale factor. apply rebuilds the
 * whole image matrix each time: the fit-to-view matrix first, then zoom on top. onTouchEvent feeds
 * both detectors while touch is on. With touch off, only the gesture detector is fed, so taps
 * still reach the listener, and ImageView's own handling decides the return value. On a double tap
 * the listener gets the first say.
 */
package com.zalvovan.bnsmw.media;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that zooms: a double tap switches between the fitted image and twice its size at
 * the tapped point, a pinch scales it (1x to 4x) and a drag moves a zoomed image. With
 * setUseTouchImageView(false) it is a plain fitted image. The taps also reach the listener that
 * setOnDoubleTapListener gives.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    /**
     * Works in view coordinates, after the fit. It is reset to identity whenever scale returns to
     * 1.
     */
    private final Matrix zoom = new Matrix();
    /**
     * The total zoom factor, held between 1 and MAX_SCALE by zoomBy.
     */
    private float scale = 1f;
    private boolean useTouch = true;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A listener that returns true consumes the double tap, and no zoom happens.
                if (doubleTapListener != null && doubleTapListener.onDoubleTap(e)) {
                    return true;
                }
                if (useTouch) {
                    // When zoomed, the factor 1/scale brings it back to 1: scale 3 gives 1/3, and
                    // the zoom resets. Otherwise the factor 2 zooms to 2x around the tap.
                    zoomBy(scale > 1f ? 1f / scale : 2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (scale > 1f) {
                    // The scroll distances are negated so the image follows the finger.
                    zoom.postTranslate(-dx, -dy);
                    apply();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public void setUseTouchImageView(boolean use) {
        useTouch = use;
        // Switching either way drops any zoom and pan.
        zoom.reset();
        scale = 1f;
        apply();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!useTouch) {
            gestureDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the view receiving the rest of the gesture.
        return true;
    }

    private void zoomBy(float factor, float x, float y) {
        // Clamped to 1 to MAX_SCALE. For example, scale 3.5 with a pinch of 1.5 gives 5.25,
        // clamped to 4.
        float next = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        // Only the ratio next/scale is applied, around the focus point, so the point under the
        // fingers stays put. In the example above that ratio is 4/3.5.
        zoom.postScale(next / scale, next / scale, x, y);
        scale = next;
        // Back at 1x, the reset also clears any pan, so the fitted image is centred again.
        if (scale == 1f) {
            zoom.reset();
        }
        apply();
    }

    /** The fitted image (FIT_CENTER) with the zoom on top of it. */
    private void apply() {
        // With no drawable, no layout yet, or no intrinsic size, the view falls back to plain
        // FIT_CENTER. This also avoids dividing by zero below.
        if (getDrawable() == null || getWidth() == 0 || getDrawable().getIntrinsicWidth() <= 0) {
            setScaleType(ScaleType.FIT_CENTER);
            return;
        }
        // The smaller ratio makes the whole image fit. For a 1080x1920 view and a 2000x1000 image,
        // this is min(0.54, 1.92) = 0.54.
        float fit = Math.min((float) getWidth() / getDrawable().getIntrinsicWidth(), (float) getHeight() / getDrawable().getIntrinsicHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(fit, fit);
        // Centres the fitted image. In the example the image becomes 1080x540, offset by (0, 690).
        matrix.postTranslate((getWidth() - fit * getDrawable().getIntrinsicWidth()) / 2, (getHeight() - fit * getDrawable().getIntrinsicHeight()) / 2);
        // postConcat applies the zoom after the fit, in view coordinates, matching the points used
        // in zoomBy and onScroll.
        matrix.postConcat(zoom);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }
}
