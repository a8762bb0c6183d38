package com.minonix.iportal.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * Swipe-left gesture on list items that reveals a delete button
 */

@TargetApi(12)
public class ListViewSwipeGesture implements View.OnTouchListener {
	// Cached ViewConfiguration and system-wide constant values
	private int mSlop;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;

	private int mListViewWidth = 1; // values below 2 mean the width is not measured yet
	// the assigned value is just for initiation. later it is assigned with a
	// correct number.
	private int smallWidth = 1;
	private int textwidth = 1;
	String TextColor = "#FFFFFF";
	String RangeOneColor = "#FFD060";
	private int textheight = 1;

	// Fixed properties
	private ListView mListView;

	public String HalfColor;

	public String HalfText;

	private ViewGroup itemView;
	private TextView itemDeleteView;
	// Transient properties
	private float mDownX;
	private boolean mSwiping;
	private VelocityTracker mVelocityTracker;

	static TouchCallbacks tcallbacks;
	private ViewGroup mDownView; // the current item
	private ViewGroup old_mDownView; // the item before

	private int temp_position;// the position of that we have click
	Activity activity;

	/**
	 * Callback invoked when the revealed delete button of an item is clicked.
	 */
	public interface TouchCallbacks {
		void textViewClick(int position);
	}

	public ListViewSwipeGesture(ListView listView, TouchCallbacks callbacks,
			Activity activity) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		mSlop = vc.getScaledTouchSlop();
		// Sixteen times the system minimum, so only a fast horizontal flick counts as a fling when
		// the drag itself is shorter than smallWidth.
		mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		mListView = listView;
		this.activity = activity;
		tcallbacks = callbacks;
		getResourcesValues();

	}

	private void getResourcesValues() {
		HalfColor = RangeOneColor;
		HalfText = activity.getResources().getString(R.string.article_delete);
	}

	@SuppressLint("ResourceAsColor")
	@Override
	@TargetApi(12)
	public boolean onTouch(View view, MotionEvent motionEvent) {

		// The list has width 0 until laid out, so the sizes are derived on the first touch after
		// layout; e.g. a 700 px list gives smallWidth 100 and textwidth 233.
		if (mListViewWidth < 2) {
			mListViewWidth = mListView.getWidth();
			smallWidth = mListViewWidth / 7;
			textwidth = mListViewWidth / 3;
		}

		int smallWidth = this.smallWidth;

		switch (motionEvent.getActionMasked()) {

		case MotionEvent.ACTION_DOWN:
			// 计算按下位置listview中的position
			Rect frame = new Rect();
			int childCount = mListView.getChildCount();
			// 计算listview各项在屏幕中的坐标
			final int[] location = new int[2];
			mListView.getLocationOnScreen(location);
			// 计算触摸位置在listview中的位置
			final int x = (int) motionEvent.getRawX() - location[0];
			final int y = (int) motionEvent.getRawY() - location[1];
			// 计算子item
			for (int i = 0; i < childCount; i++) {
				ViewGroup child = (ViewGroup) mListView.getChildAt(i);
				child.getHitRect(frame);
				if (frame.contains(x, y)) {
					itemView = child;
					mDownView = (ViewGroup) itemView
							.findViewById(R.id.list_display_view_container);

					// Only one child means no delete view has been added to this item yet; this
					// keeps each item to a single delete view.
					if (itemView.getChildCount() == 1) {
						textheight = itemView.getHeight()
								- itemView.getPaddingBottom()
								- itemView.getPaddingTop();
						setBackGroundforList();
					}
					// Touching a different item while one is open only closes the open one and
					// consumes nothing else of this gesture.
					if (old_mDownView != null) {
						if (mDownView != old_mDownView) {
							resetListItem(old_mDownView);
							old_mDownView = null;
							return false;
						}
					}
					break;
				} else {
					continue;
				}
			}

			if (mDownView != null) {

				mDownX = motionEvent.getRawX();
				mVelocityTracker = VelocityTracker.obtain();
				mVelocityTracker.addMovement(motionEvent);
			} else {
				mDownView = null;
			}
			// our position setting is here.

			temp_position = mListView.pointToPosition((int) motionEvent.getX(),
					(int) motionEvent.getY());
			// The down event is forwarded so the list still sees it for clicks and scrolling.
			view.onTouchEvent(motionEvent);
			return true;

		case MotionEvent.ACTION_UP:
			if (mVelocityTracker == null) {
				break;
			}

			float deltaX = motionEvent.getRawX() - mDownX;
			mVelocityTracker.addMovement(motionEvent);
			mVelocityTracker.computeCurrentVelocity(1000);

			float velocityX = mVelocityTracker.getXVelocity();
			float absVelocityX = Math.abs(velocityX);
			float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
			boolean dismiss = false;
			boolean dismissRight = false;
			// A drag longer than one seventh of the list width counts as a swipe whatever the
			// speed.
			if (Math.abs(deltaX) > smallWidth) {
				dismiss = true;
				dismissRight = deltaX > 0;
			} else if (mMinFlingVelocity <= absVelocityX
					&& absVelocityX <= mMaxFlingVelocity
					&& absVelocityY < absVelocityX) {
				// dismiss only if flinging in the same direction as dragging
				dismiss = (velocityX < 0) == (deltaX < 0);
				dismissRight = mVelocityTracker.getXVelocity() > 0;
			}

			// Only a leftward gesture can open the item; any rightward or too-weak gesture snaps
			// it back.
			if (deltaX < 0 && dismiss) {

				mListView.setDrawSelectorOnTop(false);

				if (dismiss && !dismissRight && deltaX <= -smallWidth) {
					fullSwipeTrigger();
				} else {
					resetListItem(mDownView);
				}
			} else {
				resetListItem(mDownView);
			}

			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDownX = 0;
			mDownView = null;
			mSwiping = false;
			break;

		case MotionEvent.ACTION_MOVE:
			float delta_X = (motionEvent.getRawX() - mDownX);
			if (mVelocityTracker == null) {
				break;
			}

			mVelocityTracker.addMovement(motionEvent);

			// Past the touch slop the gesture becomes a swipe, and the list gets a cancel so it
			// stops scrolling and drops the pressed state.
			if (Math.abs(delta_X) > mSlop) {
				mSwiping = true;
				mListView.requestDisallowInterceptTouchEvent(true);

				MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
				cancelEvent.setAction(MotionEvent.ACTION_CANCEL
						| (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
				mListView.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
			}

			if (mSwiping && delta_X < 0) {
				// Translation stops growing at textwidth, so the item never slides further than
				// the delete button is wide.
				if (-delta_X < textwidth) {
					mDownView.setTranslationX(delta_X);
				}
				// A rightward move during a swipe closes the item again.
				return false;
			} else if (mSwiping) {
				resetListItem(mDownView);
			}
			break;
		}

		return false;
	}

	@SuppressLint("ResourceType")
	private void setBackGroundforList() {

		itemDeleteView = new TextView(activity.getApplicationContext());
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		itemDeleteView.setId(111111);
		itemDeleteView.setLayoutParams(param);
		itemDeleteView.setGravity(Gravity.CENTER_HORIZONTAL);
		itemDeleteView.setText(HalfText);
		itemDeleteView.setWidth(textwidth);
		// The top padding of a quarter of the height pushes the horizontally centred text down
		// toward the middle.
		itemDeleteView.setPadding(0, textheight / 4, 0, 0);
		itemDeleteView.setHeight(textheight);
		itemDeleteView.setBackgroundColor(Color.parseColor(HalfColor));
		itemDeleteView.setTextColor(Color.parseColor(TextColor));
		// Index 0 puts the delete view behind the item content, so it shows only where the content
		// slides away.
		itemView.addView(itemDeleteView, 0);

	}

	// to reset the current item to its original condition
	private void resetListItem(View v) {
		// When the reset animation ends, the view at index 0, which is the delete view, is removed
		// again.
		final ViewGroup item = (ViewGroup) v.getParent();
		v.animate().translationX(0).alpha(1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						if (item.getChildCount() > 1) {
							item.removeViewAt(0);
						}
					}
				});
	}

	// slides the item open to reveal the delete button
	private void fullSwipeTrigger() {
		// Remembered so the next touch on another item closes this one first.
		old_mDownView = mDownView;

		int textwidth = this.textwidth;

		mDownView.animate().translationX(-textwidth).setDuration(300)
				.setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationStart(Animator animation) {
						super.onAnimationStart(animation);

					}

					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						// The click listener is set only after the slide finishes, so a tap during
						// the animation does nothing.
						itemDeleteView.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// temp_position is the position captured on the last ACTION_DOWN.
								tcallbacks.textViewClick(temp_position);
							}
						});

					}
				});
	}
}
