/*
 * Holds a group file as the server lists it: id, name, creation time and creator, plus the file
 * and thumbnail descriptors. showImage builds a throwaway ChatDocument from name, thumb and file
 * and hands it the display, so a group file is shown the same way a document message is. Java
 * serialization of this object also writes file and thumb, so ChatFile and ChatThumb must be
 * Serializable.
 */
package com.minonix.iportal.db.msg;

import android.content.Context;
import android.widget.ImageView;

import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.Serializable;

/**
 * A file shared in a group, as the server lists it.
 */
public class GroupFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private String fileId;
	private String name;
	/** milliseconds, as text */
	private String createTime;
	private String createrId;
	private String createrName;
	private ChatFile file;
	private ChatThumb thumb;

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public String getCreaterName() {
		return createrName;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	public ChatFile getFile() {
		return file;
	}

	public void setFile(ChatFile file) {
		this.file = file;
	}

	public ChatThumb getThumb() {
		return thumb;
	}

	public void setThumb(ChatThumb thumb) {
		this.thumb = thumb;
	}

	/**
	 * Shows the thumbnail, or the icon of the file's format, as a document message does.
	 */
	public void showImage(ImageView imageView, Context context, DisplayImageOptions options, String chatId) {
		// Only name, thumb and file are copied. The document's other properties keep
		// ChatDocument's defaults, and the ids and creator here play no part in the image.
		ChatDocument doc = new ChatDocument();
		doc.setName(name);
		doc.setThumb(thumb);
		doc.setFile(file);
		doc.showImage(imageView, context, options, chatId);
	}
}
