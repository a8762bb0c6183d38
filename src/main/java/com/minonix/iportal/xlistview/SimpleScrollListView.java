/*
 * Changes only how the list is measured; everything else is a plain ListView.
 */
package com.minonix.iportal.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that shows all its rows at full height and does not scroll itself, for use inside
 * a ScrollView.
 */
public class SimpleScrollListView extends ListView {

    public SimpleScrollListView(Context context) {
        super(context);
    }

    public SimpleScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec this large lets the list measure every row and take their full height.
        // The shift keeps the size clear of the two mode bits in a MeasureSpec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
