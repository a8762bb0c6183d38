/*
 * Serializable description of a file attachment: its name, path, format, size and source, and the
 * chat it belongs to. It has plain accessors and no logic.
 */
package com.minonix.iportal.db.msg.content.obj;

import java.io.Serializable;

public class ChatFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private String resId;
	private String name;
	private String path;
	private String format;
	/**
	 * A long, so values above the int limit of 2,147,483,647 fit.
	 */
	private long size;
	private String src;
	private String chatId;
	/**
	 * A plain int that stays 0 until set; nothing in this class reads it.
	 */
	private int localNet;

	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public String getChatId() {
		return chatId;
	}

	public void setChatId(String chatId) {
		this.chatId = chatId;
	}

	public int getLocalNet() {
		return localNet;
	}

	public void setLocalNet(int localNet) {
		this.localNet = localNet;
	}

}
