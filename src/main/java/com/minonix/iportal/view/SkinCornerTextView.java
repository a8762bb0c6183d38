/*
 * A TextView whose background is a rounded, stroked GradientDrawable and whose fill, stroke and
 * text colours are kept as resource ids. Each id is resolved through SkinCompatResources, so the
 * current skin decides the actual colour. The constructor reads the styleable attributes, then
 * init replaces any zero id with a default and builds the drawable. After that, the setters and
 * applySkin change that same normalDrawable in place, resolving the stored ids again.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.TextView;

import com.minonix.iportal.R;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

@SuppressLint("AppCompatCustomView")
public class SkinCornerTextView extends TextView implements SkinCompatSupportable {
    private final static float DEFAULT_CORNER = 0.0f;
    private final static float DEFAULT_STROKE_WIDTH = 0.0f;
    /**
     * A colour resource id, not a colour value; it is looked up in the active skin each time it is
     * applied.
     */
    private final int DEFAULT_COLOR = R.color.spec_background_color;
    private int normalColorResId = 0;
    private float corner;

    private float strokeWidth;
    private final int DEFAULT_STROKE_COLOR = R.color.black_bg;
    private int strokeColorResId = 0;

    private int textColorResId;

    private GradientDrawable normalDrawable;

    public SkinCornerTextView(Context context) {
        this(context, null);
    }

    public SkinCornerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Order matters: init reads the fields that initAttrs sets, and with null attrs they stay
        // at zero for init to fill with defaults.
        initAttrs(attrs);
        init();
    }

    private void initAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SkinCornerTextView);
            // Indices follow the order of R.styleable.SkinCornerTextView, and getResourceId
            // returns the given default when the attribute is not set.
            normalColorResId = a.getResourceId(1, DEFAULT_COLOR);
            corner = a.getDimension(0, DEFAULT_CORNER);
            strokeWidth = a.getDimension(2, DEFAULT_STROKE_WIDTH);
            strokeColorResId = a.getResourceId(3, DEFAULT_STROKE_COLOR);
            textColorResId = a.getResourceId(4, R.color.new_edit_text);
            a.recycle();
        }
    }

    private void init() {
        normalDrawable = new GradientDrawable();

        if (normalColorResId == 0) {
            normalColorResId = DEFAULT_COLOR;
        }

        if (strokeColorResId == 0) {
            strokeColorResId = DEFAULT_STROKE_COLOR;
        }

        // With null attrs, textColorResId is still 0 here and falls back to the default text colour.
        if (textColorResId == 0) {
            textColorResId = R.color.new_edit_text;
        }
        setTxtColor(textColorResId);
        normalDrawable.setColor(SkinCompatResources.getColor(getContext(), normalColorResId));
        normalDrawable.setCornerRadius(corner);
        // setStroke takes whole pixels, so the dimension is truncated; for example, 1.8px becomes
        // a 1px stroke.
        normalDrawable.setStroke((int) strokeWidth, SkinCompatResources.getColor(getContext(), strokeColorResId));

        StateListDrawable drawable = new StateListDrawable();
        // An empty state set matches every state, so this one drawable is shown whether the view
        // is pressed, focused or neither.
        drawable.addState(new int[]{}, normalDrawable);
        setBackgroundDrawable(drawable);
    }

    public void setNormalColor(int resId) {
        // Zero is ignored, leaving the previous colour in place.
        if (resId == 0) {
            return;
        }
        normalColorResId = resId;
        normalDrawable.setColor(SkinCompatResources.getColor(getContext(), normalColorResId));
    }

    public void setCorner(float corner) {
        this.corner = corner;
        normalDrawable.setCornerRadius(corner);
    }

    public void setStrokeColor(int resId) {
        if (resId == 0) {
            return;
        }
        strokeColorResId = resId;
        normalDrawable.setStroke((int) strokeWidth, SkinCompatResources.getColor(getContext(), strokeColorResId));
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        // setStroke sets width and colour together, so the stored colour id has to be resolved
        // again here.
        normalDrawable.setStroke((int) strokeWidth, SkinCompatResources.getColor(getContext(), strokeColorResId));
    }

    public void setTxtColor(int textColorResId) {
        this.textColorResId = textColorResId;
        setTextColor(SkinCompatResources.getColor(getContext(), this.textColorResId));
    }

    /**
     * Called on a skin change; it resolves the three stored ids again so the colours follow the
     * new skin, while corner and stroke width stay as they were.
     */
    @Override
    public void applySkin() {
        normalDrawable.setColor(SkinCompatResources.getColor(getContext(), normalColorResId));
        normalDrawable.setStroke((int) strokeWidth, SkinCompatResources.getColor(getContext(), strokeColorResId));
        setTextColor(SkinCompatResources.getColor(getContext(), textColorResId));
    }
}
