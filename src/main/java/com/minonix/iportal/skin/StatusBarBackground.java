/*
 * Colours an activity's status bar with the colour given at construction when
 * setStatusBarbackColor is called; before KitKat it does nothing. On KitKat it reuses a tagged
 * view in the decor, so repeated calls only recolour that view.
 */
package com.minonix.iportal.skin;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Paints the status bar of an activity in one colour: through the window on Lollipop and
 * later, and with a view of the bar's height under a translucent status bar on KitKat.
 */
public class StatusBarBackground {

    private final Activity activity;
    private final int color;

    public StatusBarBackground(Activity activity, int color) {
        this.activity = activity;
        this.color = color;
    }

    public void setStatusBarbackColor() {
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag has to be cleared and the system-bar-background flag set for
            // setStatusBarColor to take effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On KitKat the window cannot colour the bar, so the bar is made translucent and a
            // coloured view of its height sits beneath it at the top of the decor.
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup decor = (ViewGroup) window.getDecorView();
            // The class-name tag finds the view an earlier call added, so the view is added only
            // once per window.
            View bar = decor.findViewWithTag(StatusBarBackground.class.getName());
            if (bar == null) {
                bar = new View(activity);
                bar.setTag(StatusBarBackground.class.getName());
                // The view is full width and as tall as the bar; the decor, a FrameLayout, places
                // it at the top left.
                decor.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight()));
            }
            bar.setBackgroundColor(color);
        }
    }

    private int statusBarHeight() {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Looks up the system dimension status_bar_height by name; if it is absent the height is 0
        // and the view cannot be seen.
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
