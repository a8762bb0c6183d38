/*
 * Serializable description of a thumbnail: the same string fields as a picture plus a width and
 * height. ChatArticle and GroupPicture pass it to ChatLink and ChatPhoto for display.
 */
package com.minonix.iportal.db.msg.content.obj;

import java.io.Serializable;

public class ChatThumb implements Serializable {
	private static final long serialVersionUID = 1L;

	private String resId;
	private String embed;
	/**
	 * Width and height default to 0 when none was given, so code that scales by them must allow
	 * for 0.
	 */
	private int width;
	private int height;
	private String path;
	private String format;
	private String src;

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getEmbed() {
		return embed;
	}

	public void setEmbed(String embed) {
		this.embed = embed;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

}
