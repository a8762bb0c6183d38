/*
 * onInterceptTouchEvent records the down point. On each move it compares how far the finger went
 * sideways and how far up or down, then decides whether ListView may take over.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * The conversation list. Its rows are swipe-to-delete rows (MsgHorizontalScrollView), so the
 * list takes a gesture only once it moves more vertically than horizontally; a sideways swipe
 * stays with the row.
 */
public class MsgListView extends ListView {

    private float downX, downY;
    /**
     * Density-scaled minimum sideways travel before a swipe counts.
     */
    private final int touchSlop;

    public MsgListView(Context context) {
        this(context, null);
    }

    public MsgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                float dy = Math.abs(ev.getY() - downY);
                // Example: with a slop of 8 pixels, dx = 20 and dy = 5 returns false, so the row
                // keeps the swipe; dx = 6 or dy = 25 falls through to ListView's own check.
                if (dx > touchSlop && dx > dy) {
                    return false;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
