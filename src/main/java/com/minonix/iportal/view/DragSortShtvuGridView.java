/*
 * A GridView whose cells are moved by the platform drag-and-drop framework, animating the other
 * cells into place while the drag moves and reporting the final move to an OnReorderingListener.
 * When the app-wide AppEdit flag is on, onTouchEvent starts a drag from the pressed cell and
 * passes the cell position as local state. The drag listener keeps an IntegerArray that maps
 * display slots to child indices, and it shifts both the views and that mapping each time the
 * pointer reaches a new cell. The last child is never a drag source or target. Short taps are
 * reported as item clicks, either from onTouchEvent or when a drag ends.
 */
package com.minonix.iportal.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;

import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;

public class DragSortShtvuGridView extends GridView {

    private final static String TAG = "drag-sort-gridview";
    private final static boolean DEBUG_LOG = false;
    private static final SparseArray<String> DRAG_EVENT_ACTION = null;

    public interface OnReorderingListener {
        void onReordering(int fromPosition, int toPosition);
    }

    public void setDragReorderListener(int savePid, DragReorderListener listener) {
        mDragReorderListener = listener;
    }

    private boolean outGridviewSide = false;
    private int outOldPoint = 0;
    private DragReorderListener mDragReorderListener;
    protected int lastDraggingPosition;
    protected OnReorderingListener onReorderingListener;
    /**
     * Created fresh at each ACTION_DRAG_STARTED; getView dereferences it, so any call before the
     * first drag starts would fail.
     */
    protected IntegerArray reorderingPositions;
    /**
     * Set when a shift starts and cleared by MoveViewAnimationListener when a move animation ends;
     * while it is set, location events cause no new shifts.
     */
    protected boolean movingChildViews = false;
    private static long lastClickTime;
    private Animation fadeOutAnimation;

