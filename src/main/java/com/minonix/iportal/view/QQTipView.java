/*
 * The Builder collects the items and the listener, and create() both constructs the view and shows
 * it, so there is no separate show call. show() sizes and places a PopupWindow around this view.
 * onDraw paints the bar, arrow, labels and separators, and onTouchEvent turns touches into a
 * pressed highlight and item clicks. pressed and arrowX are the state shared between placement,
 * touch handling and drawing.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

/**
 * A QQ-style dark menu bubble ("复制 | 转发 | 删除") that points down at a screen position. It
 * is built with the Builder and shown by create(); tapping an item reports its title and index
 * and closes the bubble, and every close is reported through dismiss().
 */
@SuppressLint("ViewConstructor")
public class QQTipView extends View {

    public interface OnItemClickListener {
        void onItemClick(String title, int position);

        void dismiss();
    }

    public static class Builder {
        private final Context context;
        private final ViewGroup root;
        private final int x;
        private final int y;
        private final List<QQTipItem> items = new ArrayList<QQTipItem>();
        private OnItemClickListener listener;

        /** x and y are screen coordinates of the point the bubble's arrow touches. */
        public Builder(Context context, ViewGroup root, int x, int y) {
            this.context = context;
            this.root = root;
            this.x = x;
            this.y = y;
        }

        public Builder addItem(QQTipItem item) {
            items.add(item);
            return this;
        }

        public Builder setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
            return this;
        }

        public QQTipView create() {
            QQTipView view = new QQTipView(context, items, listener);
            view.show(root, x, y);
            return view;
        }
    }

    private final List<QQTipItem> items;
    private final OnItemClickListener listener;
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();
    private final Path arrow = new Path();
    private final RectF rect = new RectF();
    private final float itemWidth, barHeight, arrowHeight, radius;
    private PopupWindow popup;
    private float arrowX;
    private int pressed = -1;

    private QQTipView(Context context, List<QQTipItem> items, OnItemClickListener listener) {
        super(context);
        this.items = items;
        this.listener = listener;
        itemWidth = dp(56);
        barHeight = dp(40);
        arrowHeight = dp(8);
        radius = dp(6);
        bgPaint.setColor(0xee2b2b2b);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
        linePaint.setColor(0x66ffffff);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private void show(ViewGroup root, int x, int y) {
        // Each entry gets one item width, with at least one width so an empty menu still has a
        // size; the height leaves room for the arrow under the bar.
        int width = (int) (itemWidth * Math.max(1, items.size()));
        int height = (int) (barHeight + arrowHeight);
        int[] rootLoc = new int[2];
        root.getLocationOnScreen(rootLoc);
        int left = x - width / 2;
        // Kept inside the root horizontally; the arrow still points at x.
        left = Math.max(rootLoc[0], Math.min(left, rootLoc[0] + root.getWidth() - width));
        // Example at density 3, with a root at screen x 0 that is 1080 wide: three items make
        // width 504, and a tap at x = 1000 gives left 748, clamped to 576, so arrowX is 424.
        arrowX = x - left;
        popup = new PopupWindow(this, width, height);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setOutsideTouchable(true);
        // Being focusable and outside-touchable with a background drawable set, the popup closes
        // on a tap outside it or on the back key, and that close also reaches listener.dismiss().
        popup.setFocusable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.dismiss();
                }
            }
        });
        // y - height puts the popup's bottom edge, the arrow tip, at y.
        popup.showAtLocation(root, Gravity.NO_GRAVITY, left, y - height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), barHeight);
        canvas.drawRoundRect(rect, radius, radius, bgPaint);
        // Keeps the arrow clear of the rounded corners; in the example above the range is 42 to
        // 462, so 424 is used as is.
        float ax = Math.max(radius + arrowHeight, Math.min(arrowX, getWidth() - radius - arrowHeight));
        arrow.reset();
        arrow.moveTo(ax - arrowHeight, barHeight);
        arrow.lineTo(ax + arrowHeight, barHeight);
        arrow.lineTo(ax, barHeight + arrowHeight);
        arrow.close();
        canvas.drawPath(arrow, bgPaint);
        // Centres the text vertically in the bar, since ascent is negative and descent positive.
        float baseline = barHeight / 2 - (textPaint.ascent() + textPaint.descent()) / 2;
        for (int i = 0; i < items.size(); i++) {
            if (i == pressed) {
                // The pressed item is highlighted in the separator colour before its label is
                // drawn over it.
                canvas.drawRect(i * itemWidth, 0, (i + 1) * itemWidth, barHeight, linePaint);
            }
            canvas.drawText(items.get(i).getTitle(), i * itemWidth + itemWidth / 2, baseline, textPaint);
            if (i > 0) {
                canvas.drawLine(i * itemWidth, barHeight / 4, i * itemWidth, barHeight * 3 / 4, linePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches on the arrow strip below the bar, or right of the last item, map to -1 and press
        // nothing.
        int index = event.getY() <= barHeight ? (int) (event.getX() / itemWidth) : -1;
        if (index >= items.size()) {
            index = -1;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                pressed = index;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                pressed = -1;
                invalidate();
                // Lifting the finger off every item leaves the popup open; a click is reported
                // first and then the popup closes, so listener.dismiss() follows onItemClick.
                if (index >= 0) {
                    if (listener != null) {
                        listener.onItemClick(items.get(index).getTitle(), index);
                    }
                    popup.dismiss();
                }
                break;
            default:
                // Any other action, such as cancel, only clears the highlight.
                pressed = -1;
                invalidate();
                break;
        }
        return true;
    }
}
