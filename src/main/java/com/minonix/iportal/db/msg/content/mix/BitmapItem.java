/*
 * Draws a bitmap scaled to an explicitly set width and height, holding the bitmap only weakly, so
 * nothing is drawn once it has been collected. Each setter drops the cached paint and asks the
 * host view to redraw. The item never splits across lines and reports a fixed image label as its
 * text.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.lang.ref.WeakReference;

public class BitmapItem extends BasicItem implements Item {
	private WeakReference<Bitmap> bitmap;
	private int width;
	private int height;
	private Paint paint;
	private boolean lineItem;

	public BitmapItem() {
	}

	public BitmapItem(boolean acceptEvent) {
		super(acceptEvent);
	}

	@Override
	public int getHeight() {
		return height;
	}

	@Override
	public int getWidth() {
		return width;
	}

	public Bitmap getBitmap() {
		return bitmap != null ? bitmap.get() : null;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = new WeakReference<Bitmap>(bitmap);
		reset();
	}

	public void setWidth(int width) {
		this.width = width;
		reset();
	}

	public void setHeight(int height) {
		this.height = height;
		reset();
	}

	@Override
	public void draw(Canvas canvas) {
		Bitmap bitmap = getBitmap();
		if (bitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		// Scale factors map the source bitmap onto the item size, e.g. a 400x300 bitmap at an item
		// size of 200x150 scales by 0.5 on both axes; a new scaled copy is built on every draw.
		float w = (float) getWidth() / (float) bitmap.getWidth();
		float h = (float) getHeight() / (float) bitmap.getHeight();
		matrix.postScale(w, h);
		Bitmap b2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);

		Paint paint = getPaint();
		paint.setAntiAlias(true);
		canvas.drawBitmap(b2, 0, 0, paint);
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
		paint.setAntiAlias(true);
		return paint;
	}

	@Override
	public String getTextContent() {
		return "[图片]";
	}

	@Override
	public Section[] breakLine(int start, int line) {
	    return null;
    }

	@Override
    public boolean canBreakLine() {
	    return false;
    }

	@Override
    public boolean isLineItem() {
	    // When true, the layout gives this item a line of its own.
	    return lineItem;
    }

	public void setLineItem(boolean lineItem) {
		this.lineItem = lineItem;
		reset();
    }
}
