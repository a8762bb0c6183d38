/*
 * setAdapter links the adapter back to the list. The two WithAnimation methods then mark a group
 * as animating in its GroupInfo, and the list refreshes its rows. While that flag is set, the
 * adapter reports a single child of its own type: a DummyView that holds the group's real rows,
 * already measured, and takes its height from a ValueAnimator. When the animator ends, the adapter
 * clears the group's state. For a collapse it also closes the group for real, then notifies the
 * list so the real rows come back. GroupInfo is the state shared by the adapter, the animator
 * listeners and the dummy row.
 */
package com.minonix.iportal.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups can open and close with a height animation. While a
 * group animates, its children are drawn by one stand-in row whose height grows or shrinks; its
 * adapter must extend AnimatedExpandableListAdapter and give its rows through getRealChildView
 * and getRealChildrenCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    /**
     * Length in milliseconds of every expand or collapse height animation.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Null until setAdapter runs; while null, the WithAnimation methods fall back to a plain
     * expand or collapse.
     */
    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // The animation relies on this adapter type's final getChildrenCount, getChildType and
        // getChildView, so no other adapter is accepted.
        if (!(adapter instanceof AnimatedExpandableListAdapter)) {
            throw new ClassCastException(adapter + " must extend AnimatedExpandableListAdapter");
        }
        this.adapter = (AnimatedExpandableListAdapter) adapter;
        // The back reference lets the adapter collapse the group itself once a collapse animation
        // ends.
        this.adapter.parent = this;
    }

    /** Whether the group's header row is on screen with room below it for its children to show. */
    private boolean groupRowHasRoom(int groupPos) {
        // flatPos is the header's index in the flattened list, or -1 if it is not there; index is
        // its place among on-screen rows, e.g. flatPos 7 with first visible 5 gives child 2.
        int flatPos = getFlatListPosition(getPackedPositionForGroup(groupPos));
        int index = flatPos - getFirstVisiblePosition();
        if (flatPos == -1 || index < 0 || index >= getChildCount()) {
            return false;
        }
        // A header whose bottom is at or past the list's bottom leaves no room for a child to
        // show, e.g. bottom 800 in an 800-pixel list gives false.
        return getChildAt(index).getBottom() < getHeight();
    }

    public boolean expandGroupWithAnimation(int groupPos) {
        // The flag must be set before expandGroup, so that when the list asks for this group's
        // children it gets the one dummy row and not the real ones.
        if (adapter != null && groupRowHasRoom(groupPos)) {
            adapter.startAnimation(groupPos, true);
        }
        // Returns expandGroup's result whether or not an animation was started.
        return expandGroup(groupPos);
    }

    public boolean collapseGroupWithAnimation(int groupPos) {
        if (adapter == null || !groupRowHasRoom(groupPos)) {
            // The header is off screen or there is no adapter, so the group collapses at once.
            return collapseGroup(groupPos);
        }
        // The group stays expanded for now; the refresh makes the list rebuild its rows, so the
        // group shows the dummy row that shrinks to 0.
        adapter.startAnimation(groupPos, false);
        adapter.notifyDataSetChanged();
        // The group is really collapsed when the animation ends.
        return isGroupExpanded(groupPos);
    }

    /**
     * Per-group animation state. height is the current animated height in pixels, and animator is
     * null when no animation runs.
     */
    private static class GroupInfo {
        boolean animating;
        boolean expanding;
        int height;
        ValueAnimator animator;
        DummyView dummyView;
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Keyed by group position, created on first use and never removed, so an entry follows a
         * position rather than the group data at it.
         */
        private final SparseArray<GroupInfo> groupInfo = new SparseArray<GroupInfo>();
        private AnimatedExpandableListView parent;

        /**
         * Gives the real row for a child; it is called for normal display and also, with a null
         * convertView, to build the rows drawn inside the dummy.
         */
        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild,
                                              View convertView, ViewGroup parent);

        /**
         * The true child count; getChildrenCount reports 1 instead while the group animates.
         */
        public abstract int getRealChildrenCount(int groupPosition);

        private GroupInfo getGroupInfo(int groupPosition) {
            GroupInfo info = groupInfo.get(groupPosition);
            if (info == null) {
                info = new GroupInfo();
                groupInfo.put(groupPosition, info);
            }
            return info;
        }

        private void startAnimation(int groupPosition, boolean expanding) {
            GroupInfo info = getGroupInfo(groupPosition);
            // A new request on the same group cancels the running animator; its cancelled flag
            // keeps its end callback from touching the state, and the null animator makes
            // getChildView build a fresh one.
            if (info.animator != null) {
                info.animator.cancel();
                info.animator = null;
            }
            info.animating = true;
            info.expanding = expanding;
        }

        /**
         * Once the flag is cleared, the group's next child requests return real rows again.
         */
        private void stopAnimation(int groupPosition) {
            GroupInfo info = getGroupInfo(groupPosition);
            info.animating = false;
            info.animator = null;
            info.dummyView = null;
        }

        @Override
        public final int getChildType(int groupPosition, int childPosition) {
            // Type 1 marks the dummy, so the list's recycler only passes a dummy back to the dummy
            // path and a real row back to the real path.
            return getGroupInfo(groupPosition).animating ? 1 : 0;
        }

        @Override
        public final int getChildTypeCount() {
            return 2;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            GroupInfo info = getGroupInfo(groupPosition);
            // During an animation the whole group is one row.
            return info.animating ? 1 : getRealChildrenCount(groupPosition);
        }

        @Override
        public final View getChildView(final int groupPosition, int childPosition, boolean isLastChild,
                                       View convertView, ViewGroup parentView) {
            final GroupInfo info = getGroupInfo(groupPosition);
            if (!info.animating) {
                // A recycled dummy is dropped, so getRealChildView only ever gets views of its own
                // making.
                return getRealChildView(groupPosition, childPosition, isLastChild,
                        convertView instanceof DummyView ? null : convertView, parentView);
            }
            DummyView dummy = convertView instanceof DummyView ? (DummyView) convertView : new DummyView(parentView.getContext());
            // The layout height of 0 is only a placeholder; the real height comes from
            // DummyView.onMeasure reading info.height.
            dummy.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            // A reused dummy is refilled from scratch on every bind.
            dummy.clearViews();
            int width = parentView.getWidth();
            int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int total = 0;
            int count = getRealChildrenCount(groupPosition);
            // Rows are built only until they fill the list's height, since more could not be seen;
            // e.g. rows of 100 px in a 450 px list stop after 5, with total 500.
            for (int i = 0; i < count && total < parentView.getHeight(); i++) {
                View child = getRealChildView(groupPosition, i, i == count - 1, null, parentView);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // A positive layout height is measured exactly; wrap-content, match-parent or
                // missing params are measured without a height limit.
                int heightSpec = lp != null && lp.height > 0
                        ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(widthSpec, heightSpec);
                total += child.getMeasuredHeight();
                dummy.addFakeView(child);
            }
            info.dummyView = dummy;
            dummy.info = info;
            // Only the first bind of an animation starts the animator; later binds refresh the
            // dummy's rows while the running animator keeps its range.
            if (info.animator == null) {
                // Expanding runs from 0 to total, collapsing from total to 0; e.g. with total 500,
                // a collapse starts at 500.
                final int from = info.expanding ? 0 : total;
                final int to = info.expanding ? total : 0;
                // The start value is stored before the first frame, so the dummy's first measure
                // already uses it.
                info.height = from;
                ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(ANIMATION_DURATION);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame stores the new height and relays out the dummy, which grows
                        // or shrinks its row in the list.
                        info.height = (Integer) animation.getAnimatedValue();
                        if (info.dummyView != null) {
                            info.dummyView.requestLayout();
                        }
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    // ValueAnimator calls onAnimationEnd after onAnimationCancel too; the flag
                    // stops a cancelled run from clearing state that a newer animation now owns.
                    private boolean cancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (cancelled) {
                            return;
                        }
                        // The direction is kept aside because a finished collapse must still close
                        // the group for real.
                        boolean expanding = info.expanding;
                        stopAnimation(groupPosition);
                        if (!expanding && parent != null) {
                            // Only now does the group actually collapse, after its state was
                            // cleared.
                            parent.collapseGroup(groupPosition);
                        }
                        // Makes the list ask for the group's children again, so the real rows, or
                        // none after a collapse, replace the dummy.
                        notifyDataSetChanged();
                    }
                });
                info.animator = animator;
                animator.start();
            }
            return dummy;
        }
    }

    /** The stand-in row: draws the group's real child rows one under another, cut to the animated height. */
    private static class DummyView extends View {
        /**
         * The real rows, drawn by hand one under another; they are never attached to a parent.
         */
        private final List<View> views = new ArrayList<View>();
        /**
         * Points at the group's animated height; null until getChildView sets it, and the view
         * then measures to zero height.
         */
        private GroupInfo info;

        DummyView(Context context) {
            super(context);
        }

        void addFakeView(View child) {
            // Laying the row out at its measured size gives it the width and height that draw and
            // the stacking in onDraw rely on.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            views.add(child);
        }

        void clearViews() {
            views.clear();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width follows the spec; the height is the animated height, never below 0.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), info == null ? 0 : Math.max(0, info.height));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            // Clipping to the current, possibly partial height cuts off rows below it.
            canvas.clipRect(0, 0, getWidth(), getHeight());
            int top = 0;
            for (View v : views) {
                canvas.save();
                canvas.translate(0, top);
                v.draw(canvas);
                canvas.restore();
                top += v.getHeight();
                // Rows past the bottom are skipped, since the clip would hide them anyway.
                if (top > getHeight()) {
                    break;
                }
            }
            canvas.restore();
        }
    }
}
