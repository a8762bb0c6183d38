// Stand-in for DragSortListView (com.mobeta.android.dslv), which no registry serves.
// Long-press a row and drag it: a picture of the row follows the finger, and on release the drop
// listener gets the row's old and new positions (the adapter does the move).
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * The drag starts only on a long press and shows a plain bitmap of the row; unlike the library,
 * the other rows do not shift aside to show the drop spot, and the list does not scroll when the
 * finger nears an edge.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;
    private int dragFrom = INVALID_POSITION;
    private Bitmap dragImage;
    private float touchY;
    private float grabOffset;

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public DragSortListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return startDrag(position, view);
            }
        });
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    private boolean startDrag(int position, View row) {
        if (dropListener == null || position < getHeaderViewsCount()) {
            return false;
        }
        dragFrom = position;
        dragImage = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(dragImage));
        grabOffset = touchY - row.getTop();
        row.setVisibility(INVISIBLE);
        invalidate();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        touchY = ev.getY();
        return dragFrom != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        touchY = ev.getY();
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag(false);
                break;
        }
        return true;
    }

    private void endDrag(boolean drop) {
        int from = dragFrom - getHeaderViewsCount();
        int to = pointToPosition(getWidth() / 2, (int) touchY);
        if (to == INVALID_POSITION) {
            to = touchY < 0 ? getHeaderViewsCount() : getCount() - getFooterViewsCount() - 1;
        }
        to = Math.max(0, Math.min(to - getHeaderViewsCount(), getCount() - getHeaderViewsCount() - getFooterViewsCount() - 1));
        dragFrom = INVALID_POSITION;
        dragImage = null;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(VISIBLE);
        }
        invalidate();
        if (drop) {
            dropListener.drop(from, to);
        }
    }

    /** Moves the checked states as the rows moved when the row at from went to to. */
    public void moveCheckState(int from, int to) {
        SparseBooleanArray checked = getCheckedItemPositions();
        if (checked == null) {
            return;
        }
        checked = checked.clone();
        clearChoices();
        for (int i = 0; i < checked.size(); i++) {
            if (!checked.valueAt(i)) {
                continue;
            }
            int p = checked.keyAt(i);
            if (p == from) {
                p = to;
            } else if (from < to && p > from && p <= to) {
                p--;
            } else if (to < from && p >= to && p < from) {
                p++;
            }
            setItemChecked(p, true);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragImage != null) {
            canvas.drawBitmap(dragImage, 0, touchY - grabOffset, null);
        }
    }
}
