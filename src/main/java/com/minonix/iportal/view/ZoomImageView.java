/*
 * All drawing goes through one Matrix: fitImage rebuilds it whenever the drawable or the view size
 * changes, and the pinch, double-tap and drag paths then post scales and translations onto it.
 * Every gesture ends in fixBounds, which maps the drawable's bounds through the matrix, pushes the
 * picture back so it is centred or fills the view, and hands the matrix to the view. The current
 * scale is read back from the matrix and stays between baseScale and four times it. onTouchEvent
 * feeds both detectors first, then pans from the average finger position.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView for viewing a picture: it fits the picture to the view, zooms with a pinch or a
 * double tap (up to 4x) and pans when zoomed. While the picture can still pan sideways it keeps
 * the touch from a parent ViewPager; at its edge the pager may take over.
 */
@SuppressLint("AppCompatCustomView")
public class ZoomImageView extends ImageView {

    /**
     * Both limits are relative to baseScale, so a picture fitted at 0.5 zooms to at most 2.0 in
     * matrix terms.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final Matrix matrix = new Matrix();
    /**
     * Scratch array for Matrix.getValues, reused so currentScale allocates nothing.
     */
    private final float[] values = new float[9];
    /**
     * Reused by imageRect, which returns this same object, so its contents change on the next
     * call.
     */
    private final RectF rect = new RectF();
    /**
     * The scale that fits the whole drawable in the view. It is the lower bound for zooming and
     * the level the double tap compares against.
     */
    private float baseScale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * Average pointer position from the previous event, used to work out each drag step.
     */
    private float lastX, lastY;
    /**
     * Pointer count of the previous event. When it changes, the drag anchor is reset so that
     * adding or lifting a finger does not make the picture jump.
     */
    private int lastPointerCount;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the MATRIX scale type makes the view draw with setImageMatrix.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = currentScale();
                float factor = detector.getScaleFactor();
                // Clamp the wanted scale, then turn it back into a factor. At baseScale 1 and
                // current 3.5, a factor of 1.5 wants 5.25, is clamped to 4 and becomes 4 / 3.5 ≈
                // 1.14.
                float target = Math.max(baseScale, Math.min(baseScale * MAX_SCALE, current * factor));
                factor = target / current;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                fixBounds();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float current = currentScale();
                // Anything more than 1% above the fit scale counts as zoomed, so the tap returns
                // to fit. Otherwise it zooms to twice the fit scale around the tapped point.
                float target = current > baseScale * 1.01f ? baseScale : baseScale * DOUBLE_TAP_SCALE;
                matrix.postScale(target / current, target / current, e.getX(), e.getY());
                fixBounds();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap reaches the click listener only once the detector knows no second
                // tap follows.
                return performClick();
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new drawable discards any zoom and pan.
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    private void fitImage() {
        Drawable d = getDrawable();
        // There is nothing to fit before layout, or for a drawable with no intrinsic size. In that
        // case the matrix keeps its previous state.
        if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        // The smaller ratio makes the whole picture fit. A 2000x1000 picture in a 1000x1000 view
        // gets min(0.5, 1) = 0.5 and is drawn at 1000x500.
        baseScale = Math.min(getWidth() / dw, getHeight() / dh);
        matrix.reset();
        matrix.postScale(baseScale, baseScale);
        // Centre the scaled picture. In the example above this gives (0, 250): 250 px empty above
        // and below.
        matrix.postTranslate((getWidth() - dw * baseScale) / 2, (getHeight() - dh * baseScale) / 2);
        setImageMatrix(matrix);
    }

    private float currentScale() {
        matrix.getValues(values);
        // Scaling here is always uniform, so the x scale stands for both axes.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Gives the drawable's bounds as they land in the view under the current matrix, or an empty
     * rect at the origin when there is no drawable.
     */
    private RectF imageRect() {
        Drawable d = getDrawable();
        rect.set(0, 0, d == null ? 0 : d.getIntrinsicWidth(), d == null ? 0 : d.getIntrinsicHeight());
        matrix.mapRect(rect);
        return rect;
    }

    /** Centres the picture on an axis where it is smaller than the view, else keeps its edges out of the view. */
    private void fixBounds() {
        RectF r = imageRect();
        float dx = 0, dy = 0;
        // Example: a 600 px wide picture in a 1000 px view gets dx = 200 - left, so it ends at
        // 200..800 whatever the drag did.
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2 - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2 - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            // Without a drawable, plain ImageView touch handling applies.
            return super.onTouchEvent(event);
        }
        // Both detectors see every event first. The pan below checks isInProgress so that it does
        // not fight a pinch.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        float x = 0, y = 0;
        int count = event.getPointerCount();
        for (int i = 0; i < count; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }
        x /= count;
        y /= count;
        if (count != lastPointerCount) {
            lastX = x;
            lastY = y;
            lastPointerCount = count;
        }
        RectF r = imageRect();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a picture wider than the view claims the touch. The half-pixel slack keeps
                // a fitted picture with rounding in its width from doing so.
                if (r.width() > getWidth() + 0.5f && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                // Pan only when the picture overflows on some axis. fixBounds then undoes any part
                // of the move that would open a gap, and r is re-read for the edge test.
                if (!scaleDetector.isInProgress() && (r.width() > getWidth() || r.height() > getHeight())) {
                    matrix.postTranslate(dx, dy);
                    fixBounds();
                    r = imageRect();
                }
                // At a left or right edge, a further sideways drag belongs to the pager.
                boolean atEdge = (dx > 0 && r.left >= -0.5f) || (dx < 0 && r.right <= getWidth() + 0.5f);
                // Multi-finger moves leave the parent's intercept setting as it was.
                if (getParent() != null && count == 1) {
                    getParent().requestDisallowInterceptTouchEvent(!atEdge);
                }
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Zero makes the next gesture's first event reset the anchor.
                lastPointerCount = 0;
                break;
            default:
                break;
        }
        // Always consumed, so the later MOVE and UP events keep arriving here.
        return true;
    }
}
