/*
 * Stores app settings in five SharedPreferences files: persisted and cached, each split into
 * system-wide and per-user, plus one that is never cleared. Every accessor goes through prefs(),
 * which picks the file mode from the process flags. Per-user keys are built from userId(), which
 * reads the persisted "login_user" JSON on each call and reparses it only when the text has
 * changed. Values are written with put() and read back through getAll(), so a value saved as one
 * type can still be read as another. getInstance must run once before SeuLogUtil can find
 * appContext.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * 本地配置存储：持久/缓存 × 系统/用户。
 * User stores key each entry by the logged-in user's id (persisted "login_user"); "HasDef" and
 * "HasUser" entries live in the persisted system store under the key plus that id ("def" when no
 * one is logged in); "NotClean" entries survive every clear.
 */
public class PreferenceUtil {

	public static final String PREFERENCE_SUDY = "sudy";
	/**
	 * Names of the preference files; each one is opened again through getSharedPreferences on
	 * every access.
	 */
	private static final String PERSIST_SYS = "iportal_persist_sys";
	private static final String PERSIST_USER = "iportal_persist_user";
	private static final String CACHE_SYS = "iportal_cache_sys";
	private static final String CACHE_USER = "iportal_cache_user";
	private static final String NOT_CLEAN = "iportal_not_clean";

	/** false when the caller may run in another process: preferences are then re-read from disk */
	public static boolean isDefault = true;
	/**
	 * Together with isDefault this decides the file mode; setMainProccess(false) switches every
	 * later access to multi-process mode.
	 */
	private static boolean mainProccess = true;
	/**
	 * Application context from the last getInstance call, read by SeuLogUtil to find the database
	 * and log directory without a Context argument.
	 */
	static Context appContext;
	private static PreferenceUtil instance;

	private final Context context;
	/**
	 * The last "login_user" text parsed by userId() and the id it gave; together they skip
	 * reparsing while the text is unchanged.
	 */
	private String lastLoginJson;
	private String lastUserId = "def";

	private PreferenceUtil(Context context) {
		this.context = context;
	}

