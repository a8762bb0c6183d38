/*
 * Draws a segmented control: setTabData makes one centred TextView per title inside
 * mTabsContainer, and onDraw outlines the whole view as a rounded rectangle and fills the selected
 * segment's bounds. mCurrentTab is changed by clicks or by setCurrentTab, and both go through
 * updateTabStyles to recolour the texts and invalidate. The stroke and fill paints share one
 * colour from the indicator resource id; resolveColors sets it at construction and again in
 * applySkin, so the control follows skin changes.
 */
package com.minonix.iportal.util.comTabView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

/**
 * A segmented control: equal-width tabs in a rounded outline, the selected one filled with
 * the indicator colour. Colours are kept as resource ids and resolved through the current skin.
 */
public class SkinSegmentTabLayout extends FrameLayout implements SkinCompatSupportable {

    private final LinearLayout mTabsContainer;
    private OnTabSelectListener mListener;
    private int mCurrentTab;

    /**
     * mStrokePaint draws the outer outline and mFillPaint the selected segment; mRect and mPath
     * are reused on every onDraw call.
     */
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private final Path mPath = new Path();
    private int mIndicatorColorResId;
    private int mTextSelectColorResId;
    private int mTextUnselectColorResId;
    private float mCornerRadius;
    private float mStrokeWidth;
    private float mTextsize;

    public SkinSegmentTabLayout(Context context) {
        this(context, null);
    }

    public SkinSegmentTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SkinSegmentTabLayout);
        mIndicatorColorResId = a.getResourceId(R.styleable.SkinSegmentTabLayout_tl_indicator_color, R.color.primaryColor);
        // The defaults give white text on the filled segment and indicator-coloured text on the
        // empty ones.
        mTextSelectColorResId = a.getResourceId(R.styleable.SkinSegmentTabLayout_tl_textSelectColor, R.color.white);
        mTextUnselectColorResId = a.getResourceId(R.styleable.SkinSegmentTabLayout_tl_textUnselectColor, R.color.primaryColor);
        mCornerRadius = a.getDimension(R.styleable.SkinSegmentTabLayout_tl_indicator_corner_radius, dp(4));
        mTextsize = a.getDimension(R.styleable.SkinSegmentTabLayout_tl_textsize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        a.recycle();
        // The outline width is fixed at 1dp and has no attribute.
        mStrokeWidth = dp(1);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(mStrokeWidth);
        resolveColors();
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private void resolveColors() {
        int color = SkinCompatResources.getColor(getContext(), mIndicatorColorResId);
        mStrokePaint.setColor(color);
        mFillPaint.setColor(color);
    }

    /**
     * Unlike SkinCommonTabLayout, this takes only titles; the array is not kept, just turned into
     * views.
     */
    public void setTabData(String[] titles) {
        if (titles == null || titles.length == 0) {
            throw new IllegalStateException("Titles can not be EMPTY");
        }
        mTabsContainer.removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setText(titles[i]);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextsize);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentTab != position) {
                        mCurrentTab = position;
                        updateTabStyles();
                        if (mListener != null) {
                            mListener.onTabSelect(position);
                        }
                    } else if (mListener != null) {
                        mListener.onTabReselect(position);
                    }
                }
            });
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        }
        // Keeps the selection across a rebuild while it is still in range, else falls back to the
        // first tab.
        if (mCurrentTab >= titles.length) {
            mCurrentTab = 0;
        }
        updateTabStyles();
    }

    /**
     * The index must lie within the tabs set by setTabData, since onDraw looks up that child; no
     * listener is called.
     */
    public void setCurrentTab(int currentTab) {
        mCurrentTab = currentTab;
        updateTabStyles();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    private void updateTabStyles() {
        int selectColor = SkinCompatResources.getColor(getContext(), mTextSelectColorResId);
        int unselectColor = SkinCompatResources.getColor(getContext(), mTextUnselectColorResId);
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            ((TextView) mTabsContainer.getChildAt(i)).setTextColor(i == mCurrentTab ? selectColor : unselectColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mTabsContainer.getChildCount();
        if (count == 0) {
            return;
        }
        // Insetting by half the stroke width keeps the whole 1dp outline inside the view instead
        // of half of it being clipped at the edges.
        float half = mStrokeWidth / 2;
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mStrokePaint);

        View tab = mTabsContainer.getChildAt(mCurrentTab);
        float r = mCornerRadius;
        // Only the outer corners of the first and last segments are rounded.
        float left = mCurrentTab == 0 ? r : 0;
        float right = mCurrentTab == count - 1 ? r : 0;
        // The fill covers the selected tab's bounds, pulled in by half the stroke width so it
        // meets the outline.
        mRect.set(tab.getLeft() + half, half, tab.getRight() - half, getHeight() - half);
        mPath.reset();
        // Radii go in pairs for top-left, top-right, bottom-right and bottom-left. With three tabs
        // and tab 0 selected, left = r and right = 0, so only the left corners curve; a single tab
        // gets all four.
        mPath.addRoundRect(mRect, new float[]{left, left, right, right, right, right, left, left}, Path.Direction.CW);
        canvas.drawPath(mPath, mFillPaint);
    }

    @Override
    public void applySkin() {
        resolveColors();
        // resolveColors updates the paints and updateTabStyles the texts; the invalidate in
        // updateTabStyles repaints both.
        updateTabStyles();
    }
}
