/*
 * Colours are held as resource ids and resolved only in applySkin and setNormalColor, so calling
 * applySkin again after a skin change re-colours the button. The constructor reads the corner
 * radius, the stroke width and three colour ids from XML and builds one GradientDrawable as the
 * background. It then calls applySkin to paint that background for the current skin.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.minonix.iportal.R;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

/**
 * The Button counterpart of SkinCornerTextView: a rounded, optionally stroked background whose
 * colours are kept as resource ids and resolved through the current skin.
 */
@SuppressLint("AppCompatCustomView")
public class SkinCornerButton extends Button implements SkinCompatSupportable {
    private final int DEFAULT_COLOR = R.color.primaryColor;
    private final int DEFAULT_STROKE_COLOR = R.color.black_bg;
    private int normalColorResId = DEFAULT_COLOR;
    private int strokeColorResId = DEFAULT_STROKE_COLOR;
    private int textColorResId = R.color.white;
    private float corner;
    private float strokeWidth;

    private GradientDrawable normalDrawable;

    public SkinCornerButton(Context context) {
        this(context, null);
    }

    public SkinCornerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without XML attributes, the corner and the stroke width stay 0 and the default colour
        // ids are kept.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SkinCornerButton);
            corner = a.getDimension(R.styleable.SkinCornerButton_skinCorner, 0f);
            normalColorResId = a.getResourceId(R.styleable.SkinCornerButton_skinNormalColor, DEFAULT_COLOR);
            strokeWidth = a.getDimension(R.styleable.SkinCornerButton_skinStroke, 0f);
            strokeColorResId = a.getResourceId(R.styleable.SkinCornerButton_skinStrokeColor, DEFAULT_STROKE_COLOR);
            textColorResId = a.getResourceId(R.styleable.SkinCornerButton_skinTextColor, R.color.white);
            a.recycle();
        }
        normalDrawable = new GradientDrawable();
        normalDrawable.setCornerRadius(corner);
        setBackgroundDrawable(normalDrawable);
        // This call must follow the creation of normalDrawable, which applySkin writes into.
        applySkin();
    }

    public void setNormalColor(int resId) {
        // 0 is never a valid resource id, so it is ignored and the current colour is kept.
        if (resId == 0) {
            return;
        }
        normalColorResId = resId;
        normalDrawable.setColor(SkinCompatResources.getColor(getContext(), normalColorResId));
    }

    @Override
    public void applySkin() {
        normalDrawable.setColor(SkinCompatResources.getColor(getContext(), normalColorResId));
        // The stroke width is truncated to whole pixels; with width 0 no visible stroke is drawn.
        normalDrawable.setStroke((int) strokeWidth, SkinCompatResources.getColor(getContext(), strokeColorResId));
        setTextColor(SkinCompatResources.getColor(getContext(), textColorResId));
    }
}
