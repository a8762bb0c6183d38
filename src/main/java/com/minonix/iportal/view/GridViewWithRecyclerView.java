/*
 * Replaces the parent's height limit with a very large AT_MOST spec when measuring, so the grid
 * reports the height of all its rows instead of scrolling inside a limited height.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView inside a RecyclerView row: it takes the full height of its cells, so the row, not
 * the grid, scrolls.
 */
public class GridViewWithRecyclerView extends GridView {

    public GridViewWithRecyclerView(Context context) {
        super(context);
    }

    public GridViewWithRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The incoming height spec is ignored entirely. Integer.MAX_VALUE >> 2 still fits within a
        // MeasureSpec's size bits.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
