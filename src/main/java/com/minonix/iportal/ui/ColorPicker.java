/*
 * Draws a gradient bar with a round thumb and turns touches along the bar into a colour. The bar
 * rectangle and its shader are rebuilt by updateShader whenever size, orientation or colours
 * change, so onDraw and onTouchEvent only read bar. A touch sets fraction, the thumb's position
 * from 0 to 1 along the bar. onDraw places the thumb by that fraction, and currentColor
 * interpolates the colour from it. That colour is passed to the listener on every down and move.
 */
package com.minonix.iportal.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour slider: a rounded bar filled with a gradient through the given colours (a rainbow
 * by default) and a round thumb. Touching or sliding along the bar picks the colour under the
 * thumb and reports it.
 */
public class ColorPicker extends View {

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    /**
     * onColorChanged fires on each down and move of a drag, between onStartTrackingTouch (on down)
     * and onStopTrackingTouch (on up or cancel).
     */
    public interface OnColorPickerChangeListener {
        void onColorChanged(ColorPicker picker, int color);

        void onStartTrackingTouch(ColorPicker picker);

        void onStopTrackingTouch(ColorPicker picker);
    }

    /**
     * The list starts and ends with red so the hue wheel closes, and fraction 0 and fraction 1
     * give the same colour.
     */
    private static final int[] DEFAULT_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private Orientation orientation = Orientation.HORIZONTAL;
    private int[] colors = DEFAULT_COLORS;
    /**
     * The thumb position along the bar, from 0 at the left or top end to 1 at the far end.
     * onTouchEvent clamps it to that range; it starts at 0, which is the first colour.
     */
    private float fraction;
    private OnColorPickerChangeListener listener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    /**
     * 10dp in pixels, fixed at construction; the bar thickness, end inset, ring width and measured
     * thickness all derive from it.
     */
    private final float thumbRadius;

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        // The ring is a quarter of the radius wide, for example 2.5dp for a 10dp radius.
        thumbPaint.setStrokeWidth(thumbRadius / 4);
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        // The shader is rebuilt at once; before layout the bar is computed from a zero size, and
        // onSizeChanged corrects it later.
        updateShader();
        invalidate();
    }

    public void setColors(int... colors) {
        // LinearGradient needs at least two colours, so a single colour is doubled into a flat
        // bar. An empty array is kept as given, and currentColor answers transparent for it.
        this.colors = colors.length == 1 ? new int[]{colors[0], colors[0]} : colors;
        updateShader();
        invalidate();
    }

    public void setOnColorPickerChangeListener(OnColorPickerChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Thickness across the bar is 2.5 radii: the thumb diameter plus room for the ring. For
        // example, r = 30px gives 75px. Along the bar only the suggested minimum is asked for, so
        // the length comes from the layout.
        int thick = (int) (thumbRadius * 2 + thumbRadius / 2);
        int w = orientation == Orientation.HORIZONTAL ? getSuggestedMinimumWidth() : thick;
        int h = orientation == Orientation.HORIZONTAL ? thick : getSuggestedMinimumHeight();
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bar depends on the view's width and height, which are only known from here on.
        updateShader();
    }

    private void updateShader() {
        // Each end of the bar is inset by r + r/4, so a thumb centred on an end still fits in the
        // view with its ring. For example, r = 30px puts the ends 37.5px in.
        float pad = thumbRadius + thumbRadius / 4;
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        if (orientation == Orientation.HORIZONTAL) {
            float cy = (top + bottom) / 2;
            // The bar is one radius thick (centre ± r/2) and centred across the view.
            bar.set(left + pad, cy - thumbRadius / 2, right - pad, cy + thumbRadius / 2);
            // The gradient spans exactly the bar with evenly spaced stops (positions null). This
            // matches the even segments currentColor assumes, so the thumb colour equals the bar
            // colour under it.
            barPaint.setShader(new LinearGradient(bar.left, 0, bar.right, 0, colors, null, Shader.TileMode.CLAMP));
        } else {
            float cx = (left + right) / 2;
            bar.set(cx - thumbRadius / 2, top + pad, cx + thumbRadius / 2, bottom - pad);
            barPaint.setShader(new LinearGradient(0, bar.top, 0, bar.bottom, colors, null, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the bar thickness gives fully round ends.
        float r = thumbRadius / 2;
        canvas.drawRoundRect(bar, r, r, barPaint);
        // For example, with bar.left 37.5, width 200 and fraction 0.5, the thumb centre is at
        // 137.5.
        float cx = orientation == Orientation.HORIZONTAL ? bar.left + fraction * bar.width() : bar.centerX();
        float cy = orientation == Orientation.HORIZONTAL ? bar.centerY() : bar.top + fraction * bar.height();
        // One paint draws both the fill and the ring, so its style and colour are set again before
        // each circle.
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(currentColor());
        canvas.drawCircle(cx, cy, thumbRadius, thumbPaint);
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, thumbRadius, thumbPaint);
    }

    /** The colour at the thumb, interpolated between the two neighbouring gradient colours. */
    private int currentColor() {
        if (colors.length == 0) {
            return Color.TRANSPARENT;
        }
        // With n colours there are n-1 segments. For the seven defaults, fraction 0.25 gives 1.5:
        // segment 1, halfway from yellow to green. Fraction 0.5 gives 3.0, which is cyan exactly.
        float scaled = fraction * (colors.length - 1);
        // The cap keeps i + 1 inside the array: fraction 1 gives scaled = n-1, which is handled as
        // the last segment with t = 1.
        int i = Math.min((int) scaled, colors.length - 2);
        // This only happens with a single colour, where n-2 is -1.
        if (i < 0) {
            return colors[0];
        }
        float t = scaled - i;
        int c1 = colors[i], c2 = colors[i + 1];
        // Every channel, alpha included, is blended linearly and rounded to the nearest integer.
        return Color.argb(
                Math.round(Color.alpha(c1) + (Color.alpha(c2) - Color.alpha(c1)) * t),
                Math.round(Color.red(c1) + (Color.red(c2) - Color.red(c1)) * t),
                Math.round(Color.green(c1) + (Color.green(c2) - Color.green(c1)) * t),
                Math.round(Color.blue(c1) + (Color.blue(c2) - Color.blue(c1)) * t));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float length = orientation == Orientation.HORIZONTAL ? bar.width() : bar.height();
        // Before layout the bar has no length, so the touch is declined rather than divided by
        // zero.
        if (length <= 0) {
            return false;
        }
        // The offset from the bar's start can be negative or beyond the length when the finger is
        // outside the bar; the clamp below handles both.
        float pos = orientation == Orientation.HORIZONTAL ? event.getX() - bar.left : event.getY() - bar.top;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from taking over the drag; this is released again on up
                // or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // fall through: the touch point is picked at once
            case MotionEvent.ACTION_MOVE:
                // For example, pos 250 on a bar of length 200 gives 1.25, which is clamped to 1.
                fraction = Math.max(0f, Math.min(1f, pos / length));
                invalidate();
                if (listener != null) {
                    listener.onColorChanged(this, currentColor());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        // Returning true for every action, including down, keeps the rest of the gesture coming to
        // this view.
        return true;
    }
}
