/*
 * Serializable description of a video attachment: resource id, path and format, each a String that
 * stays null until set, with plain accessors and no logic.
 */
package com.minonix.iportal.db.msg.content.obj;

import java.io.Serializable;

public class ChatVideoObj implements Serializable {
	private static final long serialVersionUID = 1L;

	private String resId;
	private String path;
	private String format;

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

}
