/*
 * Holds the parsed items of a mixed message and its bubble decoration. format folds FontItems into
 * the text items that follow them; until it runs, fonts still sit in the list and the text carries
 * none of them. getTextContent works either way, since a FontItem contributes an empty string.
 */
package com.minonix.iportal.db.msg.content;

import com.minonix.iportal.db.msg.content.mix.FontItem;
import com.minonix.iportal.db.msg.content.mix.Item;
import com.minonix.iportal.db.msg.content.mix.TextItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A mixed message (content type 20): text, fonts, links, pictures, icons, rules and locations
 * parsed from its XML by xml.Dom, plus the look of its bubble.
 */
public class ChatMix {
	private List<Item> items = new ArrayList<Item>();
	private Decoration decoration;

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public Decoration getDecoration() {
		return decoration;
	}

	public void setDecoration(Decoration decoration) {
		this.decoration = decoration;
	}

	/**
	 * Gives each plain text the font last set before it and takes the font items out. Links keep
	 * their own font.
	 */
	public void format() {
		// Builds a new list, then refills the same list object, so anyone holding the list from
		// getItems or passed to setItems sees the change.
		List<Item> formatted = new ArrayList<Item>();
		FontItem font = null;
		for (Item item : items) {
			if (item instanceof FontItem) {
				font = (FontItem) item;
				continue;
			}
			// The exact-class test leaves any TextItem subclass alone. For [fontA, text1, fontB,
			// text2] the result is [text1, text2], with text1 in fontA and text2 in fontB; text
			// before the first font keeps its own.
			if (font != null && item.getClass() == TextItem.class) {
				font.apply((TextItem) item);
			}
			formatted.add(item);
		}
		items.clear();
		items.addAll(formatted);
	}

	/** the message as plain text, e.g. for the conversation list */
	public String getTextContent() {
		StringBuilder sb = new StringBuilder();
		for (Item item : items) {
			// Items returning null add nothing, and a line break adds its newline, so the text
			// keeps the message's line structure.
			String text = item.getTextContent();
			if (text != null) {
				sb.append(text);
			}
		}
		return sb.toString();
	}

	/**
	 * The bubble: whether one is drawn, its colours, corners, border and line spacing.
	 */
	public static class Decoration {
		private boolean bubble;
		private String bubbleColor;
		private String bgColor;
		private String borderCorner;
		private boolean showBorder;
		private float lineSpacing;

		public boolean isBubble() {
			return bubble;
		}

		public void setBubble(boolean bubble) {
			this.bubble = bubble;
		}

		public String getBubbleColor() {
			return bubbleColor;
		}

		public void setBubbleColor(String bubbleColor) {
			this.bubbleColor = bubbleColor;
		}

		public String getBgColor() {
			return bgColor;
		}

		public void setBgColor(String bgColor) {
			this.bgColor = bgColor;
		}

		public String getBorderCorner() {
			return borderCorner;
		}

		public void setBorderCorner(String borderCorner) {
			this.borderCorner = borderCorner;
		}

		public boolean isShowBorder() {
			return showBorder;
		}

		public void setShowBorder(boolean showBorder) {
			this.showBorder = showBorder;
		}

		public float getLineSpacing() {
			return lineSpacing;
		}

		public void setLineSpacing(float lineSpacing) {
			this.lineSpacing = lineSpacing;
		}
	}
}
