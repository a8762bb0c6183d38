/*
 * Contract for one piece of a mixed message. An item reports its size, draws itself and gives its
 * plain text. Across lines it either splits into Sections or, as a line item, takes a whole line
 * to itself. A Section pairs an item with the x span of it that is drawn on one line.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * One piece of a mixed message, laid out in lines by ItemDialogMixLayout.
 */
public interface Item {

	int getHeight();

	/** -1 for an item as wide as the view */
	int getWidth();

	void draw(Canvas canvas);

	String getTextContent();

	/** the pieces of this item on a line begun at start and the lines after it, width wide */
	Section[] breakLine(int start, int width);

	/**
	 * When this is false, breakLine has nothing to split; LineItem answers false here and returns
	 * null from breakLine.
	 */
	boolean canBreakLine();

	/** an item that takes a line of its own */
	boolean isLineItem();

	void onAttachView(View view);

	void onShow();

	boolean onTouchEvent(MotionEvent event);

	/**
	 * The part of an item drawn on one line: from start to end in the item's own x coordinates.
	 */
	class Section {
		private int start;
		private int end;
		/**
		 * The whole item this span belongs to, so code holding only a Section can still reach the
		 * item.
		 */
		private Item item;

		public Section(int start, int end, Item item) {
			this.start = start;
			this.end = end;
			this.item = item;
		}

		public int getStart() {
			return start;
		}

		public int getEnd() {
			return end;
		}

		/**
		 * Width of the span in the item's own x units: start 40 and end 120 give 80.
		 */
		public int getLength() {
			return end - start;
		}

		public Item getItem() {
			return item;
		}
	}
}
