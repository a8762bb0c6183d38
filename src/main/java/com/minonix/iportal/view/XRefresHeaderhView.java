/*
 * A SmartRefreshLayout header showing a town image and a constantly spinning sun. As the user
 * pulls, the sun moves along a quadratic Bezier arc from the left of the town to its right edge.
 * initView works out the start, control and end points from the screen width and the two image
 * widths. onPulling maps the pull percent to the curve parameter t and places the sun through
 * BezierEvaluator. onReleased reads that last t to cancel the pull in a middle range, using the
 * kernel stored in onInitialized. onFinish puts the sun back at the start after a successful
 * refresh.
 */
package com.minonix.iportal.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;
import com.minonix.iportal.R;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.BezierEvaluator;

/**
 * 自定义刷新头
 */

public class XRefresHeaderhView extends RelativeLayout implements RefreshHeader {

    private ImageView sunView;
    private ImageView townView;
    /**
     * Read from the layout params before any measuring, so they are the pixel widths fixed in the
     * layout; wrap_content or match_parent would give their negative constants.
     */
    private int sunViewWidth, townViewWidth;


    /**
     * Start, end and control points of the sun's arc, in this header's coordinates.
     */
    private int mStartPointX, mStartPointY, mEndPointX, mEndPointY, mFlagPointX, mFlagPointY;
    /**
     * Curve parameter from the last onPulling call, read again by onReleased.
     */
    private float t;
    private Path mPath;

    private BezierEvaluator evaluator;

    private int headerHeight;

    private int widthPixels;
    private RefreshKernel mKernel;


    public XRefresHeaderhView(Context context) {
        super(context);
        initView(context);
    }

    public XRefresHeaderhView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public XRefresHeaderhView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setGravity(Gravity.CENTER_HORIZONTAL);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        headerHeight = UICommonUtil.dp2px(context, 100);
        widthPixels = dm.widthPixels;

        View view = LayoutInflater.from(context).inflate(R.layout.refresh_header_layout, null);

        sunView = view.findViewById(R.id.sun);
        townView = view.findViewById(R.id.town);
        view.setLayoutParams(new RelativeLayout.LayoutParams(widthPixels, headerHeight));

        sunViewWidth = sunView.getLayoutParams().width;
        townViewWidth = townView.getLayoutParams().width;


        mPath = new Path();
        // Example with screen 1080, town 600 and sun 100: start x = 540 − 300 − 100 = 140, so the
        // sun's right edge meets the town's left edge. End x = 840 is the town's right edge, and
        // the control x = 490 would centre the sun on screen.
        mStartPointX = widthPixels / 2 - townViewWidth / 2 - sunViewWidth;
        mStartPointY = headerHeight - UICommonUtil.dp2px(context, 30);
        mEndPointX = widthPixels / 2 + townViewWidth / 2;
        mEndPointY = headerHeight - UICommonUtil.dp2px(context, 30);
        mFlagPointX = widthPixels / 2 - sunViewWidth / 2;
        // The control point sits 75dp above the top. A quadratic curve with start and end at 70dp
        // reaches 0.25·70 + 0.5·(−75) + 0.25·70 = −2.5dp at its midpoint, so the arc peaks just at
        // the top edge.
        mFlagPointY = -UICommonUtil.dp2px(context, 75);

        sunView.setX(mStartPointX);
        sunView.setY(mStartPointY);

        addView(view);

        mPath.reset();
        mPath.moveTo(mStartPointX, mStartPointY);
        mPath.quadTo(mFlagPointX, mFlagPointY, mEndPointX, mEndPointY);
        evaluator = new BezierEvaluator(new PointF(mFlagPointX, mFlagPointY));

        //设置太阳自转动画
        ObjectAnimator rotation = ObjectAnimator.ofFloat(sunView, "rotation", 0f, 360f);
        rotation.setDuration(2000);
        // −1 is ValueAnimator.INFINITE, so the sun turns once every 2 seconds from construction
        // onward, even while the header is hidden.
        rotation.setRepeatCount(-1);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.start();
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        return SpinnerStyle.Translate;
    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {
        mKernel = kernel;
    }

    @Override
    public void onPulling(float percent, int offset, int height, int maxDragHeight) {
        // The sun does not move until half the header height has been pulled. Percent 0.5 to 1.5
        // maps to t 0 to 1, so percent 1.0 puts it at the midpoint. Past 1.5 it stays wherever the
        // last in-range call left it.
        t = (float) (percent - 0.5);
        if (t <= 1 && t >= 0) {
            PointF point = evaluator.evaluate(t, new PointF(mStartPointX, mStartPointY), new PointF(this.mEndPointX, this.mEndPointY));
            sunView.setX(point.x);
            sunView.setY(point.y);
        }
    }

    @Override
    public void onReleased(RefreshLayout refreshLayout, int height, int maxDragHeight) {
        // A release with t between 0.5 and 0.95, meaning percent between 1.0 and 1.45, cancels the
        // pull instead of refreshing.
        if (t > 0.5 && t < 0.95) {
            mKernel.setState(RefreshState.PullDownCanceled);
        }
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int extendHeight) {
    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        if (success) {
            sunView.setX(mStartPointX);
            sunView.setY(mStartPointY);
        }
        // Zero means no extra delay before the header closes.
        return 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }


    @Override
    public void setPrimaryColors(@ColorInt int... colors) {

    }

    @Override
    public void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState) {

    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    @Override
    public void onReleasing(float percent, int offset, int height, int extendHeight) {

    }


}