	public static synchronized PreferenceUtil getInstance(Context context) {
		// Uses the application context when there is one, so the singleton does not hold an
		// Activity; a call with a different context replaces the instance, and with it the cached
		// user id.
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app) {
			instance = new PreferenceUtil(app);
			appContext = app;
		}
		return instance;
	}

	public static void setMainProccess(boolean main) {
		mainProccess = main;
	}

	@SuppressWarnings("deprecation")
	public static SharedPreferences getSharedPreferences(Context context, String name) {
		// MODE_PRIVATE only while both flags are true; otherwise MODE_MULTI_PROCESS, so a write
		// from another process is seen on the next access.
		return context.getSharedPreferences(name, mainProccess && isDefault ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
	}

	private SharedPreferences prefs(String name) {
		return getSharedPreferences(context, name);
	}

	/** id of the logged-in user, "def" when none */
	private String userId() {
		// Read on every call because login and logout change this entry; e.g. {"userId":42} gives
		// "42", while empty text, a missing userId or bad JSON gives "def".
		String json = prefs(PERSIST_SYS).getString("login_user", "");
		if (!json.equals(lastLoginJson)) {
			String id = "def";
			if (json.length() > 0) {
				try {
					id = String.valueOf(new JSONObject(json).getLong("userId"));
				} catch (JSONException e) {
					id = "def";
				}
			}
			lastLoginJson = json;
			lastUserId = id;
		}
		return lastUserId;
	}

	/** id of the logged-in user, 0 when none */
	long loginUserId() {
		String id = userId();
		// userId() only ever holds "def" or a number taken from getLong, so this parse gets a
		// number.
		return id.equals("def") ? 0 : Long.parseLong(id);
	}

	/**
	 * Per-user stores put the id first: key "theme" for user 42 becomes "42#theme", so
	 * clearPersistUser and clearCacheUser can remove by the "42#" prefix.
	 */
	private String userKey(String key) {
		return userId() + "#" + key;
	}

	/**
	 * System-store per-user keys put the id last: "theme" becomes "theme#42", or "theme#def" when
	 * nobody is logged in.
	 */
	private String sysUserKey(String key) {
		return key + "#" + userId();
	}

	// ---- typed access tolerant of the type a value was saved with ----

	private static void put(SharedPreferences sp, String key, Object value) {
		SharedPreferences.Editor editor = sp.edit();
		// A null value removes the key, which clearPersistUpdate relies on.
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Set) {
			// Stores a copy, so later changes to the caller's set don't reach the saved value.
			editor.putStringSet(key, new HashSet<String>((Set<String>) value));
		} else {
			editor.putString(key, value.toString());
		}
		// apply() updates the in-memory values at once and writes to disk in the background.
		editor.apply();
	}

	private static String getString(SharedPreferences sp, String key) {
		// Reading through getAll() returns whatever type was stored, so a boolean saved as true
		// reads here as "true"; a missing key gives an empty string.
		Object v = sp.getAll().get(key);
		return v == null ? "" : v.toString();
	}

	private static boolean getBoolean(SharedPreferences sp, String key) {
		Object v = sp.getAll().get(key);
		// A stored Boolean is returned as is; any other value counts as true only if its text is
		// "true" ignoring case, e.g. "TRUE"; a missing key gives false.
		return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
	}

	private static long getLong(SharedPreferences sp, String key) {
		Object v = sp.getAll().get(key);
		// Int and long values both arrive as Number; a stored string such as " 12 " is trimmed and
		// parsed to 12, and unparseable text or a missing key gives 0.
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		try {
			return v == null ? 0 : Long.parseLong(v.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static void removeMatching(SharedPreferences sp, String prefix, String suffix) {
		SharedPreferences.Editor editor = sp.edit();
		// Removals collect in the editor and only take effect at apply(), so they do not disturb
		// this loop over the key set.
		for (String key : sp.getAll().keySet()) {
			// A null prefix or suffix matches any key; e.g. prefix "42#" with no suffix removes
			// everything stored for user 42.
			if ((prefix == null || key.startsWith(prefix)) && (suffix == null || key.endsWith(suffix))) {
				editor.remove(key);
			}
		}
		editor.apply();
	}

	// ---- persisted, system-wide ----

	public void savePersistSys(String key, String value) {
		put(prefs(PERSIST_SYS), key, value);
	}

	public void savePersistSys(String key, boolean value) {
		put(prefs(PERSIST_SYS), key, value);
	}

	public void savePersistSys(String key, long value) {
		put(prefs(PERSIST_SYS), key, value);
	}

	public String queryPersistSysString(String key) {
		return getString(prefs(PERSIST_SYS), key);
	}

	public boolean queryPersistSysBoolean(String key) {
		return getBoolean(prefs(PERSIST_SYS), key);
	}

	public long queryPersistSysLong(String key) {
		return getLong(prefs(PERSIST_SYS), key);
	}

	public void savePersistSysSet(String key, HashSet<String> value) {
		put(prefs(PERSIST_SYS), key, value);
	}

	@SuppressWarnings("unchecked")
	public HashSet<String> queryPersistSysStringSet(String key) {
		Object v = prefs(PERSIST_SYS).getAll().get(key);
		return v instanceof Set ? new HashSet<String>((Set<String>) v) : new HashSet<String>();
	}

	/** saved for the logged-in user, or for anonymous use ("def") when nobody is logged in */
	public void savePersistSysHasDef(String key, String value) {
		put(prefs(PERSIST_SYS), sysUserKey(key), value);
	}

	public String queryPersistSysHasDefString(String key) {
		return getString(prefs(PERSIST_SYS), sysUserKey(key));
	}

	public void savePersistSysHasUser(String key, boolean value) {
		put(prefs(PERSIST_SYS), sysUserKey(key), value);
	}

	public boolean queryPersistSysBooleanHasUser(String key) {
		return getBoolean(prefs(PERSIST_SYS), sysUserKey(key));
	}

	/** removes the per-user values of key, for every user */
	public void clearValueByUserKey(String key) {
		// Both key layouts are covered: "key#<id>" in the system store and "<id>#key" in the user
		// store, e.g. "theme#42" and "42#theme".
		removeMatching(prefs(PERSIST_SYS), key + "#", null);
		removeMatching(prefs(PERSIST_USER), null, "#" + key);
	}

	/** forgets a downloaded update once it is handed to the installer */
	public void clearPersistUpdate() {
		// Passing null removes each entry.
		put(prefs(PERSIST_SYS), "upgrade_json28", null);
		put(prefs(PERSIST_SYS), "sudy_version", null);
	}

	public void clearPersistSys() {
		prefs(PERSIST_SYS).edit().clear().apply();
		// login_user is removed along with everything else, so the cached parse is dropped and the
		// next userId() parses again.
		lastLoginJson = null;
	}

	// ---- persisted, per user ----

	public void savePersistUser(String key, String value) {
		put(prefs(PERSIST_USER), userKey(key), value);
	}

	public void savePersistUser(String key, boolean value) {
		put(prefs(PERSIST_USER), userKey(key), value);
	}

	public String queryPersistUserString(String key) {
		return getString(prefs(PERSIST_USER), userKey(key));
	}

	public boolean queryPersistUserBoolean(String key) {
		return getBoolean(prefs(PERSIST_USER), userKey(key));
	}

	public long queryPersistUserLong(String key) {
		return getLong(prefs(PERSIST_USER), userKey(key));
	}

	/** clears the logged-in user's persisted values */
	public void clearPersistUser() {
		// Only keys with the current id's prefix are removed, and other users' values remain; with
		// nobody logged in, the "def#" entries are the ones cleared.
		removeMatching(prefs(PERSIST_USER), userId() + "#", null);
	}

	// ---- cache, system-wide ----

	public void saveCacheSys(String key, String value) {
		put(prefs(CACHE_SYS), key, value);
	}

	public void saveCacheSys(String key, boolean value) {
		put(prefs(CACHE_SYS), key, value);
	}

	public void saveCacheSys(String key, long value) {
		put(prefs(CACHE_SYS), key, value);
	}

	public String queryCacheSysString(String key) {
		return getString(prefs(CACHE_SYS), key);
	}

	public boolean queryCacheSysBoolean(String key) {
		return getBoolean(prefs(CACHE_SYS), key);
	}

	public long queryCacheSysLong(String key) {
		return getLong(prefs(CACHE_SYS), key);
	}

	public void clearCacheSys() {
		prefs(CACHE_SYS).edit().clear().apply();
	}

	// ---- cache, per user ----

	public void saveCacheUser(String key, String value) {
		put(prefs(CACHE_USER), userKey(key), value);
	}

	public void saveCacheUser(String key, long value) {
		put(prefs(CACHE_USER), userKey(key), value);
	}

	public String queryCacheUserString(String key) {
		return getString(prefs(CACHE_USER), userKey(key));
	}

	public long queryCacheUserLong(String key) {
		return getLong(prefs(CACHE_USER), userKey(key));
	}

	/** clears the logged-in user's cached values */
	public void clearCacheUser() {
		removeMatching(prefs(CACHE_USER), userId() + "#", null);
	}

	// ---- per user, never cleared ----

	public int queryNotCleanUserInt(String key) {
		// Read with getLong, so an int or a long stored here is narrowed to int.
		return (int) getLong(prefs(NOT_CLEAN), userKey(key));
	}
}
