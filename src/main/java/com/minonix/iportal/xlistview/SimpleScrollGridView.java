/*
 * Changes only how the grid is measured; everything else is a plain GridView.
 */
package com.minonix.iportal.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that shows all its cells at full height and does not scroll itself, for use inside
 * a ScrollView.
 */
public class SimpleScrollGridView extends GridView {

    public SimpleScrollGridView(Context context) {
        super(context);
    }

    public SimpleScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SimpleScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST spec this large lets the grid measure all its rows and take their full
        // height. The shift keeps the size clear of the two mode bits in a MeasureSpec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
