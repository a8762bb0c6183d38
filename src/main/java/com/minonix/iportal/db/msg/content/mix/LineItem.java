/*
 * Draws a horizontal rule: a fixed 3-pixel-high item as wide as the view, with no text and no line
 * breaking, so a layout gives it a line of its own.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * A horizontal rule across the message.
 */
public class LineItem extends BasicItem implements Item {
	/**
	 * Height of the band in pixels; the rule is drawn through its middle.
	 */
	private static final int HEIGHT = 3;

	@Override
	public int getHeight() {
		return HEIGHT;
	}

	@Override
	public int getWidth() {
		return -1;
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(Color.LTGRAY);
		paint.setStrokeWidth(1);
		// HEIGHT / 2f is 1.5 in float division; integer HEIGHT / 2 would give 1 and move the line
		// off centre.
		canvas.drawLine(0, HEIGHT / 2f, canvas.getWidth(), HEIGHT / 2f, paint);
	}

	@Override
	public String getTextContent() {
		return "";
	}

	@Override
	public Section[] breakLine(int start, int width) {
		// Null, not an empty array, matching canBreakLine false, so callers must check for null.
		return null;
	}

	@Override
	public boolean canBreakLine() {
		return false;
	}

	@Override
	public boolean isLineItem() {
		return true;
	}
}
