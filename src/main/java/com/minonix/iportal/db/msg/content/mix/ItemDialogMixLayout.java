/*
 * Custom view that lays out a ChatMix's items in wrapped lines and forwards touches to the item
 * under the finger. setMixText attaches every item and requests layout. onMeasure clears the
 * cached line list and rebuilds it for the given width, and onDraw reuses that cache, so line
 * breaks stay fixed until the next measure. Drawing renders each item to an off-screen bitmap,
 * copies each of its sections into place, and records the target rectangles that onTouchEvent
 * hit-tests on ACTION_DOWN.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.minonix.iportal.db.msg.content.ChatMix;
import com.minonix.iportal.db.msg.content.mix.Item.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemDialogMixLayout extends View {
	private Paint paint = new Paint();
	private EventItem target;
	private List<EventItem> eventRects = new ArrayList<EventItem>();
	private ChatMix mixText;
	private String msgId;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	class Line {
		List<Section> sections = new ArrayList<Section>();
		private static final int UN_DEFINED = -1;
		/**
		 * -1 means not yet computed; adding a section resets it.
		 */
		int heigth = UN_DEFINED;
		private Rect uiRect;

		public List<Section> getSections() {
			return sections;
		}

		public void addSections(Section section) {
			sections.add(section);
			heigth = UN_DEFINED;
		}

		public Rect getUiRect() {
			return uiRect;
		}

		public void setUiRect(Rect uiRect) {
			this.uiRect = uiRect;
		}

		public int getHeight() {
			if (heigth != UN_DEFINED) {
				return heigth;
			}
			if (sections == null || sections.isEmpty()) {
				// An empty line reports -1; lines() drops the final line when it is empty.
				return heigth;
			}
			// A line is as tall as its tallest item, e.g. text 20 high next to an image 75 high
			// gives 75.
			heigth = Collections.max(sections, new Comparator<Section>() {
				@Override
				public int compare(Section lhs, Section rhs) {
					return lhs.getItem().getHeight() - rhs.getItem().getHeight();
				}
			}).getItem().getHeight();
			return heigth;
		}
	}

	private List<Line> mesureLines;
	
	public ChatMix getMixText() {
		return mixText;
	}
	
	public void setMixText(ChatMix mix) {
		this.mixText = mix;
		if (mix == null) {
			invalidate();
			requestLayout();
			return;
		}
		for (Item item : mix.getItems()) {
			item.onAttachView(this);
		}
		invalidate();
		requestLayout();
	}
	
	public ItemDialogMixLayout(Context context) {
		super(context);
	}

	public ItemDialogMixLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ItemDialogMixLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Clearing the cache forces lines() to rebuild for the new width.
		mesureLines = null;
		int width = MeasureSpec.getSize(widthMeasureSpec);
		List<Line> lines = lines(width);
		float lSpace = lineSpacing();
		int height = 0;
		for (Line l : lines) {
			// Each line adds its height times the spacing factor, truncated on every add, e.g.
			// heights 20 and 75 at 1.5 give 30 and then 142.
			height += (l.getHeight() * lSpace);
		}
		setMeasuredDimension(width, height);
	}
	
	private float lineSpacing() {
	    if (mixText == null) {
	    	return 1.5f;
	    }
	    if (mixText.getDecoration() == null) {
	    	return 1.5f;
	    }
	    float v = mixText.getDecoration().getLineSpacing();
	    // Factors below 1 fall back to 1.5.
	    return v < 1 ? 1.5f : v;
    }

	private List<Line> lines(int width) {
		if (mesureLines != null) {
			return mesureLines;
		}
		List<Line> lines = new ArrayList<Line>();
		this.mesureLines = lines;
		int begin = 0;
		Line l = new Line();
		lines.add(l);
		if (mixText != null) {
			for (Item item : mixText.getItems()) {
				int w = item.getWidth();
				// A width of -1 means the item fills the whole view width.
				if (w == Line.UN_DEFINED) {
					w = width;
				}
				if (item.isLineItem()) {
					// A line item starts a fresh line unless the current one is still empty, and
					// it always closes its line behind it.
					if (l.getSections().size() > 0) {
						l = new Line();
						lines.add(l);
					}
					l.addSections(new Section(0, w, item));
					begin = 0;
					l = new Line();
					lines.add(l);
					continue;
				}
				// On overflow, breakable items are split by breakLine from the current offset,
				// with every piece but the last closing a line; other items move whole to a new
				// line even when wider than the view.
				if (begin + w > width) {
					if (item.canBreakLine()) {
						Section[] sections = item.breakLine(begin, width);
						for (int i = 0; i < sections.length; i++) {
							Section s = sections[i];
							l.addSections(s);
							// begin is reset for every piece but the last, so after several pieces
							// it ends as the last piece's length; with a single piece it grows
							// from its old value.
							begin += s.getLength();
							if (i < sections.length - 1) {
								begin = 0;
								l = new Line();
								lines.add(l);
							}
						}
					} else {
						l = new Line();
						lines.add(l);
						begin = 0;
						Section section = new Section(begin, w, item);
						l.addSections(section);
						begin += section.getLength();
					}
				} else {
					Section section = new Section(0, w, item);
					l.addSections(section);
					begin += section.getLength();
				}
				// A line filled to the full width is closed so the next item starts on a new one.
				if (begin >= width) {
					begin = 0;
					l = new Line();
					lines.add(l);
				}
			}
		}
		if (l.getSections().size() == 0) {
			lines.remove(l);
		}
		return lines;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		eventRects.clear();
		paint.setAntiAlias(true);
		// Uses the lines cached by onMeasure; the canvas width matters only when that cache is
		// empty.
		List<Line> lines = lines(canvas.getWidth());
		float lSpace = lineSpacing();
		
		int y = 0;
		Item i = null;
		Bitmap bitmap = null;
		for (Line l : lines) {
			float h = l.getHeight();
			float spacedHeight = h * lSpace;
			// y moves to the bottom of the spaced line, and the bottom the items sit on is raised
			// by half the extra space, e.g. h 20 at 1.5 gives a spaced height of 30 and bottom = y
			// - 5.
			y = (int) (y + spacedHeight);
			// baseline sits in the middle of the extra line spacing
			int bottom = (int) (y - ((spacedHeight - h) / 2f));
			int x = 0;
			for (Section s : l.getSections()) {
				if (s.getLength() == 0 || s.getItem().getWidth() == 0) {
					continue;
				}
				if (i != s.getItem()) {
					// Consecutive sections of the same item share one rendered bitmap, and src
					// cuts each section's slice from it by start and end.
					bitmap = drawItem(s.getItem(), canvas.getWidth());
					i = s.getItem();
				}
				Rect src = createRect(s.getStart(), 0, s.getEnd(),
				        s.getItem().getHeight());
				Rect dest = createRect(x, bottom - s.getItem().getHeight(), x
				        + s.getLength(), bottom);
				canvas.drawBitmap(bitmap, src, dest, paint);
				x += s.getLength();
				listenRect(s, dest);
			}
		}
	}

	private void listenRect(Section s, Rect dest) {
		eventRects.add(new EventItem(s, dest));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		EventItem t = null;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			for (EventItem item : eventRects) {
				// Only rectangles from the last draw are tested; the first one containing the
				// point becomes the target for the rest of the gesture.
				if (item.uiRect.contains((int) event.getX(), (int) event.getY())) {
					target = item;
					break;
				}
			}
		}
		t = target;
		if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			// The target is cleared at the end of the gesture, but t still delivers that final up
			// or cancel to the item.
			target = null;
		}
		if (t == null) {
			// With no item hit, the view's default handling applies.
			return super.onTouchEvent(event);
		}
		return t.section.getItem().onTouchEvent(event);
	}
	
	class EventItem {
		Section section;
		Rect uiRect;
		public EventItem(Section section, Rect rect) {
		    this.section = section;
		    this.uiRect = rect;
	    }
	}

	private Rect createRect(int origionX, int origionY, int opsX, int opsY) {
		return new Rect(origionX, origionY, opsX, opsY);
	}

	private Bitmap drawItem(Item item, int viewWidth) {
		Bitmap b = null;
		int w = item.getWidth();
		if (w == Line.UN_DEFINED) {
			w = viewWidth;
		}
		int h = item.getHeight();
		// createBitmap rejects a width or height of 0 or less; onDraw skips items of width 0
		// before calling this.
		b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		item.draw(new Canvas(b));
		return b;
	}
}
