/*
 * There are two triggers: onScroll fires when row 0 shows during a user scroll, and onTouchEvent
 * fires when a finger drags down while the list already sits at the top. Both go through
 * startLoadMore, where mLoading makes the load a one-shot until stopLoadMore or
 * setPullLoadMoreEnable(false) clears it. The view registers itself as its own scroll listener and
 * forwards every callback to the one given to setOnScrollListener.
 */
package com.minonix.iportal.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A chat list that loads older rows at its top: when the user scrolls or pulls to the top, a
 * progress header shows and the listener's onLoadMore() is called once, until stopLoadMore().
 * The header is list row 0.
 */
public class DownMoreListView extends ListView implements AbsListView.OnScrollListener {

    public interface IDListViewListener {
        void onLoadMore();
    }

    private IDListViewListener mListener;
    private OnScrollListener mScrollListener;
    private LinearLayout mHeaderView;
    private ProgressBar mHeaderProgress;
    /**
     * Off by default, so nothing loads until setPullLoadMoreEnable(true) is called.
     */
    private boolean mEnableLoadMore = false;
    /**
     * Set on the first trigger and held until stopLoadMore, blocking repeat onLoadMore calls.
     */
    private boolean mLoading = false;
    /**
     * Updated by onScrollStateChanged and read by onScroll to tell a user scroll from a scroll
     * made by code.
     */
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * -1 means no drag is being tracked.
     */
    private float mLastY = -1;

    public DownMoreListView(Context context) {
        super(context);
        init(context);
    }

    public DownMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DownMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Calls super directly because the override below only stores the caller's listener.
        super.setOnScrollListener(this);
        // 40 dp is the header row height. The spinner gets half of it in each direction.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        mHeaderView = new LinearLayout(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mHeaderView.addView(mHeaderProgress, new LinearLayout.LayoutParams(size / 2, size / 2));
        mHeaderView.setMinimumHeight(size);
        mHeaderView.setVisibility(View.GONE);
        LinearLayout wrapper = new LinearLayout(context);
        wrapper.addView(mHeaderView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, size));
        // The wrapper is what the list holds as row 0; only the inner header is shown or hidden.
        // The false keeps the row from being selectable.
        addHeaderView(wrapper, null, false);
    }

    public void setDListViewListener(IDListViewListener listener) {
        mListener = listener;
    }

    public void setPullLoadMoreEnable(boolean enable) {
        mEnableLoadMore = enable;
        if (!enable) {
            mLoading = false;
            mHeaderView.setVisibility(View.GONE);
        }
    }

    public void stopLoadMore() {
        mLoading = false;
        mHeaderView.setVisibility(View.GONE);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mScrollListener = l;
    }

    private void startLoadMore() {
        if (!mEnableLoadMore || mLoading) {
            return;
        }
        mLoading = true;
        mHeaderView.setVisibility(View.VISIBLE);
        if (mListener != null) {
            mListener.onLoadMore();
        }
    }

    private boolean atTop() {
        // The list is at the top when row 0 is first and its top is not above the padding. An
        // empty list also counts as at the top.
        return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A pull downwards while already at the top does not scroll, so it is caught here.
                if (mLastY != -1 && ev.getRawY() > mLastY && atTop()) {
                    startLoadMore();
                }
                mLastY = ev.getRawY();
                break;
            default:
                // Any other action, such as UP or CANCEL, ends the tracked drag.
                mLastY = -1;
                break;
        }
        // The list still handles every event itself, so scrolling is unaffected.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        if (mScrollListener != null) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a scroll made by the user loads more; setSelection(0) from code does not.
        if (firstVisibleItem == 0 && mScrollState != SCROLL_STATE_IDLE) {
            startLoadMore();
        }
        if (mScrollListener != null) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
