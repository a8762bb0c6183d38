/*
 * The constructor styles a TextView as a rounded count badge that starts hidden. The position is
 * kept in badgePosition and only becomes gravity in applyPosition, which both setBadgePosition and
 * show call. applyPosition does nothing until the badge has FrameLayout layout params, so a
 * position set before the badge is added takes effect at the next show().
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small red rounded badge showing a count (setText). show() and hide() make it visible or
 * gone; setBadgePosition places it in a FrameLayout parent: 1 top left, 2 top right, 3 bottom
 * left, 4 bottom right, 5 centre.
 */
@SuppressLint("AppCompatCustomView")
public class BadgeView extends TextView {

    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;

    /**
     * Fill colour of the badge background.
     */
    private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");

    /**
     * Top right is the default, and any value other than the five constants also lands on top
     * right in applyPosition.
     */
    private int badgePosition = POSITION_TOP_RIGHT;

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Horizontal padding only; with the 18 dp minimum size, a one-digit badge stays round.
        int padding = dp(5);
        setPadding(padding, 0, padding, 0);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setMinWidth(dp(18));
        setMinHeight(dp(18));
        GradientDrawable badge = new GradientDrawable();
        badge.setColor(DEFAULT_BADGE_COLOR);
        // The corner radius is half the 18 dp minimum height, so a badge at minimum size is a
        // circle and wider ones are pills.
        badge.setCornerRadius(dp(9));
        setBackgroundDrawable(badge);
        // The badge starts gone and needs show() to appear.
        setVisibility(GONE);
    }

    private int dp(float v) {
        // Converts dp to pixels and truncates, e.g. 5 dp at density 1.5 gives 7.5, returned as 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    public void setBadgePosition(int layoutPosition) {
        this.badgePosition = layoutPosition;
        applyPosition();
    }

    public void show() {
        applyPosition();
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void applyPosition() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        // Without FrameLayout params (not yet added, or another parent type), the position is kept
        // but not applied.
        if (!(lp instanceof FrameLayout.LayoutParams)) {
            return;
        }
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                flp.gravity = Gravity.LEFT | Gravity.TOP;
                break;
            case POSITION_BOTTOM_LEFT:
                flp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case POSITION_BOTTOM_RIGHT:
                flp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case POSITION_CENTER:
                flp.gravity = Gravity.CENTER;
                break;
            default:
                flp.gravity = Gravity.RIGHT | Gravity.TOP;
                break;
        }
        // Setting the params again makes the new gravity count at the next layout.
        setLayoutParams(flp);
    }
}