    @TargetApi(11)
    public DragSortShtvuGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.setOnDragListener(dragListener);
    }

    public DragSortShtvuGridView(Context context) {
        this(context, null);
    }

    public DragSortShtvuGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * A huge AT_MOST height makes the GridView measure every row. The shift by 2 keeps the size
     * inside the bits a MeasureSpec reserves for size, because the top two bits hold the mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Expand to full content height so the grid doesn't scroll on its own
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnReorderingListener(OnReorderingListener listener) {
        this.onReorderingListener = listener;

    }

    /**
     * Moves the cell in slot reorderFromPosition to slot reorderToPosition: each slot in between
     * is animated one step toward the freed slot, and the dragged cell is laid out at once in the
     * target's bounds. Example: from 4 to 1 captures slot 1's bounds, runs moveView(1,2), (2,3)
     * and (3,4), then lays out slot 4's cell at slot 1. Slots are resolved through
     * reorderingPositions, so this must run before reorderingPositions.reorder for the same move.
     */
    protected void reorderViews(int reorderFromPosition, int reorderToPosition) {
        if (reorderFromPosition == reorderToPosition) {
            return;
        }
        View reorderFromChild = getView(reorderFromPosition);
        View reorderToChild = getView(reorderToPosition);

        Rect newReorderFromRect = new Rect();
        if (reorderToPosition < reorderFromPosition) { // move up

            // The target bounds are read before any move; the shifted views are only relaid out
            // when their animations end.
            getLayout(reorderToChild, newReorderFromRect);

            for (int i = reorderToPosition; i < reorderFromPosition; i++) {
                moveView(i, i + 1);
            }

        } else { // move down

            getLayout(reorderToChild, newReorderFromRect);

            for (int i = reorderToPosition; i > reorderFromPosition; i--) {
                moveView(i, i - 1);
            }
        }

        reorderFromChild.layout(newReorderFromRect.left, newReorderFromRect.top, newReorderFromRect.right,
                newReorderFromRect.bottom);
    }

    /**
     * Animates the cell of slot fromPosition to where slot toPosition's cell is, over 150 ms. The
     * animation only draws the view offset, and fill before and after keep that offset on screen
     * until MoveViewAnimationListener lays the view out for real.
     */
    private void moveView(int fromPosition, int toPosition) {

        View originalView = getView(fromPosition);
        View movedView = getView(toPosition);

        Rect originalReorderOfOriginalView = new Rect();
        getLayout(originalView, originalReorderOfOriginalView);

        Rect newReorderOfOriginalView = new Rect();
        getLayout(movedView, newReorderOfOriginalView);

        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, newReorderOfOriginalView.left - originalReorderOfOriginalView.left, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, newReorderOfOriginalView.top - originalReorderOfOriginalView.top);
        translateAnimation.setDuration(150L);
        translateAnimation.setFillEnabled(true);
        translateAnimation.setFillBefore(true);
        translateAnimation.setFillAfter(true);

        // The destination coordinates are read now, while the other view still sits at its old
        // place.
        translateAnimation.setAnimationListener(new MoveViewAnimationListener(originalView, movedView.getLeft(), movedView.getTop()));
        originalView.startAnimation(translateAnimation);
    }

    private void getLayout(View v, Rect rect) {
        rect.set(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /**
     * getChildAt indexes only on-screen children, so the mapped child index is offset by the first
     * visible position. Positions at or past the adapter count get a new detached View, so layout
     * and animation calls on it change nothing on screen.
     */
    private View getView(int position) {
        if (position >= getAdapter().getCount())
            return new View(getContext());

        return getChildAt(reorderingPositions.get(position) - getFirstVisiblePosition());
    }

    /**
     * Returns true for every event so the grid keeps receiving events for the whole drag.
     */
    private View.OnDragListener dragListener = new View.OnDragListener() {
        @Override
        @TargetApi(11)
        public boolean onDrag(View v, DragEvent event) {
            final int action = event.getAction();
            int posX = Math.round(event.getX());
            int posY = Math.round(event.getY());
            switch (action) {
                // Resets the slot mapping to identity, takes the dragged slot from the local state
                // and fades that cell out unless it is the last child. outGridviewSide starts true
                // and is cleared only by a drop that lands on a cell.
                case DragEvent.ACTION_DRAG_STARTED:
                    clickMyself = true;
                    outGridviewSide=true;
                    reorderingPositions = new IntegerArray(getAdapter().getCount());
                    lastDraggingPosition = (int) event.getLocalState();
                    if (fadeOutAnimation == null) {
                        fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
                    }
                    // outOldPoint holds the last slot that was hovered or dragged from, other than
                    // the last child.
                    if (lastDraggingPosition != getChildCount() - 1)
                        outOldPoint = lastDraggingPosition;

                    clickOldCell = lastDraggingPosition;
                    if (outOldPoint != -1) {

                        if (lastDraggingPosition != getChildCount() - 1)
                            getView(lastDraggingPosition).startAnimation(fadeOutAnimation);
                    }
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:

                    break;

                case DragEvent.ACTION_DRAG_LOCATION:
                    Log.e("ACTION_DRAG_LOCATION", "ACTION_DRAG_LOCATION" + pointToPosition(posX, posY) + ":" + (int) event.getLocalState());
                    // Location events that arrive while a shift is animating are dropped, so the
                    // cells move at most one step per animation.
                    if (!movingChildViews) {
                        Log.e("ACTION_DRAG_LOCATION", "A");
                        int newPosition = pointToPosition(posX, posY);
                        // pointToPosition gives the child under the pointer, and getValueIndex
                        // finds the slot that child now holds. Example: after slot 1 moved to slot
                        // 3 the mapping is [0,2,3,1,…], so hovering child 1 gives slot 3.
                        int newReoderingPosition = newPosition == -1 ? -1 : reorderingPositions.getValueIndex(newPosition);

                        if (posX > 0 && posY > 0 && posX < getWidth() && posY < getHeight() && newPosition != -1 && newReoderingPosition != -1) {
                            if (newReoderingPosition != getChildCount() - 1) {
                                outOldPoint = newReoderingPosition;
                            }
                            if (-1 != newReoderingPosition && lastDraggingPosition != newReoderingPosition && newReoderingPosition!=getChildCount() - 1) {

                                // The views are moved with the old mapping, then the mapping is
                                // updated, then the dragged slot follows; reversing the first two
                                // would resolve the wrong children.
                                reorderViews(lastDraggingPosition, newReoderingPosition);
                                reorderingPositions.reorder(lastDraggingPosition, newReoderingPosition);
                                lastDraggingPosition = newReoderingPosition;
                                // Any real move cancels the tap-on-self check made at drag end.
                                clickMyself = false;
                                movingChildViews = true;
                            }
                        }

                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    // empty if you don't need to react
                    break;
                case DragEvent.ACTION_DROP:
                    Log.e("ACTION_DROP", "ACTION_DROP" + pointToPosition(posX, posY) + ":" + (int) event.getLocalState());
                    int newPosition = pointToPosition(posX, posY);
                    if (newPosition != -1)
                        outGridviewSide = false;
                    movingChildViews = false;
                    if (posX > 0 && posY > 0 && posX < getWidth() && posY < getHeight() && newPosition != -1) {
                        int newReoderingPosition = newPosition == -1 ? -1 : reorderingPositions.getValueIndex(newPosition);

                        if (newReoderingPosition != -1) {
                            if (newReoderingPosition != getChildCount() - 1)
                                outOldPoint = newReoderingPosition;
                            // Removes the fade-out from the dragged cell at its final slot.
                            getView(lastDraggingPosition).clearAnimation();
                            Log.e("ACTION_DROP", "lastDraggingPosition1" + lastDraggingPosition);
                            if (onReorderingListener != null) {
                                final int originalPosition = (int) event.getLocalState();
                                // A drop back on the starting slot stores that slot in
                                // clickNewCell so ACTION_DRAG_ENDED can treat the gesture as a
                                // tap.
                                if (newReoderingPosition == originalPosition) {
                                    clickNewCell =  outOldPoint;
                                }
                                if (newReoderingPosition != -1 && newReoderingPosition != originalPosition && newReoderingPosition != getChildCount() - 1) {
                                    clickMyself = false;
                                    // Reports the slot the drag began in and the slot where it was
                                    // dropped.
                                    onReorderingListener.onReordering(originalPosition, newReoderingPosition);

                                }
                            }

                        }

                    }

                    break;
                case DragEvent.ACTION_DRAG_ENDED:

                    Log.e("ACTION_DRAG_ENDED", "ACTION_DRAG_ENDED" + pointToPosition(posX, posY) + ":" + (int) event.getLocalState());
                    // outOldPoint is -1 only if a drop or location event found no matching slot
                    // earlier, and then nothing more is done.
                    if (outOldPoint == -1)
                        break;

                    // A click is reported when the drag returned to its own cell with no move and
                    // the press recorded at ACTION_CANCEL lasted under 200 ms while indexAppEdit
                    // is set, or when the drag started from the last child.
                    if ((clickNewCell == clickOldCell && clickMyself && timedGone < 200 && SeuMobileApplication.indexAppEdit) || clickOldCell == getChildCount() - 1) {
                        if (mDragReorderListener != null)
                            mDragReorderListener.onItemClicked(clickOldCell);
                    }

                    // outGridviewSide is reset only by an ACTION_DROP on a cell, so this path goes
                    // on only when the drag ended without such a drop. In that case the last
                    // hovered slot is reported as the new position.
                    if ((posX > 0 && posY > 0 && posX < getWidth() && posY < getHeight()) || !outGridviewSide) {
                        // A drag that ended with x or y at or below zero still clears the fade on
                        // the last hovered slot.
                        if (!(posX > 0 && posY > 0)) {
                            getView(outOldPoint).clearAnimation();
                        }
                        break;
                    }
                    Log.e("ACTION_DROP", "lastDraggingPosition2" + lastDraggingPosition);
                    getView(outOldPoint).clearAnimation();

                    if (onReorderingListener != null) {
                        final int originalPosition = (int) event.getLocalState();
                        // The reported move needs a hovered slot that differs from the start, and
                        // neither position may equal the child count.
                        if (outOldPoint != -1 && outOldPoint!=originalPosition && originalPosition != getChildCount() && outOldPoint != getChildCount())
                            onReorderingListener.onReordering(originalPosition, outOldPoint);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Maps display slots to child indices: data[slot] is the child now shown in that slot, and it
     * starts as the identity.
     */
    private class IntegerArray {

        private int[] data;
        public IntegerArray(int size) {
            data = new int[size];
            for (int i = 0; i < size; i++) {
                data[i] = i;
            }
        }
        public int get(int index) {
            return data[index];
        }

        /**
         * Takes the value out of reorderFromPosition and inserts it at reorderToPosition, shifting
         * the values in between by one. Example: [0,1,2,3,4] with reorder(1,3) becomes
         * [0,2,3,1,4], and reorder(3,1) changes it back.
         */
        public void reorder(int reorderFromPosition, int reorderToPosition) {

            if (reorderFromPosition == reorderToPosition) {
                return;
            }

            if (reorderFromPosition < reorderToPosition) { // moving views down

                int firstValue = data[reorderFromPosition];

                for (int i = reorderFromPosition; i < reorderToPosition; i++) {
                    data[i] = data[i+1];
                }

                data[reorderToPosition] = firstValue;

            } else { // moving views up

                int firstValue = data[reorderFromPosition];

                for (int i = reorderFromPosition; i > reorderToPosition; i--) {
                    data[i] = data[i-1];
                }

                data[reorderToPosition] = firstValue;
            }

        }

        // Find the index of given value
        public int getValueIndex(int value) {

            for (int i = 0; i < data.length; i++) {
                if (value == data[i]) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            for(int i : data) {
                sb.append(Integer.toString(i)).append(",");
            }
            sb.append("]");
            return sb.toString();
        }

    }

    /**
     * Completes a move animation by laying its view out at the stored coordinates.
     */
    private class MoveViewAnimationListener implements Animation.AnimationListener {

        private View target;
        private int newX = 0;
        private int newY = 0;

        public MoveViewAnimationListener(View target, int newX, int newY) {
            this.target = target;
            this.newX = newX;
            this.newY = newY;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Keeps the view's current size at the new origin; clearing the animation then drops
            // the fill-after offset so the view is not drawn shifted a second time.
            target.layout(newX, newY, newX + target.getWidth(), newY + target.getHeight());
            target.clearAnimation();
            // With several views animating, the first one to finish clears the flag and lets the
            // next location event shift again.
            movingChildViews = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }


    /**
     * Time of the last ACTION_DOWN; ACTION_MOVE in edit mode sets it to zero, so the elapsed time
     * at ACTION_UP becomes far too large to count as a tap.
     */
    private long touchTime = 0;
    /**
     * Press length measured at ACTION_CANCEL, read by the click check at drag end.
     */
    private long timedGone = 0;
    private boolean clickMyself = true;
    private double touchDownX=0,touchDownY=0;
    /**
     * Set when a press in edit mode lands on the last child or on no cell, so that the press can
     * still click the last child.
     */
    private boolean clickLastCell = false;
    /**
     * Cell where the press or drag began; -1 when there is none.
     */
    private int clickOldCell = -1;
    private int clickNewCell = -1;

    /**
     * Tracks presses to tell taps from drags, starts drags in edit mode and then passes every
     * event to GridView.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchTime = System.currentTimeMillis();
                touchDownX = ev.getX();
                touchDownY = ev.getY();
                clickLastCell = false;
                clickOldCell  = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (SeuMobileApplication.AppEdit) {
                    int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                    if (position != -1 && position != getChildCount() - 1) {
                        // The position passed here as local state is the value the drag listener
                        // reads back as the dragged slot.
                        getChildAt(position).startDrag(null, new View.DragShadowBuilder(getChildAt(position)), position, 0);
                    }else{
                        clickLastCell = true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (SeuMobileApplication.AppEdit) {
                    touchTime = 0;
                }

                break;
            case MotionEvent.ACTION_UP:
                // A tap must move less than 10 px, counting x and y distance together.
                if(Math.abs(touchDownX-ev.getX())+Math.abs(touchDownY-ev.getY())<10) {
                    // Tap window is 200 ms normally and 500 ms in edit mode. Example: in edit
                    // mode, a release after 300 ms having moved 4 px clicks the cell under the
                    // finger.
                    if ((!SeuMobileApplication.AppEdit && System.currentTimeMillis() - touchTime < 200)  || (SeuMobileApplication.AppEdit && System.currentTimeMillis() - touchTime < 500)){
                        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                        if (position != -1) {
                            if (mDragReorderListener != null)
                                mDragReorderListener.onItemClicked(position);
                        }
                    }else{
                        // A press on the last cell that is too long, or whose time was zeroed by a
                        // move, still clicks the last child.
                        if (clickLastCell) {
                            if (mDragReorderListener != null)
                                mDragReorderListener.onItemClicked(getChildCount()-1);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                timedGone = (System.currentTimeMillis() - touchTime);
                break;
            default:

                break;
        }

        return super.onTouchEvent(ev);
    }
    /**
     * A down event that comes within 500 ms of the last accepted one is consumed here and reaches
     * neither onTouchEvent nor the children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (isFastDoubleClick()) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);

    }

    /**
     * lastClickTime is static, so all instances share it, and it changes only when a down is
     * accepted. Example: downs at 0, 400 and 800 ms are accepted, rejected (400 − 0 = 400) and
     * accepted (800 − 0 = 800). A negative gap, as from a clock set back, counts as not fast and
     * resets the time.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 <= timeD && timeD <= 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
