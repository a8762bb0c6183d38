/*
 * Holds process-wide settings as mutable static fields, directory paths on external storage built
 * from SeuUtil.SUDY_TAG, and a singleton bound to the application context for per-app paths.
 * getValidCode reads an app's validation code for the logged-in user from PreferenceUtil's system
 * cache store and parses it as JSON.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.Environment;

import com.minonix.iportal.db.app.IportalApp;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 客户端设置：分页、缓存、认证有效期、本地文件目录，以及应用签名验证码的读取。
 */
public class SettingManager {

	/** 图片内存缓存大小（字节） */
	public static int MEMORY_CACHE_SIZE = 4 * 1024 * 1024;
	/** 统一身份认证的有效时长（毫秒） */
	public static long AUTH_VALID_TIME = 30 * 60 * 1000L;
	/** 是否提示服务器错误 */
	public static boolean showToast = true;
	public static int PageSize = 20;
	public static int rowCount = 20;
	public static int FromActivity = 0;
	public static boolean isHasUpdate = false;
	public static boolean isNoMsg = false;
	/** 上传进度：文件标识 -> 百分比 */
	public static Map<String, Integer> FILE_PROCESS = new ConcurrentHashMap<String, Integer>();

	/**
	 * Every path below shares this root on external storage, e.g. <external>/<SUDY_TAG>/image; it
	 * is computed once, when the class loads.
	 */
	private static final String ROOT = Environment.getExternalStorageDirectory().getPath() + "/" + SeuUtil.SUDY_TAG;
	public static String DIALOG_APK_PATH = ROOT + "/apk/";
	public static String DIALOG_OTHER_APK_PATH = ROOT + "/other";
	public static String DIALOG_FILE_PATH = ROOT + "/file";
	public static String DIALOG_IMAGE_PATH = ROOT + "/image";
	public static String DIALOG_VOICE_PATH = ROOT + "/voice";
	public static String FILE_RENATIVE_PATH = ROOT + "/reactnative";
	public static String FILE_RENATIVE_TEAM_PATH = ROOT + "/reactnative_zip";

	public static final String Contact_UpdateTime = "Contact_UpdateTime";
	public static final String RefershMsg_nfls = "RefershMsg_nfls";
	public static final String FavoriteArticleKey = "FavoriteArticleKey";

	private static SettingManager instance;
	private final Context context;

	private SettingManager(Context context) {
		this.context = context;
	}

	public static synchronized SettingManager getSettingsManager(Context context) {
		// Only the first call's context is kept; contexts passed in later calls are ignored.
		if (instance == null) {
			instance = new SettingManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	/** 微应用的安装目录 */
	public String getAppDirectory(long orginAppId) {
		return getAppDirectory(String.valueOf(orginAppId));
	}

	public String getAppDirectory(String orginAppId) {
		// Lives under the app's internal files directory, e.g. id 15 gives <filesDir>/apps/15.
		return new File(context.getFilesDir(), "apps/" + orginAppId).getPath();
	}

	/** 服务器为当前用户签发的应用验证码（SeuMobileUtil.getAppValidCode 保存），没有时为 null */
	public static JSONObject getValidCode(Context context, IportalApp app) {
		PreferenceUtil pref = PreferenceUtil.getInstance(context);
		// The key is app id, "_code_", then user id; e.g. app 9 and user 42 give "9_code_42", and
		// with nobody logged in "9_code_0".
		String json = pref.queryCacheSysString(app.getAppId() + "_code_" + pref.loginUserId());
		// An empty string means no code was saved; text that isn't JSON is also treated as no
		// code.
		if (json.length() == 0) {
			return null;
		}
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}

	public static boolean containsValidCode(Context context, IportalApp app) {
		return getValidCode(context, app) != null;
	}
}
