// Stand-in for the maker's RoundCirclePageIndicator fork of ViewPagerIndicator (com.viewpagerindicator),
// which no registry serves: a CirclePageIndicator whose next page after the last is the first.
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

public class RoundCirclePageIndicator extends CirclePageIndicator {

    public RoundCirclePageIndicator(Context context) {
        super(context);
    }

    public RoundCirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Moves to the following page, round to the first after the last. */
    public void nextPage() {
        int count = getPageCount();
        if (count > 0) {
            setCurrentItem((getCurrentItem() + 1) % count);
        }
    }
}
