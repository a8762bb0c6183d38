/*
 * setViewPager attaches the indicator to the pager as its page-change listener. The pager's scroll
 * callbacks update position and offset, which onDraw turns into the stretched selected dot.
 * onMeasure sizes the view from pageCount, so the count given to setViewPager, not the adapter,
 * decides how many dots exist. applySkin re-reads the primary colour after a skin change.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.minonix.iportal.R;

import skin.support.content.res.SkinCompatResources;
import skin.support.widget.SkinCompatSupportable;

/**
 * A row of page dots under a ViewPager. The dot of the current page, in the skin's primary
 * colour, stretches towards the next dot like a spring while the pager is dragged and settles
 * on it when the page changes.
 */
public class SpringIndicator extends View implements ViewPager.OnPageChangeListener, SkinCompatSupportable {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float radius;
    private final float gap;
    private ViewPager viewPager;
    private int pageCount;
    private int position;
    private float offset;

    public SpringIndicator(Context context) {
        this(context, null);
    }

    public SpringIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        // Each dot sits in a cell 4 radii wide, which leaves 2 radii between neighbouring dots.
        gap = radius * 4;
        dotPaint.setColor(0xFFCCCCCC);
        selectedPaint.setColor(SkinCompatResources.getColor(context, R.color.primaryColor));
    }

    public void setViewPager(ViewPager viewPager, int pageCount) {
        if (this.viewPager != null) {
            // Detaching from the previous pager means only one pager drives the dots.
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        this.pageCount = pageCount;
        // Clamped to the last dot: a current item of 5 with 3 pages gives 2, and 0 pages gives 0.
        this.position = Math.min(viewPager.getCurrentItem(), Math.max(0, pageCount - 1));
        this.offset = 0;
        viewPager.addOnPageChangeListener(this);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) (pageCount * gap + getPaddingLeft() + getPaddingRight());
        int h = (int) (radius * 4 + getPaddingTop() + getPaddingBottom());
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 0) {
            return;
        }
        // The left edge that centres the row of cells, plus half a cell to reach the first dot's
        // centre.
        float startX = (getWidth() - pageCount * gap) / 2 + gap / 2;
        float cy = getHeight() / 2f;
        for (int i = 0; i < pageCount; i++) {
            canvas.drawCircle(startX + i * gap, cy, radius, dotPaint);
        }
        // The head leads in the first half of the drag and the tail catches up in the second.
        float head = startX + position * gap + gap * Math.min(1f, offset * 2);
        // Example: at offset 0.25 the head is half a gap ahead and the tail is still on the dot;
        // at 0.75 the head is on the next dot and the tail is half a gap behind it.
        float tail = startX + position * gap + gap * Math.max(0f, offset * 2 - 1);
        // On the last page there is no next dot, so the shape stays a single dot there.
        if (position >= pageCount - 1) {
            head = tail = startX + position * gap;
        }
        rect.set(tail - radius, cy - radius, head + radius, cy + radius);
        canvas.drawRoundRect(rect, radius, radius, selectedPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.offset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // While a drag offset is pending, the position is left to onPageScrolled, so the dot does
        // not jump ahead mid-scroll.
        if (offset == 0) {
            this.position = position;
            invalidate();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void applySkin() {
        selectedPaint.setColor(SkinCompatResources.getColor(getContext(), R.color.primaryColor));
        invalidate();
    }
}
