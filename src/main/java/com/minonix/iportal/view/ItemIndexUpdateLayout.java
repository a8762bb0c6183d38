/*
 * The constructor builds the row in a fixed order (spinner, message, 更新, 取消), with each button
 * TextView adding itself through button(). It ends with setState(0), so every bar starts by asking
 * for confirmation. setState only toggles text and visibility; the caller supplies the actual
 * update through setUpdateListener and the cancel action through setCancelListener.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The update bar over a home-page web card. State 0 asks "发现新版本" with 更新 and 取消
 * buttons (tapping 更新 switches to state 1 and calls the update listener); state 1 shows
 * that the update is running.
 */
public class ItemIndexUpdateLayout extends LinearLayout {

    private final TextView messageView;
    private final ProgressBar progressBar;
    private final TextView updateView;
    private final TextView cancelView;
    private OnClickListener updateListener;

    public ItemIndexUpdateLayout(Context context) {
        this(context, null);
    }

    public ItemIndexUpdateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(0xCC000000);
        int pad = dp(10);
        setPadding(pad, pad / 2, pad, pad / 2);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        LayoutParams pl = new LayoutParams(dp(16), dp(16));
        pl.rightMargin = pad / 2;
        addView(progressBar, pl);

        messageView = new TextView(context);
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // Weight 1 with zero width lets the message take all the space the buttons leave, which
        // pushes them to the right end.
        addView(messageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        updateView = button(context, "更新");
        cancelView = button(context, "取消");
        updateView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar switches to the running state before the listener runs, so the buttons
                // are already gone while the update starts; without a listener the state still
                // changes.
                setState(1);
                if (updateListener != null) {
                    updateListener.onClick(v);
                }
            }
        });
        // setState must come last because it touches all four views, and they must all be assigned
        // by now.
        setState(0);
    }

    private TextView button(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setPadding(dp(10), dp(4), dp(10), dp(4));
        addView(tv);
        return tv;
    }

    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /** 0: waiting for the user to confirm the update; 1: updating. */
    public void setState(int state) {
        // Any state other than 1, not just 0, shows the confirmation.
        boolean updating = state == 1;
        messageView.setText(updating ? "正在更新..." : "发现新版本，是否更新？");
        progressBar.setVisibility(updating ? VISIBLE : GONE);
        updateView.setVisibility(updating ? GONE : VISIBLE);
        cancelView.setVisibility(updating ? GONE : VISIBLE);
    }

    public void setUpdateListener(OnClickListener listener) {
        this.updateListener = listener;
    }

    public void setCancelListener(OnClickListener listener) {
        // This listener is set straight on the view, unlike the update listener, so tapping 取消
        // does not change the state here.
        cancelView.setOnClickListener(listener);
    }
}
