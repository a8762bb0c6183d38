/*
 * Turns raw touch events into single click, double click and long press callbacks for an item
 * drawn inside a host view. The host passes itself to onAttachView, where it is held weakly so
 * invalidate can redraw it and getContainer can reach it. onTouchEvent then follows a press from
 * ACTION_DOWN through MOVE, UP and CANCEL. Each down schedules a LongPress runnable after 1500 ms,
 * which movement, release or cancel flags off. Each still release either starts a 400 ms Click
 * runnable or raises its count, and when that runs it calls onClick for one tap or onDblClick for
 * two.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * 简单的Item基类
 *
 */
public abstract class BasicItem implements Item {
	private Click click;
	private WeakReference<View> container;

	private LongPress longPress;
	private float startX;
	private float startY;
	private boolean start;
	/**
	 * When false, onTouchEvent returns false at once, so the item never claims a gesture; the
	 * no-argument constructor leaves it false.
	 */
	private boolean acceptEvent;
	
	public BasicItem() {
		this(false);
	}

	public BasicItem(boolean acceptEvent) {
		this.acceptEvent = acceptEvent;
	}

	@Override
	public void onAttachView(View view) {
		container = new WeakReference<View>(view);
	}

	@Override
	public void onShow() {

	}

	protected void invalidate() {
		if (container == null) {
			return;
		}
		View v = container.get();
		if (v != null) {
			v.invalidate();
		}
	}

	public ItemDialogMixLayout getContainer() {
		// Throws NullPointerException if onAttachView has not run yet; the cast requires the
		// attached view to be an ItemDialogMixLayout.
		return (ItemDialogMixLayout) container.get();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!acceptEvent) {
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			start = true;
			startX = event.getX();
			startY = event.getY();
			longPress = new LongPress();
			// The runnable is posted on the calling thread's looper and is never removed, so
			// LongPress has to check its own cancel flag when it fires.
			new Handler().postDelayed(longPress, 1500);
			return true;
		}

		if (!start) {
			return false;
		}
		// Movement of a pixel or more cancels the pending long press; move events are reported as
		// unhandled either way.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// A shift of at least 1 pixel in any direction counts as movement.
			if (Math.abs(event.getX() - startX) < 1 && Math.abs(event.getY() - startY) < 1) {
				return false;
			} else {
				startX = 0;
				startY = 0;
				if (longPress != null) {
					longPress.cancle = true;
				}
			}
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			start = false;
			if (longPress != null) {
				longPress.cancle = true;
			}
			if (Math.abs(event.getX() - startX) < 1 && Math.abs(event.getY() - startY) < 1) {
				startX = 0;
				startY = 0;
				if (click != null) {
					click.count++;
				} else {
					click = new Click();
					click.count = 1;
					// Only the first tap posts the runnable; a second tap within 400 ms makes
					// count 2, and a third makes it 3, which fires neither callback.
					new Handler().postDelayed(click, 400);
				}
			} else {
				startX = 0;
				startY = 0;
				return true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			start = false;
			startX = 0;
			startY = 0;
			if (longPress != null) {
				longPress.cancle = true;
			}
		}
		return true;
	}

	protected void onClick() {
	    System.out.println("--onClick---");
    }

	protected void onDblClick() {
	    System.out.println("--onDblClick---");
    }

	protected void onLongPress() {
	    System.out.println("--onLongPress---");
    }

	class Click implements Runnable {
		int count;
		boolean cancle;

		@Override
		public void run() {
			// A runnable whose Click has since been replaced does nothing; clearing click lets the
			// next tap open a fresh 400 ms window.
			if (click != this) {
				return;
			}
			click = null;
			if (count == 1) {
				onClick();
			}
			if (count == 2) {
				onDblClick();
			}
		}
	}

	class LongPress implements Runnable {
		boolean cancle;

		@Override
		public void run() {
			if (cancle) {
				return;
			}

			start = false;
			startX = 0;
			startY = 0;
			onLongPress();
		}
	}
}
