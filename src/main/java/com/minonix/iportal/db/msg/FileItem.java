/*
 * Extends Chat with a file's size and type, both stored as text, and the isNet flag, persisting
 * them in t_m_file.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A file message kept for the file lists; the id is the chat id.
 */
@DatabaseTable(tableName = "t_m_file")
public class FileItem extends Chat {
	private static final long serialVersionUID = 1L;

	/**
	 * Text rather than a number, so sorting or adding sizes needs parsing first.
	 */
	@DatabaseField
	private String fileSize;
	@DatabaseField
	private String fileType;
	/**
	 * true for a file on the server, false for one on this device.
	 */
	@DatabaseField
	private boolean isNet;

	public String getFileSize() {
		return fileSize;
	}

	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public boolean isNet() {
		return isNet;
	}

	public void setNet(boolean isNet) {
		this.isNet = isNet;
	}
}
