/*
 * Converts between dp, sp and pixels with the context's display density, rounding to the nearest
 * whole number. For example, 10dp at density 2.75 is 27.5, which becomes 28.
 */
package com.minonix.iportal.ui.common;

import android.content.Context;

/**
 * 尺寸单位换算
 */
public class UICommonUtil {

    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int px2dp(Context context, float px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int sp2px(Context context, float sp) {
        return Math.round(sp * context.getResources().getDisplayMetrics().scaledDensity);
    }
}
