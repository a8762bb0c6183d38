/*
 * Logs errors to logcat and, as rows of t_m_errorlog, into the app database, which each operation
 * opens directly by file and closes again. The rows can be exported into a zip on external storage
 * and later cleared once submitted. Every operation finds its Context through
 * PreferenceUtil.appContext, so nothing is saved or exported until PreferenceUtil.getInstance has
 * run. The database methods are synchronized, so writing, counting, exporting and clearing never
 * overlap.
 */
package com.minonix.iportal.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;


import org.apache.http.Header;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 日志：错误写入 logcat 和错误日志表 t_m_errorlog，可导出为 errorLog/errorLog.zip 供提交。
 * Debug logging is on while the persisted flag CLIENT_IN_DEBUG_MODEL is set.
 */
public class SeuLogUtil {

	private static final String DEBUG_KEY = "CLIENT_IN_DEBUG_MODEL";
	/**
	 * Set while an entry is being saved, to guard against recursion.
	 */
	private static boolean saving;

	public static void error(Throwable e) {
		// Uses the shared tag and an empty message.
		error(SeuUtil.SUDY_TAG, "", e);
	}

	public static void error(Throwable e, String msg) {
		error(SeuUtil.SUDY_TAG, msg, e);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
		// No app ids are passed, so the row's appId column stays empty.
		saveErrorLog2DB(tag, msg, "", "");
	}

	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, String.valueOf(msg), e);
		// The stack trace follows the message on new lines; with a null throwable only a newline
		// is added.
		saveErrorLog2DB(tag, msg + "\n" + stackTrace(e), "", "");
	}

	/** 网络请求失败 */
	public static void error(String tag, JSONObject errorResponse, Throwable e, Header[] headers, int statusCode) {
		error(tag, "", errorResponse, e, headers, statusCode);
	}

	public static void error(String tag, String msg, JSONObject errorResponse, Throwable e, Header[] headers, int statusCode) {
		// E.g. msg "" with status 500 and no response or headers gives " status:500 response:null
		// headers:null".
		String text = msg + " status:" + statusCode + " response:" + errorResponse
				+ " headers:" + (headers == null ? "null" : Arrays.toString(headers));
		error(tag, text, e);
	}

	public static void debug(String tag, String msg) {
		Context ctx = PreferenceUtil.appContext;
		// Without appContext, debug lines are dropped; the flag is read again on every call.
		if (ctx != null && isLogDebug(ctx)) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static boolean isLogDebug(Context context) {
		return PreferenceUtil.getInstance(context).queryPersistSysBoolean(DEBUG_KEY);
	}

	public static void setLogDebug(Context context, boolean debug) {
		PreferenceUtil.getInstance(context).savePersistSys(DEBUG_KEY, debug);
	}

	private static String stackTrace(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/** the app database (DBHelper's iportal.db), opened directly so that logging needs no DAO; null before it exists */
	private static SQLiteDatabase db() {
		Context ctx = PreferenceUtil.appContext;
		// Checking that the file exists first keeps openDatabase from failing before the database
		// is created, since OPEN_READWRITE does not create it.
		File file = ctx == null ? null : ctx.getDatabasePath("iportal.db");
		if (file == null || !file.exists()) {
			return null;
		}
		return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/** 记录一条错误日志（表 t_m_errorlog）；日志表不可用时只留在 logcat */
	public static synchronized void saveErrorLog2DB(String tag, String content, String appId, String appVersionId) {
		// A call that reaches here while saving on the same thread (synchronized is reentrant)
		// returns at once instead of recursing.
		if (saving) {
			return;
		}
		saving = true;
		SQLiteDatabase db = null;
		try {
			db = db();
			if (db != null) {
				ContentValues values = new ContentValues();
				values.put("tag", tag);
				values.put("content", content);
				// E.g. appId "7" with appVersionId "3" gives "7:3"; an empty or null version gives
				// just "7".
				values.put("appId", appVersionId == null || appVersionId.length() == 0 ? appId : appId + ":" + appVersionId);
				values.put("time", DateUtil.convertLongToDateString(System.currentTimeMillis()));
				db.insertOrThrow("t_m_errorlog", null, values);
			}
		} catch (Throwable t) {
			// A failed save only produces a Log.w warning, which does not call back into this
			// class.
			Log.w(SeuUtil.SUDY_TAG, "error log not saved: " + t);
		} finally {
			if (db != null) db.close();
			// Cleared in finally, so one failure doesn't block all later logging.
			saving = false;
		}
	}

	public static synchronized boolean checkHasErrorLog() {
		SQLiteDatabase db = null;
		try {
			db = db();
			// A missing database or any error reads as no logs.
			return db != null && DatabaseUtils.queryNumEntries(db, "t_m_errorlog") > 0;
		} catch (Throwable t) {
			return false;
		} finally {
			if (db != null) db.close();
		}
	}

	private static File zipFile() {
		return new File(logRoot(), "errorLog/errorLog.zip");
	}

	private static String logRoot() {
		Context ctx = PreferenceUtil.appContext;
		File dir = ctx == null ? null : ctx.getExternalFilesDir("");
		// Falls back to the external storage root when there is no context or no app-specific
		// external directory.
		return dir != null ? dir.getPath() : Environment.getExternalStorageDirectory().getPath();
	}

	/** 清空错误日志表并删除导出的文件（提交成功后） */
	public static synchronized void deleteErrorLog() {
		SQLiteDatabase db = null;
		try {
			db = db();
			if (db != null) {
				db.delete("t_m_errorlog", null, null);
			}
		} catch (Throwable t) {
			Log.w(SeuUtil.SUDY_TAG, "error log not cleared: " + t);
		} finally {
			if (db != null) db.close();
		}
		// The export is deleted even when the table could not be cleared.
		zipFile().delete();
	}

	/** 把错误日志表导出为 errorLog/errorLog.zip（内含 packageName.log）；没有日志时不生成文件 */
	public static synchronized void saveErrorLog2File(String packageName) {
		File zip = zipFile();
		// The old export is removed first, so a failed or empty export leaves no stale file.
		zip.delete();
		SQLiteDatabase db = null;
		try {
			db = db();
			if (db == null) {
				return;
			}
			StringBuilder text = new StringBuilder();
			Cursor rows = db.rawQuery("select * from t_m_errorlog", null);
			String[] columns = rows.getColumnNames();
			while (rows.moveToNext()) {
				for (int i = 0; i < columns.length; i++) {
					// One line per row, with columns written as name=value and separated by tabs,
					// e.g. "tag=X\tcontent=Y\n".
					text.append(columns[i]).append('=').append(rows.getString(i)).append(i + 1 < columns.length ? "\t" : "\n");
				}
			}
			rows.close();
			if (text.length() == 0) {
				return;
			}
			// Creates the errorLog directory on the first export.
			zip.getParentFile().mkdirs();
			ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
			out.putNextEntry(new ZipEntry(packageName + ".log"));
			out.write(text.toString().getBytes("UTF-8"));
			out.closeEntry();
			out.close();
		} catch (Throwable t) {
			Log.w(SeuUtil.SUDY_TAG, "error log not exported: " + t);
			// A partial zip is removed, so no broken file remains.
			zip.delete();
		} finally {
			if (db != null) db.close();
		}
	}
}
