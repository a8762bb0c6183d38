/*
 * Builds a fixed, single-child horizontal layout in code: one grey 15sp TextView holding the
 * label, vertically centred, with nothing configurable afterwards.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The "收件人：" label that heads the receivers of a group message, placed before the
 * GroupMessageReceiverEditLayout items in the receiver flow layout.
 */
public class GroupMessageReceiverTipLayout extends LinearLayout {

    public GroupMessageReceiverTipLayout(Context context) {
        this(context, null);
    }

    public GroupMessageReceiverTipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView tip = new TextView(context);
        tip.setText("收件人：");
        tip.setTextColor(Color.GRAY);
        tip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        // Padding of 4dp above and below the label (8 px at density 2.0), and none at the sides.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        tip.setPadding(0, pad, 0, pad);
        addView(tip);
    }
}
