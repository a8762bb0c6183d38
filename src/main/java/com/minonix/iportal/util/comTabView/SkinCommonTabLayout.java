/*
 * Builds a row of equal-width tabs from CustomTabEntity data and draws an indicator bar under the
 * selected one. setTabData creates one vertical LinearLayout per entity (icon first, title second)
 * in mTabsContainer. Clicks change mCurrentTab and call updateTabStyles, which swaps icons and
 * text colours and invalidates, so onDraw repaints the bar. Colours are stored as resource ids and
 * looked up through SkinCompatResources each time, so applySkin can recolour everything when the
 * skin changes. The listener hears of a click only after the styles are updated.
 */
package com.minonix.iportal.util.comTabView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

import java.util.ArrayList;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

/**
 * A row of equal-width tabs (title, and an icon when the entity has one) with an indicator
 * line under the selected tab; not bound to a ViewPager. Colours are kept as resource ids and
 * resolved through the current skin.
 */
public class SkinCommonTabLayout extends FrameLayout implements SkinCompatSupportable {

    private final LinearLayout mTabsContainer;
    private final ArrayList<CustomTabEntity> mTabEntitys = new ArrayList<CustomTabEntity>();
    private OnTabSelectListener mListener;
    private int mCurrentTab;

    private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Resource ids, not colours, so applySkin can resolve them again for a new skin.
     */
    private int mIndicatorColorResId;
    private float mIndicatorHeight;
    /**
     * Negative (the default is -1) means the indicator spans the whole tab width.
     */
    private float mIndicatorWidth;
    private int mTextSelectColorResId;
    private int mTextUnselectColorResId;
    private float mTextsize;

    public SkinCommonTabLayout(Context context) {
        this(context, null);
    }

    public SkinCommonTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout otherwise skips onDraw, and the indicator bar would never be painted.
        setWillNotDraw(false);
        mTabsContainer = new LinearLayout(context);
        addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SkinCommonTabLayout);
        mIndicatorColorResId = a.getResourceId(R.styleable.SkinCommonTabLayout_tl_indicator_color, R.color.primaryColor);
        mIndicatorHeight = a.getDimension(R.styleable.SkinCommonTabLayout_tl_indicator_height, dp(2));
        mIndicatorWidth = a.getDimension(R.styleable.SkinCommonTabLayout_tl_indicator_width, -1);
        mTextSelectColorResId = a.getResourceId(R.styleable.SkinCommonTabLayout_tl_textSelectColor, R.color.primaryColor);
        mTextUnselectColorResId = a.getResourceId(R.styleable.SkinCommonTabLayout_tl_textUnselectColor, R.color.black_light);
        mTextsize = a.getDimension(R.styleable.SkinCommonTabLayout_tl_textsize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        a.recycle();
        mIndicatorPaint.setColor(SkinCompatResources.getColor(context, mIndicatorColorResId));
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setTabData(ArrayList<CustomTabEntity> tabEntitys) {
        if (tabEntitys == null || tabEntitys.size() == 0) {
            throw new IllegalStateException("TabEntitys can not be NULL or EMPTY");
        }
        // The entities are copied into this list, so later changes to the caller's list do not
        // reach the tabs; the old tab views are dropped and rebuilt.
        mTabEntitys.clear();
        mTabEntitys.addAll(tabEntitys);
        mTabsContainer.removeAllViews();
        for (int i = 0; i < mTabEntitys.size(); i++) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(LinearLayout.VERTICAL);
            tab.setGravity(Gravity.CENTER);
            ImageView icon = new ImageView(getContext());
            // Visibility is decided once, from the unselected icon; a tab with only a selected
            // icon keeps its icon hidden.
            icon.setVisibility(mTabEntitys.get(i).getTabUnselectedIcon() == null ? View.GONE : View.VISIBLE);
            tab.addView(icon, new LinearLayout.LayoutParams((int) dp(24), (int) dp(24)));
            TextView title = new TextView(getContext());
            title.setSingleLine();
            title.setText(mTabEntitys.get(i).getTabTitle());
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextsize);
            tab.addView(title);
            // Captured so each click handler knows its own index.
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
            // Width 0 with weight 1 splits the row evenly among the tabs.
            mTabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
        }
        // The selection survives a rebuild if it is still in range; going from 5 tabs to 3 with
        // tab 4 selected falls back to tab 0.
        if (mCurrentTab >= mTabEntitys.size()) {
            mCurrentTab = 0;
        }
        updateTabStyles();
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mListener = listener;
    }

    private void updateTabStyles() {
        int selectColor = SkinCompatResources.getColor(getContext(), mTextSelectColorResId);
        int unselectColor = SkinCompatResources.getColor(getContext(), mTextUnselectColorResId);
        for (int i = 0; i < mTabsContainer.getChildCount(); i++) {
            // Relies on the layout built in setTabData: child 0 is the icon and child 1 the title.
            LinearLayout tab = (LinearLayout) mTabsContainer.getChildAt(i);
            boolean selected = i == mCurrentTab;
            CustomTabEntity entity = mTabEntitys.get(i);
            Integer iconRes = selected ? entity.getTabSelectedIcon() : entity.getTabUnselectedIcon();
            // A null id leaves the icon as it was, so text-only tabs keep an empty, hidden
            // ImageView.
            if (iconRes != null) {
                ((ImageView) tab.getChildAt(0)).setImageResource(iconRes);
            }
            ((TextView) tab.getChildAt(1)).setTextColor(selected ? selectColor : unselectColor);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before setTabData or when the indicator height is zero.
        if (mTabsContainer.getChildCount() <= mCurrentTab || mIndicatorHeight <= 0) {
            return;
        }
        View tab = mTabsContainer.getChildAt(mCurrentTab);
        float left = tab.getLeft();
        float right = tab.getRight();
        // A fixed indicator width is centred on the tab: a tab from 100 to 300 px with a 40 px
        // width gives a bar from 180 to 220.
        if (mIndicatorWidth > 0) {
            float center = (left + right) / 2;
            left = center - mIndicatorWidth / 2;
            right = center + mIndicatorWidth / 2;
        }
        // The bar sits along the bottom edge of the whole layout and is mIndicatorHeight tall.
        canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
    }

    @Override
    public void applySkin() {
        // Re-resolves every colour id against the new skin, then repaints.
        mIndicatorPaint.setColor(SkinCompatResources.getColor(getContext(), mIndicatorColorResId));
        updateTabStyles();
    }
}
