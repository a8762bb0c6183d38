/*
 * Remembers, per message resource id, the name under which its file was saved, in t_m_file_state.
 * saveFileState upserts a row through the DBHelper DAO and loadFileName reads it back.
 * downLoadState counts a resource as downloaded exactly when a name comes back. reNameFile works
 * on its own and picks a free path.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import android.content.Context;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuLogUtil;

import java.io.File;
import java.io.Serializable;
import java.sql.SQLException;

@DatabaseTable(tableName = "t_m_file_state")
public class FileState implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String msgId;
	@DatabaseField
	private String fileName;

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Records that the file of a message resource was saved under fileName.
	 */
	public static void saveFileState(Context context, FileState state) {
		try {
			// createOrUpdate is keyed on msgId, so saving the same id again replaces the stored
			// name. A SQLException is only logged, and the caller sees no failure.
			DBHelper.getInstance(context).getFileStateDao().createOrUpdate(state);
		} catch (SQLException e) {
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Whether the file of this resource has been downloaded.
	 */
	public static boolean downLoadState(Context context, String resId) {
		return loadFileName(context, resId) != null;
	}

	/**
	 * The name the file of this resource was saved under, or null.
	 */
	public static String loadFileName(Context context, String resId) {
		try {
			FileState state = DBHelper.getInstance(context).getFileStateDao().queryForId(resId);
			return state == null ? null : state.getFileName();
		} catch (SQLException e) {
			// A database error returns null, which downLoadState treats the same as never
			// downloaded.
			SeuLogUtil.error(e);
			return null;
		}
	}

	/**
	 * A path beside the given one that no file takes yet: "a.txt" becomes "a(1).txt", "a(2).txt"...
	 */
	public static String reNameFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return path;
		}
		int slash = path.lastIndexOf("/");
		int dot = path.lastIndexOf(".");
		// Checking dot > slash keeps a dot in a folder name from counting as an extension:
		// "/a.b/c" becomes "/a.b/c(1)", while "/d/x.txt" becomes "/d/x(1).txt".
		String base = dot > slash ? path.substring(0, dot) : path;
		String ext = dot > slash ? path.substring(dot) : "";
		int i = 1;
		while (new File(base + "(" + i + ")" + ext).exists()) {
			i++;
		}
		return base + "(" + i + ")" + ext;
	}
}
