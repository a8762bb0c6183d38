/*
 * Keeps a scrollable tab strip in step with a ViewPager. setViewPager registers this view as the
 * pager's page change listener, and notifyDataSetChanged builds one TextView per adapter page. A
 * tab click moves the pager, and the pager's callbacks then move mCurrentTab. onPageScrolled feeds
 * mCurrentTab and mCurrentPositionOffset to scrollToCurrentTab and onDraw, so the indicator slides
 * between tabs during a swipe, while onPageSelected recolours and resizes the titles through
 * updateTabStyles. applySkin re-resolves the colour resource ids for a new skin.
 */
package com.minonix.iportal.util.comTabView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

/**
 * A scrollable strip of tab titles bound to a ViewPager (titles from the adapter's
 * getPageTitle), with an indicator line that follows the pager. Colours are kept as resource
 * ids and resolved through the current skin.
 */
public class SkinSlidingTabLayout extends HorizontalScrollView implements ViewPager.OnPageChangeListener, SkinCompatSupportable {

    private final LinearLayout mTabsContainer;
    private ViewPager mViewPager;
    private OnTabSelectListener mListener;
    private int mCurrentTab;
    /**
     * Fraction, from 0 to 1, of the swipe from mCurrentTab towards the next page, as given by
     * onPageScrolled.
     */
    private float mCurrentPositionOffset;
    /**
     * Last position passed to scrollTo, so repeated callbacks with the same target skip scrolling.
     */
    private int mLastScrollX;

    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mIndicatorColorResId;
    private float mIndicatorHeight;
    private float mIndicatorWidth;
    private int mTextSelectColorResId;
    private int mTextUnselectColorResId;
    private float mTextsize;
    /**
     * When true, each tab gets an equal share of the width; otherwise tabs wrap their text plus
     * mTabPadding on each side.
     */
    private boolean mTabSpaceEqual;
    private float mTabPadding;
    private boolean mDifferentTextSize;
    private float mTextSelectedSize;
    private float mTextUnSelectedSize;

    public SkinSlidingTabLayout(Context context) {
        this(context, null);
    }

