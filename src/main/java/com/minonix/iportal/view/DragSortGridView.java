/*
 * onTouchEvent records which cell a press lands on in downPosition, and may start a drag from it.
 * The drag listener accepts only a drag whose local state equals that position. During the drag,
 * cells move on screen with animations rather than through the adapter, while slots records which
 * original cell now sits in each slot. The single move from originalPosition to
 * lastDraggingPosition is reported at the drop, or at the drag's end if there was no drop. The
 * grid itself only restores alpha and clears animations, so changing the data is left to the
 * listeners.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;

import com.minonix.iportal.SeuMobileApplication;

/**
 * The home-page app grid, reordered by drag and drop (after DragSortShtvuGridView). A drag is
 * started by a caller (View.startDrag with the cell's position as local state, e.g. on a long
 * press) or by the grid itself when the finger moves on a cell in edit mode
 * (SeuMobileApplication.indexAppEdit). While dragging, the other cells slide aside; on the drop
 * the move is reported to the OnReorderingListener and the DragReorderListener. The last cell
 * (the "add" tile) never moves. The grid takes its full height, without scrolling.
 */
public class DragSortGridView extends GridView {

    public interface OnReorderingListener {
        void onReordering(int fromPosition, int toPosition);
    }

    private OnReorderingListener onReorderingListener;
    private DragReorderListener dragReorderListener;
    /**
     * 0 means no delete button is checked.
     */
    private int deleteViewId;

    /**
     * Index is a slot on screen, value is the adapter position of the cell shown there; null
     * outside a drag.
     */
    private int[] slots;
    /**
     * The dragged cell's adapter position when the drag started; lastDraggingPosition is the slot
     * it now occupies.
     */
    private int originalPosition = -1;
    private int lastDraggingPosition = -1;
    /**
     * Set by ACTION_DROP, so that ACTION_DRAG_ENDED does not report the same move a second time.
     */
    private boolean dropped;
    /**
     * True while a slide animation runs; location events are ignored meanwhile so slots and the
     * cells on screen stay in step.
     */
    private boolean movingChildViews;

    private final int touchSlop;
    private float downX, downY;
    private long downTime;
    private int downPosition = -1;
    /**
     * Set once this gesture has started a drag, so later moves start no second drag and the lift
     * is not taken as a click.
     */
    private boolean dragStartedHere;

    public DragSortGridView(Context context) {
        this(context, null);
    }

