/*
 * Holds a colour string, a size defaulting to 12 and an optional format. It takes no space, draws
 * nothing and adds no text, so it affects only the text items it is applied to.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;

/**
 * The font of the text that follows it; ChatMix.format applies it to that text and takes it out
 * of the items, so it is never drawn.
 */
public class FontItem extends BasicItem implements Item {
	private String fontColor = "#FF000000";
	private int size = 12;
	private String format;

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	/** gives a text item this font */
	public void apply(TextItem text) {
		// All three values are overwritten, so a FontItem with no format sets the text's format to
		// null, dropping any it had.
		text.setColor(fontColor);
		text.setSize(size);
		text.setFormat(format);
	}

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
		// Empty rather than null, so a list that still holds fonts gives the same plain text.
		return "";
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
		return false;
	}
}
