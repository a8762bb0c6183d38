/*
 * One shared instance, created lazily by getInstance, serves as a TextView's movement method. For
 * each down or up event, onTouchEvent maps the touch point to a character offset and looks for a
 * ClickableSpan there. It highlights the span on down and fires it on up. The down time kept in
 * the instance links the two events.
 */
package com.minonix.iportal.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Opens a link in a chat bubble on a short tap only: a press held past the long-press time is
 * left to the bubble's long-click menu, and a touch off the links is not consumed.
 */
public class LinkMovementClickMethod extends LinkMovementMethod {

    /**
     * The instance is shared by every TextView that uses it, so downTime belongs to whichever view
     * was pressed last.
     */
    private static LinkMovementClickMethod instance;
    private long downTime;

    public static LinkMovementClickMethod getInstance() {
        if (instance == null) {
            instance = new LinkMovementClickMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        // Move and cancel events are not consumed, so scrolling and the bubble's own long-press
        // detection keep working.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            return false;
        }
        // Padding is removed and scroll added to turn view coordinates into layout coordinates, so
        // the offset lookup matches the visible text.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
        ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
        // A touch away from any link clears a highlight left by an earlier down and is not
        // consumed, so the bubble still receives it.
        if (links.length == 0) {
            Selection.removeSelection(buffer);
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // The down time is stored so the press length can be measured on up; the link stays
            // highlighted until then.
            downTime = System.currentTimeMillis();
            Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
        } else {
            // A press held for the long-press timeout or longer does not click, yet its up is
            // still consumed and the highlight removed.
            if (System.currentTimeMillis() - downTime < ViewConfiguration.getLongPressTimeout()) {
                links[0].onClick(widget);
            }
            Selection.removeSelection(buffer);
        }
        return true;
    }
}