    public DragSortGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragSortGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnDragListener(dragListener);
    }

    /** deleteViewId: the id of a cell's delete button; a touch on it never starts a drag. */
    public void setDragReorderListener(int deleteViewId, DragReorderListener listener) {
        this.deleteViewId = deleteViewId;
        this.dragReorderListener = listener;
    }

    public void setOnReorderingListener(OnReorderingListener listener) {
        this.onReorderingListener = listener;
    }

    /** Whether cells may be dragged by touch now. */
    protected boolean isEditing() {
        return SeuMobileApplication.indexAppEdit;
    }

    /** Whether the cell at this position keeps its place. */
    protected boolean isFixed(int position) {
        // The last adapter position is fixed, and nothing is fixed when there is no adapter;
        // during a drag it is called with a slot number.
        return getAdapter() != null && position == getAdapter().getCount() - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An AT_MOST limit this large lets GridView measure every row, so the grid is as tall as
        // its content. Shifting by 2 keeps the size within the bits MeasureSpec keeps for a size.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    private View cellAt(int slot) {
        // slots[slot] is the original cell now shown in that slot.
        return getChildAt(slots[slot] - getFirstVisiblePosition());
    }

    /**
     * Linear search; returns -1 if the cell is not found.
     */
    private int slotOf(int cell) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == cell) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes the value at from and reinserts it at to, shifting the rest, e.g. {0,1,2,3} from 1
     * to 3 gives {0,2,3,1}.
     */
    private void moveInArray(int from, int to) {
        int value = slots[from];
        if (from < to) {
            System.arraycopy(slots, from + 1, slots, from, to - from);
        } else {
            System.arraycopy(slots, to, slots, to + 1, from - to);
        }
        slots[to] = value;
    }

    /** Slides the cells between the two slots one place towards the dragged cell's old slot. */
    private void reorderViews(int from, int to) {
        View dragged = cellAt(from);
        View target = cellAt(to);
        if (dragged == null || target == null) {
            return;
        }
        // The target's bounds are taken before the slides start, because the dragged cell is
        // placed there at once.
        Rect targetRect = new Rect(target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
        if (to < from) {
            // Moving back, each cell in between slides one slot forward; moving ahead, one slot
            // back.
            for (int i = from - 1; i >= to; i--) {
                moveView(i, i + 1);
            }
        } else {
            for (int i = from + 1; i <= to; i++) {
                moveView(i, i - 1);
            }
        }
        // The dragged cell jumps to the target's place without animation.
        dragged.layout(targetRect.left, targetRect.top, targetRect.right, targetRect.bottom);
    }

    private void moveView(int fromSlot, int toSlot) {
        final View view = cellAt(fromSlot);
        View place = cellAt(toSlot);
        if (view == null || place == null) {
            return;
        }
        final int newLeft = place.getLeft();
        final int newTop = place.getTop();
        // The offsets are relative to the cell's current layout, aiming at the neighbour's
        // top-left corner.
        TranslateAnimation animation = new TranslateAnimation(0, newLeft - view.getLeft(), 0, newTop - view.getTop());
        animation.setDuration(150L);
        // fillAfter holds the cell at its end point until onAnimationEnd makes the move real
        // through layout.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The cell is laid out at its new place before the animation is cleared, so it
                // neither snaps back nor gets offset twice.
                view.layout(newLeft, newTop, newLeft + view.getWidth(), newTop + view.getHeight());
                view.clearAnimation();
                movingChildViews = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        movingChildViews = true;
        view.startAnimation(animation);
    }

    private void report(int from, int to) {
        // Nothing is reported when no drag started, or when the cell ends where it began.
        if (from < 0 || to < 0 || from == to) {
            return;
        }
        if (onReorderingListener != null) {
            onReorderingListener.onReordering(from, to);
        }
        if (dragReorderListener != null) {
            dragReorderListener.onReorder(from, to);
        }
    }

    private final OnDragListener dragListener = new OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED: {
                    // Only a drag of a cell this grid was touched on is ours (the pages of a
                    // pager each hold a grid, and all of them see every drag).
                    if (!(event.getLocalState() instanceof Integer) || getAdapter() == null
                            || (Integer) event.getLocalState() != downPosition) {
                        return false;
                    }
                    // Slots start as the identity, with every cell in its own place.
                    int count = getAdapter().getCount();
                    slots = new int[count];
                    for (int i = 0; i < count; i++) {
                        slots[i] = i;
                    }
                    originalPosition = (Integer) event.getLocalState();
                    lastDraggingPosition = originalPosition;
                    dropped = false;
                    movingChildViews = false;
                    View dragged = originalPosition < count ? cellAt(originalPosition) : null;
                    if (dragged != null) {
                        dragged.setAlpha(0.3f);
                    }
                    // Accepting here is what makes the grid receive the rest of this drag's
                    // events.
                    return true;
                }
                case DragEvent.ACTION_DRAG_LOCATION: {
                    if (movingChildViews || slots == null) {
                        break;
                    }
                    // Cells only move on screen, so the child under the finger still has its
                    // original position; slotOf turns it into the slot it occupies now.
                    int cell = pointToPosition((int) event.getX(), (int) event.getY());
                    int slot = cell == INVALID_POSITION ? -1 : slotOf(cell);
                    // Nothing happens over the cell's own slot, a gap, or a fixed slot.
                    if (slot != -1 && slot != lastDraggingPosition && !isFixed(slot)) {
                        // reorderViews reads slots through cellAt, so it must run before
                        // moveInArray changes them.
                        reorderViews(lastDraggingPosition, slot);
                        moveInArray(lastDraggingPosition, slot);
                        lastDraggingPosition = slot;
                    }
                    break;
                }
                case DragEvent.ACTION_DROP:
                    dropped = true;
                    movingChildViews = false;
                    report(originalPosition, lastDraggingPosition);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    if (slots == null) {
                        break;
                    }
                    // Undoes the dimming and drops any held slide offsets on every visible cell.
                    for (int i = 0; i < getChildCount(); i++) {
                        getChildAt(i).clearAnimation();
                        getChildAt(i).setAlpha(1f);
                    }
                    // Dropped outside the grid: the place the cell was last moved to still counts.
                    if (!dropped) {
                        report(originalPosition, lastDraggingPosition);
                    }
                    slots = null;
                    // With no net move nothing is reported, so a layout pass puts back any cells
                    // that slid away and returned.
                    if (lastDraggingPosition == originalPosition) {
                        requestLayout();
                    }
                    if (dragReorderListener != null) {
                        dragReorderListener.onDragEnded();
                    }
                    break;
                default:
                    break;
            }
            // Every other event is accepted as well.
            return true;
        }
    };

    /**
     * True only if the touch lies on a visible delete button of the cell; no id, no cell or a
     * hidden button gives false.
     */
    private boolean onDeleteView(int position, MotionEvent ev) {
        View child = getChildAt(position - getFirstVisiblePosition());
        View delete = child == null || deleteViewId == 0 ? null : child.findViewById(deleteViewId);
        if (delete == null || delete.getVisibility() != VISIBLE) {
            return false;
        }
        Rect r = new Rect();
        delete.getHitRect(r);
        // The hit rect is in the button's parent coordinates; adding the cell's offset places it
        // in the grid.
        r.offset(child.getLeft(), child.getTop());
        return r.contains((int) ev.getX(), (int) ev.getY());
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downTime = System.currentTimeMillis();
                // INVALID_POSITION when the press lands between cells; the drag listener also
                // matches drags against this value.
                downPosition = pointToPosition((int) downX, (int) downY);
                dragStartedHere = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // The distance is summed over both axes, e.g. with touchSlop 16, moves of 10 and 8
                // give 18 and start a drag.
                if (!dragStartedHere && isEditing() && downPosition != INVALID_POSITION && !isFixed(downPosition)
                        && Math.abs(ev.getX() - downX) + Math.abs(ev.getY() - downY) > touchSlop
                        && !onDeleteView(downPosition, ev)) {
                    View child = getChildAt(downPosition - getFirstVisiblePosition());
                    if (child != null) {
                        dragStartedHere = true;
                        // The cell's position goes in as the local state, which
                        // ACTION_DRAG_STARTED compares with downPosition.
                        child.startDrag(null, new DragShadowBuilder(child), downPosition, 0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // A short tap with little movement is a click on the cell.
                long limit = isEditing() ? 500 : 200;
                if (!dragStartedHere && Math.abs(downX - ev.getX()) + Math.abs(downY - ev.getY()) < touchSlop
                        && System.currentTimeMillis() - downTime < limit) {
                    // The clicked position is taken where the finger lifts, not where it went
                    // down.
                    int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (position != INVALID_POSITION && dragReorderListener != null) {
                        dragReorderListener.onItemClicked(position);
                    }
                }
                break;
            default:
                break;
        }
        // The event always reaches GridView's own handling as well, and its result is what gets
        // returned.
        return super.onTouchEvent(ev);
    }
}
