/*
 * getItemOffsets reserves a gap around each item according to the layout manager. onDraw fills
 * whatever gap the decorated bounds leave around each child with the paint colour. Both setters
 * return this for chaining, and the width applies to the offsets and to the painted area alike.
 */
package com.minonix.iportal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Item spacing for a RecyclerView, painted in one colour: below every row of a vertical list,
 * right of every item of a horizontal list, and both below and between the columns of a grid.
 */
public class RecyclerViewDivider extends RecyclerView.ItemDecoration {

    private final Paint paint = new Paint();
    private int dividerWidth = 1;

    public RecyclerViewDivider() {
        // The colour is transparent by default, so unless a colour is set onDraw paints nothing
        // and the spacing stays blank.
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
    }

    public RecyclerViewDivider setDividerColor(int color) {
        paint.setColor(color);
        return this;
    }

    public RecyclerViewDivider setDividerWith(int width) {
        dividerWidth = width;
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm instanceof GridLayoutManager) {
            int spanCount = ((GridLayoutManager) lm).getSpanCount();
            int position = parent.getChildAdapterPosition(view);
            // A child with no adapter position yet, such as one being removed, is treated as
            // column 0.
            int column = position < 0 ? 0 : position % spanCount;
            // Each column gives up an equal share so that the cells stay the same width.
            outRect.left = column * dividerWidth / spanCount;
            // Example with width 3 and 3 columns: column 0 gets left 0 and right 2, column 1 gets
            // left 1 and right 1, and column 2 gets left 2 and right 0. Each cell gives up 2
            // pixels, and each gap between columns is 3.
            outRect.right = dividerWidth - (column + 1) * dividerWidth / spanCount;
            outRect.bottom = dividerWidth;
        } else if (lm instanceof LinearLayoutManager
                && ((LinearLayoutManager) lm).getOrientation() == LinearLayoutManager.HORIZONTAL) {
            outRect.set(0, 0, dividerWidth, 0);
        } else {
            // Vertical lists, and any other or missing layout manager, get only the bottom gap.
            outRect.set(0, 0, 0, dividerWidth);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (dividerWidth <= 0 || paint.getColor() == Color.TRANSPARENT) {
            return;
        }
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int left = lm.getDecoratedLeft(child);
            int top = lm.getDecoratedTop(child);
            int right = lm.getDecoratedRight(child);
            int bottom = lm.getDecoratedBottom(child);
            // The decorated bounds less the child's own bounds are the gaps to paint.
            int childLeft = child.getLeft() - lp.leftMargin;
            int childTop = child.getTop() - lp.topMargin;
            int childRight = child.getRight() + lp.rightMargin;
            int childBottom = child.getBottom() + lp.bottomMargin;
            // These are the bottom, right, left and top strips; only the sides that got an offset
            // are non-empty.
            c.drawRect(left, childBottom, right, bottom, paint);
            c.drawRect(childRight, top, right, childBottom, paint);
            c.drawRect(left, top, childLeft, childBottom, paint);
            c.drawRect(left, top, right, childTop, paint);
        }
    }
}
