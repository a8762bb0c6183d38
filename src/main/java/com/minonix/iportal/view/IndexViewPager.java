/*
 * Every touch passes through dispatchTouchEvent first. On down it claims the gesture from the
 * parent, on each move it decides again whether to hand the gesture back, and it always lets
 * ViewPager handle the event itself. downX and downY hold the down point that each move is
 * measured against.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The pager of the home-page cards (app pages and the picture carousel), which sit in a
 * vertical list. Like NewsViewPager it keeps a sideways swipe from its parents, except at the
 * first or last page; a mostly vertical move is left to the list.
 */
public class IndexViewPager extends ViewPager {

    private float downX;
    private float downY;

    public IndexViewPager(Context context) {
        super(context);
    }

    public IndexViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each later move is measured from where the finger landed, not from the previous
                // move.
                downX = ev.getX();
                downY = ev.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                // With no adapter, count is 0 and count - 1 is -1, so any leftward move counts as
                // past the last page.
                int count = getAdapter() == null ? 0 : getAdapter().getCount();
                boolean vertical = Math.abs(dy) > Math.abs(dx);
                boolean pastFirst = dx > 0 && getCurrentItem() == 0;
                boolean pastLast = dx < 0 && getCurrentItem() >= count - 1;
                // Example: at page 0 with dx = 30 and dy = 5, pastFirst is true, so the parent may
                // intercept again.
                getParent().requestDisallowInterceptTouchEvent(!(vertical || pastFirst || pastLast));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
