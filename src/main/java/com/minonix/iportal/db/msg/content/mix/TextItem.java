/*
 * Measures, draws and wraps a string using a Paint built lazily from its size, color and format
 * letters. Every setter drops the cached paint and redraws the host, so the next measure or draw
 * rebuilds it. Building the paint reads the display density of the attached container, so the item
 * must be attached before it is measured. breakLine splits the text into pixel sections that fill
 * the rest of the current line and then whole lines.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * <Text format="" size="" color="" >text</Text>
 */
public class TextItem extends BasicItem implements Item {
	private String color = "#FF000000";
	private int size = 12;
	private String text;
	private String format;
	private Paint paint;

	public TextItem() {
	}

	public TextItem(boolean acceptEvent) {
		super(acceptEvent);
	}

	@Override
    public int getHeight() {
		Paint paint = getPaint();
		FontMetrics fm = paint.getFontMetrics();
		// Height is the full font span from top to bottom, independent of the actual characters.
		return (int) (fm.bottom - fm.top);// 文字高度
    }

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		reset();
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
		reset();
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
		reset();
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
		reset();
	}

	@Override
	public int getWidth() {
		return (int) getPaint().measureText(text);
	}

	@Override
	public void draw(Canvas canvas) {
		Paint paint = getPaint();
		FontMetrics fm = paint.getFontMetrics();
		// The baseline is placed at -top so the tallest glyph touches the top of the canvas.
		canvas.drawText(text, 0, 0 - fm.top, paint);
	}

	private void reset() {
		paint = null;
		invalidate();
	}

	private Paint getPaint() {
		if (paint != null) {
			return paint;
		}
		paint = new Paint();
		// Format letters: u underline, b bold, i italic by skew, d strike-through; any combination
		// applies.
		if (format != null) {
			if (format.indexOf('u') != -1) {
				paint.setUnderlineText(true);
			}
			if (format.indexOf('b') != -1) {
				paint.setFakeBoldText(true);
			}
			if (format.indexOf('i') != -1) {// 斜体
				paint.setTextSkewX(-0.5f);
			}
			if (format.indexOf('d') != -1) {
				paint.setStrikeThruText(true);
			}
		}
		paint.setAntiAlias(true);
		float density = getContainer().getResources().getDisplayMetrics().scaledDensity;
		// size is in scaled pixels, e.g. 12 at a scaled density of 2 gives a 24 px text size.
		paint.setTextSize(size * density);
		if (color == null) {
			color = "#FF000000";
		}
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse.
		paint.setColor(Color.parseColor(color));
		return paint;
	}

	public Section[] breakLine(int x, int width) {
		List<Section> list = new ArrayList<Section>();
		Paint paint = getPaint();
		
		int textCount = text.length();
		int start = 0;
	    // The first piece gets only the space left on the current line; later pieces get the full
	    // width.
	    int left = width - x;
	    int i = 0;
		for (; i <= textCount; i++) {  
			// When chars start to i overflow, the piece up to i-1 is emitted and i is stepped back
			// to restart from that char. A single char wider than a full line is kept as its own piece.
			if ((i - 1 != start || left != width) && (int) paint.measureText(text, start, i) > left) {  
				// Section bounds are pixel offsets from the start of the text, matching the slices
				// onDraw cuts from the bitmap of the whole text.
				list.add(new Section((int) paint.measureText(text, 0, start),
						(int) paint.measureText(text, 0, i - 1), this));
				i--;
				start = i;
				left = width;
			}
		}
		// The trailing piece runs from start to the end of the text; --i undoes the loop's last
		// step past textCount.
		if (i > start) {
			list.add(new Section((int) paint.measureText(text, 0, start), (int) paint.measureText(text, 0, --i), this));
		}
		
		return list.toArray(new Section[list.size()]);
	}

	public FontItem getFont() {
		FontItem font = new FontItem();
		font.setFormat(format);
		font.setFontColor(color);
		font.setSize(size);
		return font;
	}

	@Override
	public boolean isLineItem() {
	    return false;
    }

	@Override
    public String getTextContent() {
	    return text;
    }

	@Override
    public boolean canBreakLine() {
	    return true;
    }

	/**
	 * 如果不能忽略Font控制，则在换行时，脱离父Font的控制，采用子节点自定义的Font控制
	 */
	public boolean canIgnoreFont() {
	    return true;
    }


}
