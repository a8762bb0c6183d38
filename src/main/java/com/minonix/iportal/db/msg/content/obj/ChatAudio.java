/*
 * Serializable description of an audio attachment: resource id, path, format and time length, with
 * plain getters and setters and no logic.
 */
package com.minonix.iportal.db.msg.content.obj;

import java.io.Serializable;

public class ChatAudio implements Serializable {
	private static final long serialVersionUID = 1L;

	private String resId;
	private String path;
	private String format;
	/**
	 * Defaults to 0 when never set; the code gives it no unit.
	 */
	private int timeLength;

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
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

	public int getTimeLength() {
		return timeLength;
	}

	public void setTimeLength(int timeLength) {
		this.timeLength = timeLength;
	}

}