    public SkinSlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the tab container stretch to at least the strip's width, so equal-share tabs fill
        // it instead of collapsing.
        setFillViewport(true);
        setWillNotDraw(false);
        setClipChildren(false);
        setHorizontalScrollBarEnabled(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SkinSlidingTabLayout);
        mIndicatorColorResId = a.getResourceId(R.styleable.SkinSlidingTabLayout_tl_indicator_color, R.color.primaryColor);
        mIndicatorHeight = a.getDimension(R.styleable.SkinSlidingTabLayout_tl_indicator_height, dp(2));
        mIndicatorWidth = a.getDimension(R.styleable.SkinSlidingTabLayout_tl_indicator_width, -1);
        mTextSelectColorResId = a.getResourceId(R.styleable.SkinSlidingTabLayout_tl_textSelectColor, R.color.primaryColor);
        mTextUnselectColorResId = a.getResourceId(R.styleable.SkinSlidingTabLayout_tl_textUnselectColor, R.color.black_light);
        mTextsize = a.getDimension(R.styleable.SkinSlidingTabLayout_tl_textsize, sp(14));
        mTabSpaceEqual = a.getBoolean(R.styleable.SkinSlidingTabLayout_tl_tab_space_equal, false);
        mTabPadding = a.getDimension(R.styleable.SkinSlidingTabLayout_tl_tab_padding, dp(15));
        a.recycle();
        mIndicatorPaint.setColor(SkinCompatResources.getColor(context, mIndicatorColorResId));
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private float sp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, getResources().getDisplayMetrics());
    }

    public void setViewPager(ViewPager vp) {
        if (vp == null || vp.getAdapter() == null) {
            throw new IllegalStateException("ViewPager or its adapter can not be null");
        }
        // Unhooks from an earlier pager so only one pager drives this strip.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = vp;
        mViewPager.addOnPageChangeListener(this);
        // Takes the pager's page as selected before the tabs are built.
        mCurrentTab = vp.getCurrentItem();
        notifyDataSetChanged();
    }

    /** Rebuilds the tabs from the pager adapter's titles. */
    public void notifyDataSetChanged() {
        // Old tabs are removed first, so with no pager or adapter the strip is left empty.
        mTabsContainer.removeAllViews();
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            CharSequence title = adapter.getPageTitle(i);
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            // A null page title shows as an empty tab rather than failing.
            tab.setText(title == null ? "" : title);
            tab.setPadding((int) mTabPadding, 0, (int) mTabPadding, 0);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Compares against the pager's item, not mCurrentTab, which mid-swipe may
                    // point at a neighbouring page. setCurrentItem leads to onPageSelected, which
                    // updates mCurrentTab and the styles; the listener is called afterwards.
                    if (mViewPager.getCurrentItem() != position) {
                        mViewPager.setCurrentItem(position);
                        if (mListener != null) {
                            mListener.onTabSelect(position);
                        }
                    } else if (mListener != null) {
                        mListener.onTabReselect(position);
                    }
                }
            });
            LinearLayout.LayoutParams lp = mTabSpaceEqual
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            mTabsContainer.addView(tab, lp);
        }
        // A shrunken adapter moves the selection to its last page, so index 6 with 4 pages becomes
        // 3; with no pages it becomes 0.
        if (mCurrentTab >= count) {
            mCurrentTab = Math.max(0, count - 1);
        }
        updateTabStyles();
    }

    /**
     * Sets the selection directly and also moves the pager, whose callbacks then set it again.
     */
    public void setCurrentTab(int currentTab) {
        mCurrentTab = currentTab;
        if (mViewPager != null) {
            mViewPager.setCurrentItem(currentTab);
        }
        updateTabStyles();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    /** Text size of the tabs, in sp. */
    public void setTextsize(float textsize) {
        // Stored in pixels, because updateTabStyles applies sizes with COMPLEX_UNIT_PX.
        mTextsize = sp(textsize);
        updateTabStyles();
    }

    public void setDifferentTextSize(boolean differentTextSize) {
        mDifferentTextSize = differentTextSize;
        updateTabStyles();
    }

    /** Text sizes, in sp, of the selected tab and of the others, used with setDifferentTextSize(true). */
    public void setTextSelectedAndUnSelectSize(int selectedSize, int unSelectedSize) {
        mTextSelectedSize = sp(selectedSize);
        mTextUnSelectedSize = sp(unSelectedSize);
        updateTabStyles();
    }

    private void updateTabStyles() {
        int selectColor = SkinCompatResources.getColor(getContext(), mTextSelectColorResId);
        int unselectColor = SkinCompatResources.getColor(getContext(), mTextUnselectColorResId);
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            TextView tab = (TextView) mTabsContainer.getChildAt(i);
            boolean selected = i == mCurrentTab;
            tab.setTextColor(selected ? selectColor : unselectColor);
            float size = mTextsize;
            // Separate selected and unselected sizes take effect only once
            // setTextSelectedAndUnSelectSize has given a positive selected size; until then every
            // tab uses mTextsize.
            if (mDifferentTextSize && mTextSelectedSize > 0) {
                size = selected ? mTextSelectedSize : mTextUnSelectedSize;
            }
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        invalidate();
    }

    private void scrollToCurrentTab() {
        if (mTabsContainer.getChildCount() <= mCurrentTab) {
            return;
        }
        View tab = mTabsContainer.getChildAt(mCurrentTab);
        // During a swipe, mCurrentPositionOffset shifts the target by that share of the tab's
        // width.
        int offset = (int) (mCurrentPositionOffset * tab.getWidth());
        // Keeps the current tab near the middle of the strip.
        int newScrollX = tab.getLeft() + offset - getWidth() / 2 + tab.getWidth() / 2;
        if (newScrollX != mLastScrollX) {
            mLastScrollX = newScrollX;
            scrollTo(newScrollX, 0);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the leftmost visible page, so during a swipe from page 3 back to 2,
        // mCurrentTab is already 2; text styles do not change until onPageSelected.
        mCurrentTab = position;
        mCurrentPositionOffset = positionOffset;
        scrollToCurrentTab();
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentTab = position;
        updateTabStyles();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mTabsContainer.getChildCount();
        if (count == 0 || mCurrentTab >= count || mIndicatorHeight <= 0) {
            return;
        }
        View current = mTabsContainer.getChildAt(mCurrentTab);
        float left = current.getLeft();
        float right = current.getRight();
        // Mid-swipe, the bar's edges move linearly toward the next tab's: current 0–100, next
        // 100–180 and offset 0.5 give 50–140.
        if (mCurrentPositionOffset > 0 && mCurrentTab < count - 1) {
            View next = mTabsContainer.getChildAt(mCurrentTab + 1);
            left += mCurrentPositionOffset * (next.getLeft() - left);
            right += mCurrentPositionOffset * (next.getRight() - right);
        }
        if (mIndicatorWidth > 0) {
            float center = (left + right) / 2;
            left = center - mIndicatorWidth / 2;
            right = center + mIndicatorWidth / 2;
        } else {
            // Without a fixed width, the bar is pulled in by the tab padding so it spans just the
            // text area.
            left += mTabPadding;
            right -= mTabPadding;
        }
        int height = getHeight();
        // Tab coordinates are relative to the container, which sits inside this view's left
        // padding, hence the added getPaddingLeft.
        canvas.drawRect(getPaddingLeft() + left, height - mIndicatorHeight, getPaddingLeft() + right, height, mIndicatorPaint);
    }

    @Override
    public void applySkin() {
        // Only the indicator paint holds a resolved colour; the texts are recoloured by
        // updateTabStyles.
        mIndicatorPaint.setColor(SkinCompatResources.getColor(getContext(), mIndicatorColorResId));
        updateTabStyles();
    }
}
