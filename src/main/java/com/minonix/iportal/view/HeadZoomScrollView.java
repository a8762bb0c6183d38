/*
 * Handles vertical drags in onTouchEvent. When the content is at the top and the finger moves
 * down, the header's layout height is enlarged instead of scrolling, and on release an animation
 * returns it to its original height. The original height is read from the header on the first
 * touch and is cleared when setZoomView sets a new header. lastY and zooming carry the state of
 * one gesture from the move events to the release.
 */
package com.minonix.iportal.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView whose header (setZoomView, or else the first child of its content) stretches
 * when pulled down at the top and springs back on release; scroll positions are reported to
 * an OnScrollListener.
 */
public class HeadZoomScrollView extends ScrollView {

    public interface OnScrollListener {
        void onScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * The header grows by 0.4 px per pixel of pull, and MAX_ZOOM caps its height at twice the
     * original.
     */
    private static final float ZOOM_RATIO = 0.4f;
    private static final float MAX_ZOOM = 2.0f;

    private View zoomView;
    /**
     * Header height before any stretch; 0 means it has not been read yet.
     */
    private int zoomViewHeight;
    /**
     * Y of the touch from which the pull is measured; -1 between gestures.
     */
    private float lastY = -1;
    private boolean zooming;
    private OnScrollListener onScrollListener;

    public HeadZoomScrollView(Context context) {
        super(context);
    }

    public HeadZoomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeadZoomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setZoomView(View zoomView) {
        this.zoomView = zoomView;
        zoomViewHeight = 0;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The overscroll glow is turned off, so only the header stretch marks the top edge.
        setOverScrollMode(OVER_SCROLL_NEVER);
        // Without an explicit header, the first child of the ScrollView's content view is used.
        if (zoomView == null && getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup content = (ViewGroup) getChildAt(0);
            if (content.getChildCount() > 0) {
                zoomView = content.getChildAt(0);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (zoomView != null) {
            if (zoomViewHeight <= 0) {
                // Read lazily, because the measured height is only known after layout has run.
                zoomViewHeight = zoomView.getMeasuredHeight();
            }
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // The pull is measured from where the content reached the top.
                    if (lastY < 0 || (getScrollY() > 0 && !zooming)) {
                        lastY = ev.getY();
                    }
                    // For example, a 100 px pull gives a distance of 40. With a 200 px header the
                    // cap is 200, so the header becomes 240 px.
                    float distance = (ev.getY() - lastY) * ZOOM_RATIO;
                    // Returning true keeps the ScrollView from also scrolling while the header
                    // stretches.
                    if (getScrollY() == 0 && distance > 0 && zoomViewHeight > 0) {
                        zooming = true;
                        setZoom(Math.min(distance, zoomViewHeight * (MAX_ZOOM - 1)));
                        return true;
                    }
                    // Moving back above the start point restores the header and lets the
                    // ScrollView scroll normally again.
                    if (zooming && distance <= 0) {
                        setZoom(0);
                        zooming = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Clearing lastY makes the next gesture pick a fresh starting point.
                    lastY = -1;
                    if (zooming) {
                        zooming = false;
                        springBack();
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(ev);
    }

    private void setZoom(float extra) {
        ViewGroup.LayoutParams lp = zoomView.getLayoutParams();
        // Sets a fixed layout height of the original plus extra and triggers a relayout. An extra
        // of 0 leaves the original height as a fixed value, not WRAP_CONTENT.
        lp.height = (int) (zoomViewHeight + extra);
        zoomView.setLayoutParams(lp);
    }

    private void springBack() {
        // The current stretch is read from the measured height, so it reflects the last completed
        // layout.
        final float extra = zoomView.getMeasuredHeight() - zoomViewHeight;
        if (extra <= 0) {
            setZoom(0);
            return;
        }
        // The duration grows with the stretch: 100 px of extra height takes 170 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(extra, 0f).setDuration((long) (extra * 0.7f) + 100);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setZoom((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Forwards every scroll change, including programmatic ones, to the listener.
        if (onScrollListener != null) {
            onScrollListener.onScroll(l, t, oldl, oldt);
        }
    }
}
