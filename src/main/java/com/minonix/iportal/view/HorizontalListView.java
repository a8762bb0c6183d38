/*
 * Creates a view for every adapter item in rebuild(), measures each at its own width, and lays
 * them out side by side, shifted left by scrollOffset. Scrolling never relayouts: scrollToOffset
 * clamps the offset to the range 0 to maxOffset and moves all children by the difference, and
 * flings run through a Scroller polled in computeScroll. The gesture detector sees every event
 * first in dispatchTouchEvent and decides scrolls, flings and item clicks. Data changes from the
 * adapter trigger a full rebuild.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A list laid out left to right that scrolls and flings sideways; a tap on an item goes to the
 * OnItemClickListener. Meant for short lists: every item view is kept.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    /**
     * Pixels by which the content is shifted left; 0 shows the first item at the left padding.
     */
    private int scrollOffset;
    /**
     * Total width of all children, set in onLayout. maxOffset depends on it, so scrolling is
     * impossible before the first layout.
     */
    private int contentWidth;
    /**
     * The adapter and item view types the current children were built from. rebuild reuses a child
     * only when both still match.
     */
    private ListAdapter viewsAdapter;
    private int[] viewTypes = new int[0];
    /**
     * Position of the latest ACTION_DOWN, used to tell sideways drags from vertical ones.
     */
    private float downX;
    private float downY;
    private final Scroller scroller;
    private final GestureDetector gestureDetector;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            rebuild();
        }

        @Override
        public void onInvalidated() {
            rebuild();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is how far the finger moved left since the last event, so adding it
                // makes the content follow the finger.
                scrollToOffset(scrollOffset + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is negated because a rightward fling moves toward offset 0. The
                // fling is bounded by 0 and maxOffset.
                scroller.fling(scrollOffset, 0, (int) -velocityX, 0, 0, maxOffset(), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The child index equals the adapter position, because rebuild adds one child per
                // item in order.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                            && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                        performItemClick(child, i, adapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The old adapter is detached so its changes no longer rebuild this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // A new adapter always starts scrolled to the beginning.
        scrollOffset = 0;
        rebuild();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    private void rebuild() {
        // Existing item views are handed back to the adapter as convert views.
        View[] old = new View[getChildCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = getChildAt(i);
        }
        removeAllViewsInLayout();
        // Each position's view type is recorded for the reuse check in the next rebuild.
        int[] types = new int[adapter != null ? adapter.getCount() : 0];
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                types[i] = adapter.getItemViewType(i);
                // A child is handed back as a convert view only when the adapter is the same, the
                // position existed before and its view type is unchanged. Negative types, such as
                // IGNORE_ITEM_VIEW_TYPE, are never reused.
                boolean reusable = adapter == viewsAdapter && i < old.length && i < viewTypes.length
                        && types[i] >= 0 && viewTypes[i] == types[i];
                View child = adapter.getView(i, reusable ? old[i] : null, this);
                LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    // Items without layout params get WRAP_CONTENT width and MATCH_PARENT height.
                    lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
                // Adding in layout skips a layout request per item; a single requestLayout follows
                // after the loop.
                addViewInLayout(child, -1, lp, true);
            }
        }
        viewsAdapter = adapter;
        viewTypes = types;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = 0;
        // Children may be as tall as the parent allows, or any height when the parent sets no
        // limit.
        int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // A positive fixed width is applied exactly. WRAP_CONTENT and MATCH_PARENT, being
            // negative constants, let the child choose its own width.
            int widthSpec = child.getLayoutParams().width > 0
                    ? MeasureSpec.makeMeasureSpec(child.getLayoutParams().width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(widthSpec, childHeightSpec);
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        // The height is the tallest child plus padding, unless the parent fixes it.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : maxHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children start at the left padding, shifted left by the current offset.
        int x = getPaddingLeft() - scrollOffset;
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // Adds the offset back to get the content width. Three 100 px items with padding 10 and
        // offset 50 end at x = 260, so contentWidth = 300.
        contentWidth = x + scrollOffset - getPaddingLeft();
        // After the data shrinks or the view widens, the offset is pulled back inside the allowed
        // range.
        if (scrollOffset > maxOffset()) {
            scrollToOffset(maxOffset());
        }
    }

    private int maxOffset() {
        // For example, 300 px of content in a 200 px inner width allows offsets 0 to 100. Content
        // narrower than the view cannot scroll.
        return Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private void scrollToOffset(int offset) {
        int target = Math.max(0, Math.min(offset, maxOffset()));
        // delta is positive when scrolling back toward the start, which moves the children right
        // by that amount. Children are shifted in place rather than laid out again.
        int delta = scrollOffset - target;
        if (delta != 0) {
            scrollOffset = target;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).offsetLeftAndRight(delta);
            }
            invalidate();
        }
    }

    @Override
    public void computeScroll() {
        // Advances a running fling by one frame and asks for another until the Scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollToOffset(scroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = gestureDetector.onTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        // A move that is more sideways than vertical stops the parent, such as a vertical list,
        // from taking over the gesture.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && getParent() != null
                && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Children still see the events (for their pressed state); the gesture decides the click.
        return super.dispatchTouchEvent(ev) | handled;
    }
}
