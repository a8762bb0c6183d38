/*
 * Watches every layout of the activity's first content child. When the window's visible height
 * changes, it sets that child's height to the visible height while a keyboard seems open, and back
 * to MATCH_PARENT otherwise. The listener added in the constructor holds the instance, so nothing
 * needs to be stored.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Android bug 5497: in a full-screen or translucent-status window "adjustResize" does not shrink
 * the layout for the soft keyboard, so inputs in a web page end up under it. The screen's root
 * view is sized to the visible part of the window by hand instead.
 */
public class AndroidBug5497Workaround {

    private final View child;
    private final FrameLayout.LayoutParams params;
    private int previousHeight;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        // Needs setContentView to have run so child 0 exists; android.R.id.content is a
        // FrameLayout, so the cast holds.
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        child = content.getChildAt(0);
        params = (FrameLayout.LayoutParams) child.getLayoutParams();
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize();
            }
        });
    }

    private void resize() {
        Rect r = new Rect();
        child.getWindowVisibleDisplayFrame(r);
        int usable = r.bottom - r.top;
        // Skipping an unchanged height stops the requestLayout below from feeding this listener
        // forever.
        if (usable == previousHeight) {
            return;
        }
        int full = child.getRootView().getHeight();
        int keyboard = full - usable;
        // A loss of more than a quarter of the root height counts as a keyboard. For example, full
        // 2000 and usable 1200 gives 800 > 500, so the height becomes 1200. Usable 1900 loses only
        // 100, so the height goes back to MATCH_PARENT.
        if (keyboard > full / 4) {
            // keyboard shown
            params.height = full - keyboard;
        } else {
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
        }
        child.requestLayout();
        // The visible height is recorded after applying it, so the next layout with the same frame
        // returns early.
        previousHeight = usable;
    }
}
