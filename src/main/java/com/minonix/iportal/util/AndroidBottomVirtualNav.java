/*
 * Sets a given view's height to the bottom edge of the window's visible frame on every global
 * layout, following a navigation bar that appears or disappears. The listener added in the
 * constructor holds the instance, so the caller keeps no reference.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Keeps a web screen's content above a virtual navigation bar that can be shown and hidden
 * (some phones let the user toggle it): the content view's height follows the bottom of the
 * window's visible frame.
 */
public class AndroidBottomVirtualNav {

    private final View content;
    private int previousHeight;

    public static void assistActivity(View content, Activity activity) {
        new AndroidBottomVirtualNav(content);
    }

    private AndroidBottomVirtualNav(View content) {
        this.content = content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize();
            }
        });
    }

    private void resize() {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        // The bottom edge is used, not bottom minus top, so the part of the screen above the
        // visible frame stays inside the height.
        int height = r.bottom;
        // A zero height before the window is ready is ignored. An unchanged height is skipped,
        // because requestLayout leads to another layout pass and this listener again.
        if (height > 0 && height != previousHeight) {
            ViewGroup.LayoutParams params = content.getLayoutParams();
            params.height = height;
            content.requestLayout();
            previousHeight = height;
        }
    }
}
