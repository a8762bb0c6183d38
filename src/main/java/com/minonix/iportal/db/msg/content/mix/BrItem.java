/*
 * A zero-size item that draws nothing and cannot be split, marking a forced line break in a mixed
 * message.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;

/**
 * A line break: an empty item on a line of its own.
 */
public class BrItem extends BasicItem implements Item {

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public void draw(Canvas canvas) {
	}

	@Override
	public String getTextContent() {
		// This newline is what ChatMix.getTextContent emits where the break stood.
		return "\n";
	}

	@Override
	public Section[] breakLine(int start, int width) {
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
