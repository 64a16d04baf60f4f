/*
 * Shows one drawable through an image matrix, fitted and centred at zoom 1, and lets touch
 * gestures change that matrix. `fitImage` builds the base matrix and resets `zoom`. Pinch and the
 * zoom-in double tap go through `zoomBy`, which scales about a focus point. A drag while zoomed
 * adds a translation. Every such change is followed by `keepInside`, which pulls the image back
 * into place, and then by `setImageMatrix`. `imageMatrix` and `zoom` are the shared state and
 * always change together: `zoom` is the scale relative to the fitted matrix.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * An image view for full-screen viewing: the image is fitted into the view, pinch or double tap
 * zooms it (up to four times), a drag pans it while zoomed, and a single tap is a click.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * A limit on `zoom`, so four times the fitted size, not four times the drawable's own pixels.
     */
    private static final float MAX_ZOOM = 4f;
    /**
     * A double tap only zooms in from `zoom` 1, so it always lands on 2.5, below `MAX_ZOOM`, and
     * is never clamped.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * Changed in place by every gesture and handed to `setImageMatrix`; `fitImage` resets it to
     * identity before rebuilding it.
     */
    private final Matrix imageMatrix = new Matrix();
    private final RectF bounds = new RectF();
    /**
     * Kept between 1 and `MAX_ZOOM` by `zoomBy`, so `zoom > 1f` is the test for "zoomed" used by
     * double tap, drag and touch interception.
     */
    private float zoom = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without `MATRIX` the view would apply its own scaling and ignore `imageMatrix`.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The scale factor is the change since the previous scale event, so it is
                // multiplied into `zoom` step by step.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Waits until a double tap is ruled out, so a double tap never also counts as a
                // click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (zoom > 1f) {
                    fitImage();
                } else {
                    zoomBy(DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    // The distances are the previous position minus the current one, so they are
                    // negated to move the image with the finger.
                    imageMatrix.postTranslate(-distanceX, -distanceY);
                    keepInside();
                    setImageMatrix(imageMatrix);
                }
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The super constructor may set a drawable before this class's fields exist.
        if (imageMatrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // `getWidth` and `getHeight` are 0 before layout, so the image is fitted again once the
        // real size is known.
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // While zoomed, a pager holding this view must not take the drag as a page swipe.
        if (getParent() != null) {
            // A pinch starting at zoom 1 also blocks the parent, because the pointer count is
            // checked as well.
            getParent().requestDisallowInterceptTouchEvent(zoom > 1f || event.getPointerCount() > 1);
        }
        // Consumes every event, so the view keeps receiving the rest of each gesture.
        return true;
    }

    /**
     * Scales the image to fit the view, centred, and resets the zoom.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        zoom = 1f;
        imageMatrix.reset();
        // Without a drawable, before layout, or with an intrinsic size of -1 (a colour drawable),
        // the matrix stays identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // Takes the smaller ratio so the whole image fits. A 2000x1000 image in a 1080x1920
            // view gives min(0.54, 1.92) = 0.54, which is 1080x540, then a translate of (0, 690)
            // centres it.
            float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(),
                    (float) getHeight() / drawable.getIntrinsicHeight());
            imageMatrix.postScale(scale, scale);
            imageMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2f,
                    (getHeight() - drawable.getIntrinsicHeight() * scale) / 2f);
        }
        setImageMatrix(imageMatrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Clamps the total zoom. At zoom 3 with factor 2 the target is 4, so only 4/3 is applied.
        float target = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        float applied = target / zoom;
        zoom = target;
        // Scaling about the focus point keeps the spot under the fingers or the tap in place.
        imageMatrix.postScale(applied, applied, focusX, focusY);
        keepInside();
        setImageMatrix(imageMatrix);
    }

    /**
     * Moves the image back so it never leaves a gap at an edge it covers, and stays centred along
     * a side it does not fill.
     */
    private void keepInside() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        // Mapping the drawable's own rectangle through the matrix gives where it sits on screen.
        bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(bounds);
        float dx = 0, dy = 0;
        // A narrower image is centred: width 540 in a 1080 view with left 100 gives dx = 270 - 100
        // = 170.
        if (bounds.width() <= getWidth()) {
            dx = (getWidth() - bounds.width()) / 2f - bounds.left;
        } else if (bounds.left > 0) {
            dx = -bounds.left;
        } else if (bounds.right < getWidth()) {
            dx = getWidth() - bounds.right;
        }
        if (bounds.height() <= getHeight()) {
            dy = (getHeight() - bounds.height()) / 2f - bounds.top;
        } else if (bounds.top > 0) {
            dy = -bounds.top;
        } else if (bounds.bottom < getHeight()) {
            dy = getHeight() - bounds.bottom;
        }
        // Only the matrix is changed here; callers must call `setImageMatrix` afterwards.
        imageMatrix.postTranslate(dx, dy);
    }
}
