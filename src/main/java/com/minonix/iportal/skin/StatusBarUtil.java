/*
 * Provides one helper that turns the status bar into translucent black over the page content on
 * Lollipop and later.
 */
package com.minonix.iportal.skin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏工具
 */
public class StatusBarUtil {

    /** 半透明状态栏的黑色透明度 */
    private static final int TRANSLUCENT_ALPHA = 112;

    /**
     * Lets the page (for example a full-screen splash image) draw under a half-transparent status
     * bar.
     */
    public static void setTranslucent(Activity activity) {
        // Below Lollipop nothing changes, and the page stays below an opaque bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View decor = window.getDecorView();
        // ORs the layout flags into those already set, so content is laid out under the status bar
        // while the insets stay stable.
        decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        // Alpha 112 out of 255 gives black at about 44% opacity.
        window.setStatusBarColor(Color.argb(TRANSLUCENT_ALPHA, 0, 0, 0));
    }
}
