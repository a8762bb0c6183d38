/*
 * Measures the drag-sort list against a very large AT_MOST height instead of the parent's limit,
 * so it reports the combined height of its rows.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;

import com.mobeta.android.dslv.DragSortListView;

/**
 * A DragSortListView placed inside a ScrollView: it shows all its rows at full height, so the
 * ScrollView scrolls and the list only reorders.
 */
public class DragSortListViewWithScrollView extends DragSortListView {

    public DragSortListViewWithScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is dropped. Integer.MAX_VALUE >> 2 is about the largest size
        // that fits in a MeasureSpec's size bits without disturbing its two mode bits, and AT_MOST
        // lets the list settle on the height its rows need.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
