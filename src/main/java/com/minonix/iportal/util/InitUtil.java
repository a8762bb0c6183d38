/*
 * Runs the startup screen of the hosting activity. It shows the welcome layout, fetches client
 * configuration and, when Urls.HasInitBar is 1, the bottom bar and default app list. It then
 * routes to an upgrade prompt, a popup advert, a lock or login screen, or the main screen.
 * Progress between the asynchronous steps is kept in persistent preferences under
 * Init_Net_Config_Tag and init_net_bottom_tag, which hold 0 while a request is pending, 1 on
 * success and 2 on failure. The network callbacks post an InitClientConfigEvent on the bus when a
 * stage ends, and upgradeAdvert reads the tags to decide whether to wait, offer a retry or move
 * on. init must run first, because it loads the persisted entry flags and starts the requests.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.FingerprintIdentificationActivity;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.PopWindowActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.BottomBar;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.InitClientConfigEvent;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockLoginActivity;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.mobile.init.upgrader.Upgrader;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitUtil {
	/**
	 * Copy of the persisted "Enter_App_Tag", which is set true only after a client config request
	 * succeeds; it means a usable config is already stored, so later launches can enter without
	 * waiting for the network.
	 */
	public boolean Enter_App_Tag = false;
	public static String enter_bottom_tag = "enter_bottom_tag";
	/**
	 * Copy of the persisted enter_bottom_tag, which CacheIconTask sets true once bottom bar icons
	 * have been fetched; it is combined with Enter_App_Tag when the bottom bar feature is on.
	 */
	public boolean Enter_Bottom_Tag = false;
	/**
	 * The DAO fields are filled from getHelper() inside network callbacks, just before the default
	 * app list is written.
	 */
	private Dao<MicroApp, Long> appDao;
	private Dao<CacheApp, Long> cacheAppDao;
	private Dao<Component, Long> comDao;
	private DBHelper dbHelper;

	/**
	 * Creates the DBHelper lazily from the hosting activity and reuses it for every DAO lookup in
	 * this object.
	 */
	private DBHelper getHelper() {
		if (dbHelper == null) {
			dbHelper = DBHelper.getInstance(context);
		}
		return dbHelper;
	}

	public final long SLEEP_TIME = 3 * 1000;
	/**
	 * In-memory copy of the persisted config stage tag (0 pending, 1 success, 2 failure),
	 * refreshed at the start of upgradeAdvert and read again by the retry dialog.
	 */
	public long Init_Net_Config_Tag = 0;
	public static String init_net_bottom_tag = "init_net_bottom_tag";
	public long Init_Net_Bottom_Tag = 0;
	/**
	 * Set by upgradeAdvertAgent when a cached upgrade JSON parses; an upgrade prompt takes
	 * precedence over the popup advert.
	 */
	public boolean Has_Upgrade_Tag = false;
	/**
	 * Set by saveForAd when the cached advert JSON has an "id"; it decides whether the flow goes
	 * through passToPopWindow or straight to passToMainActivity.
	 */
	public boolean Has_Advert_Tag = false;
	public String TAG = this.toString();

	/**
	 * Preference key under which the comma-joined shortcut list from widget id 9 is stored.
	 */
	public static String DATA_HEADER = "data_header";
	public static String BAR_TYPE = "bar_type";
	public static String BAR_LEFT = "bar_left";
	public static String BAR_RIGHT = "bar_right";
	public static String BAR_TITLE = "bar_title";
	public static String BAR_LEFT_ICON = "bar_left_icon";
	public static String Use_Agent = "";

	/**
	 * Entry point for the startup sequence, and it must be called once before anything else. It
	 * loads the entry flags, stores the MD5 of the device serial, seeds fixed preferences, picks a
	 * login type, shows the logo and starts the config request. The routing step through
	 * upgradeAdvert is posted with a 2 second delay only when Upgrader.init reports true.
	 */
	public void init() {
		Enter_App_Tag = PreferenceUtil.getInstance(context).queryPersistSysBoolean("Enter_App_Tag");
		Enter_Bottom_Tag = PreferenceUtil.getInstance(context).queryPersistSysBoolean(enter_bottom_tag);
		boolean hasUpdate = Upgrader.init(context);
		String serialNO = SeuMobileUtil.getUserSerialNo(context);
		// The hashed serial is stored so the config and default app requests can send it as
		// deviceKey or mobileId.
		String md5SerialNO = MdUtil.MD5_key(serialNO);
		SeuMobileUtil.setUserSerialNoMd5(context, md5SerialNO);
		SeuMobileApplication.loadUserConfig(context);

		PreferenceUtil.getInstance(context).savePersistSys("supportMutiDevice", "1");
		PreferenceUtil.getInstance(context).savePersistSys("NEED_REFRESH_INDEX", true);
		PreferenceUtil.getInstance(context).savePersistSys(SeuMobileUtil.NEED_PRIVACY_TAG, true);

		String loginType = PreferenceUtil.getInstance(context).queryPersistSysString("loginType");
		// The login type is chosen only when none is stored yet. Urls.LoginType 0, 1 and 2 map to
		// "normal", "OAuth" and "WebView"; any other value leaves loginType unchanged, and that
		// value is saved as is.
		if (loginType == null || loginType.length() == 0) {
			if (Urls.LoginType == 0) {
				loginType = "normal";
			} else if (Urls.LoginType == 1) {
				loginType = "OAuth";
			} else if (Urls.LoginType == 2) {
				loginType = "WebView";
			}
			PreferenceUtil.getInstance(context).savePersistSys("loginType", loginType);
		}

		initLogoView(context);
		initClientConfig();

		String anoHasApp = PreferenceUtil.getInstance(context).queryPersistSysString("Get_Default_App_Anony_URL");
		// Holds the time of the last successful initBottomBar fetch, which initBottomBar stores
		// under "getInitBottomBar".
		long init_bottom = PreferenceUtil.getInstance(context).queryCacheSysLong("getInitBottomBar");
		// The bottom bar is refreshed here only when the feature is on, the anonymous defaults
		// flag is already "1", and DateUtil.isInMinutes does not report the last fetch as within
		// 240 minutes of now. The first fetch is left to installAppAnonyFromNetAndInitBottom.
		if (Urls.HasInitBar == 1 && anoHasApp != null && anoHasApp.equals("1")
				&& !DateUtil.isInMinutes(init_bottom, System.currentTimeMillis(), 240)) {
			initBottomBar();
		}
		if (hasUpdate) {
			new Handler().postDelayed(upgradeAdvertRunnable, 2 * 1000);
		}
	}

	/**
	 * The hosting activity. It serves as the Context for preferences, dialogs and the DB helper,
	 * and it is the screen that is finished on every navigation.
	 */
	public SudyActivity context;
	/**
	 * Index into the app list being installed by installAppList; it is reset to 0 before each
	 * install run and advanced once per app.
	 */
	private int installCount = 0;
	private Runnable upgradeAdvertRunnable = new Runnable() {

		@Override
		public void run() {
			// The delayed task is dropped if the activity is already closing, so a closed welcome
			// screen never routes anywhere.
			if (!context.isFinishing()) {
				upgradeAdvert();
			}
		}
	};

	public InitUtil(SudyActivity context) {
		this.context = context;

	}

	/**
	 * Last routing step once the network stages have succeeded. It reads the cached upgrade JSON
	 * and the cached advert JSON, records what it found, then shows the upgrade dialog, the popup
	 * or the main screen in that order of priority. Content of two characters or fewer (such as
	 * "{}") counts as no upgrade.
	 */
	public void upgradeAdvertAgent() {
		String json = "";
		json = PreferenceUtil.getInstance(context).queryPersistSysString("upgrade_json28");
		String content = "";
		JSONObject job = null;
		if (json != null && json.length() > 2) {
			try {
				job = new JSONObject(json);
				// While an upgrade is pending, CheckForUpdateTime28 is stored as 0 and
				// "sudy_version" as "1"; without an upgrade, or on a parse error, the current time
				// and "0" are stored instead.
				PreferenceUtil.getInstance(context).saveCacheSys("CheckForUpdateTime28", 0L);
				downloadUrl = job.getString("downloadUrl");
				newVersion = job.getString("newVersion");
				content = job.getString("versionContent");
				if (job.has("forceUpdate")) {
					forceUpdate = job.getInt("forceUpdate") == 1 ? true : false;
				}
				PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "1");
				Has_Upgrade_Tag = true;
			} catch (JSONException e) {
				Has_Upgrade_Tag = false;
				PreferenceUtil.getInstance(context).saveCacheSys("CheckForUpdateTime28", System.currentTimeMillis());
				PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "0");
				SeuLogUtil.error(e);
			}
		} else {
			Has_Upgrade_Tag = false;
			PreferenceUtil.getInstance(context).saveCacheSys("CheckForUpdateTime28", System.currentTimeMillis());
			PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "0");
		}

		// The advert JSON is parsed independently of the upgrade JSON, so a bad upgrade payload
		// does not stop the popup data from being refreshed by saveForAd.
		json = PreferenceUtil.getInstance(context).queryPersistSysString("ad_json");
		JSONObject advert_job = null;
		if (json != null && json.length() > 2) {
			try {
				advert_job = new JSONObject(json);
				saveForAd(advert_job);
			} catch (JSONException e2) {
				e2.printStackTrace();
				SeuLogUtil.error(e2);
			}
		}

		if (Has_Upgrade_Tag) {
			showDialog(content);
		} else {
			if (Has_Advert_Tag) {
				// The 500 ms delay lets the welcome layout show briefly, and the isFinishing check
				// stops navigation from a screen that has already been closed.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (!context.isFinishing()) {
							passToPopWindow();
						}
					}
				}, 500);

			} else {
				new Handler().postDelayed(new Runnable() {
					public void run() {
						if (!context.isFinishing()) {
							passToMainActivity();
						}
					}
				}, 500);
			}
		}

	}

	/**
	 * Upgrade details read from the cached upgrade JSON by upgradeAdvertAgent; showDialog and
	 * downloadApk use them later.
	 */
	private String downloadUrl = "";
	private String newVersion = "";
	private boolean forceUpdate = false;

	@SuppressLint("InflateParams")
	private void showDialog(String contents) {
		String content = "最新版本：" + newVersion + "\r\n" + contents;
		AlertDialogUtil.dialog(context, new AlertDialogConfirmListener() {
			@Override
			public void onConfirm() {
				// The APK always goes to the same file name under SettingManager.DIALOG_APK_PATH,
				// so a new download replaces the old one; missing parent folders are created
				// first.
				String path = SettingManager.DIALOG_APK_PATH + "seu_mobile.apk";
				File file = new File(path);
				File fileFolder = file.getParentFile();
				if (!fileFolder.exists()) {
					fileFolder.mkdirs();
				}
				downloadApk(downloadUrl, file);
			}

			@Override
			public void onCancel() {
				// Skipping the upgrade continues the normal startup route: the popup advert if one
				// was saved, otherwise the next screen.
				super.onCancel();
				if (Has_Advert_Tag) {
					passToPopWindow();
				} else {
					passToMainActivity();
				}
			}
		}, false, forceUpdate, content, "新版本发布啦", "更新", "跳过");
	}

	/**
	 * Opens the popup activity only when an advert id is stored and its POPUP_WINDOW_COUNT_ entry
	 * is non-empty. saveForAd writes an empty string once the allowed showings are used up. For
	 * example, a count of "0" or "3" opens the popup, while "" goes to passToMainActivity.
	 */
	private void passToPopWindow() {
		String popId = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_ID");
		if (popId.length() > 0) {

			String already = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_COUNT_" + popId);
			if (already.length() > 0) {
				Intent intent = new Intent(context, PopWindowActivity.class);
				context.startActivity(intent);
				context.finish();
			} else {
				passToMainActivity();
			}
		} else {
			passToMainActivity();
		}
	}

	/**
	 * Routing decision after the initial delay, based on the persisted stage tags. With the bottom
	 * bar feature on, both tags must be 1 to continue. If a stage is still pending (tag 0), the
	 * user enters directly when both entry flags are set; otherwise a progress dialog is shown and
	 * the config callbacks dismiss it. If a stage failed (tag 2), the same entry check applies,
	 * otherwise the retry dialog is shown. With the feature off, only the config tag and
	 * Enter_App_Tag count.
	 */
	public void upgradeAdvert() {
		Init_Net_Config_Tag = PreferenceUtil.getInstance(context).queryPersistSysLong("Init_Net_Config_Tag");
		Init_Net_Bottom_Tag = PreferenceUtil.getInstance(context).queryPersistSysLong(init_net_bottom_tag);
		Log.e("Init_Net_Config_Tag", "Init_Net_Config_Tag:" + Init_Net_Config_Tag);
		if (Urls.HasInitBar == 1) {
			if (Init_Net_Config_Tag == 1 && Init_Net_Bottom_Tag == 1) {
				upgradeAdvertAgent();
			} else if (Init_Net_Config_Tag == 0 || Init_Net_Config_Tag == 1 && Init_Net_Bottom_Tag == 0) {
				if (Enter_App_Tag && Enter_Bottom_Tag) {
					passToMainActivity();
				} else {
					progressDialog = CommonProgressDialog.createLoginProgressDialog(context, progressDialog);
				}
			} else {
				if (Enter_App_Tag && Enter_Bottom_Tag) {
					passToMainActivity();
				} else {
					alertDialogLoadFaliedTip();
				}
			}
		} else {
			if (Init_Net_Config_Tag == 1) {
				upgradeAdvertAgent();
			} else if (Init_Net_Config_Tag == 0) {
				if (!Enter_App_Tag) {
					progressDialog = CommonProgressDialog.createLoginProgressDialog(context, progressDialog);
				} else {
					passToMainActivity();
				}

			} else {
				if (!Enter_App_Tag) {
					alertDialogLoadFaliedTip();
				} else {
					passToMainActivity();
				}
			}
		}

	}

	/**
	 * Sets the welcome layout and chooses which of the top, center and bottom images are visible
	 * according to Urls.TargetType. The branches return early so only one layout rule applies.
	 */
	public void initLogoView(Context context) {
		((SudyActivity) context).setContentView(R.layout.activity_welcome);

		ImageView top = (ImageView) this.context.findViewById(R.id.top);
		ImageView bottom = (ImageView) this.context.findViewById(R.id.bottom_image);
		ImageView center = (ImageView) this.context.findViewById(R.id.center_image);

		if (Urls.TargetType == 327 || Urls.TargetType == 318) {

			// The center image's bottom margin is set to the bottom image height plus 30 dp, which
			// keeps the two images from overlapping in this layout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) center.getLayoutParams();
			params.bottomMargin = bottom.getLayoutParams().height + UICommonUtil.dp2px(this.context, 30);
			center.setLayoutParams(params);

			top.setVisibility(View.GONE);
			center.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
			return;
		}
		if (Urls.TargetType == 320 || Urls.TargetType == 281 || Urls.TargetType == 319 || Urls.TargetType == 335) {
			top.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
			center.setVisibility(View.VISIBLE);
			return;
		}
		if (Urls.TargetType == 901) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bottom.getLayoutParams();
			params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
			bottom.setLayoutParams(params);
			top.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
			bottom.setVisibility(View.VISIBLE);
		} else {
			top.setVisibility(View.GONE);
			center.setVisibility(View.GONE);
			bottom.setVisibility(View.VISIBLE);
		}

	}

	private ProgressDialog progressDialog = null;

	@SuppressLint("InflateParams")
	public void alertDialogLoadFaliedTip() {
		AlertDialogUtil.confirm(context, new AlertDialogConfirmListener() {
			@Override
			public void onConfirm() {
				// If the config already succeeded and only the anonymous bottom bar stage is
				// missing, only that stage is retried; otherwise the whole config request is
				// repeated. The freshness stamp is written only on success, so the early return in
				// initClientConfig does not block a retry.
				if (Init_Net_Config_Tag == 1 && Urls.HasInitBar == 1 && SeuMobileUtil.getCurrentUser() == null) {
					installAppAnonyFromNetAndInitBottom();
				} else {
					initClientConfig();
				}
			}

			@Override
			public void onCancel() {
				super.onCancel();
				context.finish();
			}
		}, false, new String[] { "初始化失败,是否重试？", "", "重试" });
	}

	/**
	 * Formatted start time of the config request, appended to error logs so a failure can be
	 * matched to its request.
	 */
	String satrtTime = "";

	/**
	 * Fetches the client configuration unless DateUtil.isInMinutes reports the last success as
	 * within 240 minutes. Both stage tags are reset to 0 before the request so upgradeAdvert
	 * treats the stages as pending. The callbacks then store 1 or 2 and dismiss any waiting
	 * dialog.
	 */
	private void initClientConfig() {
		PreferenceUtil prefUtil = PreferenceUtil.getInstance(context);
		long lastRefresh = prefUtil.queryCacheSysLong("getDefaultDiteFromNet1.3.1");
		boolean isInTime = DateUtil.isInMinutes(lastRefresh, System.currentTimeMillis(), 240);
		if (isInTime) {
			return;
		}

		AppCategoryUtil appCategoryUtil = new AppCategoryUtil(context, 1);
		appCategoryUtil.saveCategorys();
		PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 0l);
		PreferenceUtil.getInstance(context).savePersistSys(init_net_bottom_tag, 0l);
		RequestParams params = new RequestParams();
		String md5 = SeuMobileUtil.getUserSerialNoMd5(context);
		params.put("deviceKey", md5);
		params.put("version", "1.3.1");
		params.put("clientType", "android");

		// isFirst is 1 until a config request has succeeded once, since Enter_App_Tag is stored
		// true only on success.
		int isFirstInt = Enter_App_Tag ? 0 : 1;
		params.put("isFirst", isFirstInt);
		params.put("os", SeuMobileUtil.getPhoneRelease());
		params.put("mobileType", SeuMobileUtil.getPhoneModel());
		String test = PreferenceUtil.getInstance(context).queryPersistSysString("DEBUG_SECRET_UPDATE");
		// The debug flag is sent only when the stored value is exactly "1"; a successful response
		// resets it to "0".
		if (test.length() == 1 && (test.equals("1"))) {
			params.put("isDebug", test);
		}

		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate1 = new Date(System.currentTimeMillis());
		satrtTime = formatter1.format(curDate1);

		SeuHttpClient.getShortClient().post(Urls.URL_APP_INITCONFIG, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// A transport failure marks the config stage as failed and always posts the event,
				// even with the bottom bar feature on, because no bottom bar stage will follow.
				PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2l);
				InitClientConfigEvent event = new InitClientConfigEvent("ok");
				BusProvider.getInstance().post(event);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				PreferenceUtil.getInstance(context).savePersistSys("DEBUG_SECRET_UPDATE", "0");
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (response != null) {
					try {
						// A new config response clears the shown-count of the current popup, so
						// saveForAd starts counting from zero again for that popup.
						String null_popId = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_ID");
						if (null_popId != null && !null_popId.equals("")) {
							PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ALREADY_COUNT_" + null_popId, "");
						}
						String result = response.getString("result");// 服务器端返回的是调用的状态
						long timeNow = System.currentTimeMillis();
						if (result.equals("1")) {
							PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 1l);
							// With the bottom bar feature on, the event is left to the bottom bar
							// stage, so listeners are notified only once both stages have
							// finished.
							if (Urls.HasInitBar != 1) {
								InitClientConfigEvent event = new InitClientConfigEvent("ok");
								BusProvider.getInstance().post(event);
							}
							JSONObject job = response.getJSONObject("data");
							SeuMobileUtil.analyzeClientConfig(context, job);
							if (Urls.HasInitBar == 1) {
								// Anonymous users fetch the default bottom bar and apps next. A
								// logged-in user's bottom stage is marked done at once, since
								// initBottomBar covers that user separately.
								if (SeuMobileUtil.getCurrentUser() == null) {
									installAppAnonyFromNetAndInitBottom();
								} else {
									PreferenceUtil.getInstance(context).savePersistSys(init_net_bottom_tag, 1l);
								}
							}

							// The entry flag and the freshness stamp are written only on a "1"
							// result, so any failure leads to a full request on the next attempt.
							PreferenceUtil.getInstance(context).savePersistSys("Enter_App_Tag", true);
							PreferenceUtil.getInstance(context).saveCacheSys("getDefaultDiteFromNet1.3.1", timeNow);
						} else {
							SeuLogUtil.error(TAG, "开始时间：" + satrtTime + "接口地址：" + Urls.URL_APP_INITCONFIG + response.getString("reason"));
							PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2l);
							if (Urls.HasInitBar != 1) {
								InitClientConfigEvent event = new InitClientConfigEvent("ok");
								BusProvider.getInstance().post(event);
							}
						}
					} catch (JSONException e) {
						PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2l);
						if (Urls.HasInitBar != 1) {
							InitClientConfigEvent event = new InitClientConfigEvent("ok");
							BusProvider.getInstance().post(event);
						}
						SeuLogUtil.error(e, "接口地址：" + Urls.URL_APP_INITCONFIG + satrtTime);
					}

				} else {
					PreferenceUtil.getInstance(context).savePersistSys("Init_Net_Config_Tag", 2l);
					if (Urls.HasInitBar != 1) {
						InitClientConfigEvent event = new InitClientConfigEvent("ok");
						BusProvider.getInstance().post(event);
					}
				}

				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});

	}

	/**
	 * Static DAO for bottom bar rows, fetched again in analyzeBottomBar before each clearing of
	 * the table.
	 */
	private static Dao<BottomBar, Long> bottomBarDao;

	/**
	 * Fetches the anonymous default bottom bar and app list. When the "Get_Default_App_Anony_URL"
	 * flag is already "1", the stage is marked done and the event posted without any request. On
	 * success the bar is parsed first and the event posted, and only then is the app list parsed,
	 * saved and installed, so startup does not wait for installs.
	 */
	private void installAppAnonyFromNetAndInitBottom() {
		String anoflag = PreferenceUtil.getInstance(context).queryPersistSysString("Get_Default_App_Anony_URL");
		if (anoflag != null && anoflag.equals("1")) {
			PreferenceUtil.getInstance(context).savePersistSys(init_net_bottom_tag, 1l);
			BusProvider.getInstance().post(new InitClientConfigEvent("ok"));
			return;
		}
		RequestParams params = new RequestParams();
		String md5 = SeuMobileUtil.getUserSerialNoMd5(context);
		String b = "YXM9MSZwPTEmbT1OJg__";
		params.put("_p", b);
		params.put("mobileId", md5);
		params.put("mobileType", SeuMobileUtil.getPhoneModel());
		params.put("os", SeuMobileUtil.getPhoneRelease());
		params.put("clientType", "android");
		params.put("version", "1.3.1");

		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate1 = new Date(System.currentTimeMillis());
		// Start time of this request, used only in its error log messages.
		satrtTime1 = formatter1.format(curDate1);
		SeuHttpClient.getClient().post(Urls.Anony_DefaultApp_Init_Bottom_Bar, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				PreferenceUtil.getInstance(context).savePersistSys(init_net_bottom_tag, 2l);
				InitClientConfigEvent event = new InitClientConfigEvent("ok");
				BusProvider.getInstance().post(event);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {

					try {
						String result = response.getString("result");// 服务器端返回的是调用的状态
						if (result.equals("1")) {
							JSONObject job = response.getJSONObject("data");
							analyzeBottomBar(context, job);
							PreferenceUtil.getInstance(context).savePersistSys(init_net_bottom_tag, 1l);
							InitClientConfigEvent event = new InitClientConfigEvent("ok");
							BusProvider.getInstance().post(event);
							// Entries with id "0" are not apps. They carry settings for existing
							// Component rows and are handled in place, then skipped with continue;
							// every other entry becomes a CacheApp.
							JSONArray appList = job.getJSONArray("defaultAppList");
							List<CacheApp> resultAppList = new ArrayList<CacheApp>();
							CacheApp cacheApp;
							try {
								appDao = getHelper().getMicroAppDao();
								cacheAppDao = getHelper().getCacheAppDao();
							} catch (SQLException e1) {
								e1.printStackTrace();
								SeuLogUtil.error(e1, "接口地址：" + Urls.Anony_DefaultApp_Init_Bottom_Bar + satrtTime1);
							}
							for (int j = 0; j < appList.length(); j++) {
								JSONObject appjson = appList.getJSONObject(j);
								if (appjson.getString("id").equals("0")) {
									JSONArray temJsonArray = null;
									try {
										comDao = getHelper().getComponentDao();
									} catch (SQLException e) {
										e.printStackTrace();
										SeuLogUtil.error(e, "接口地址：" + Urls.URL_APP_INITCONFIG + satrtTime1);
									}
									if (appjson.has("component")) {
										JSONObject widgets = appjson.getJSONObject("component");

										temJsonArray = widgets.getJSONArray("widget");
									}
									if (temJsonArray != null) {
										for (int i = 0; i < temJsonArray.length(); i++) {
											JSONObject widget = temJsonArray.getJSONObject(i);
											Component cur_com;
											try {
												cur_com = comDao.queryForId(Long.parseLong(widget.getString("id")));
												if (cur_com != null) {

													// bar
													if (Long.parseLong(widget.getString("id")) == 8) {
														JSONObject nJsonObject = widget.getJSONObject("navigationBar");
														BottomBarUtil.setActionBar(context, nJsonObject);
														// header
													} else if (Long.parseLong(widget.getString("id")) == 9) {
														String strings = "";
														JSONArray array = widget.getJSONArray("functionShortCut");
														for (int t = 0; t < array.length(); t++) {
															// Elements are joined with a trailing comma, for
															// example [3,5] becomes "3,5,". The length check
															// skips saving when the list is empty.
															strings = strings + (array.get(t)) + ",";
														}
														if (strings != null && strings.length() > 1) {
															PreferenceUtil.getInstance(context).savePersistSysHasDef(DATA_HEADER, strings);
														}
														// html5
													} else if (Long.parseLong(widget.getString("id")) == 10) {

														// common
													} else {
														// Missing "index", "sort" or "fixed" fields default
														// to 0. Component 1 is then pinned to sort -2
														// whatever the server sent, before the row is
														// updated and mirrored as a UserComponent.
														cur_com.setState(widget.has("index") ? Integer.parseInt(widget.getString("index")) : 0);
														cur_com.setSort(widget.has("sort") ? Integer.parseInt(widget.getString("sort")) : 0);
														cur_com.setFixed(widget.has("fixed") ? Integer.parseInt(widget.getString("fixed")) : 0);
														if (cur_com.getComId() == 1) {
															cur_com.setSort(-2);

														}

														comDao.update(cur_com);
														UserComponent userCom = new UserComponent(cur_com);
														AppOperationUtil.createUserCom(userCom);
													}
												}
											} catch (NumberFormatException e) {
												e.printStackTrace();
												SeuLogUtil.error(e, "接口地址：" + Urls.URL_APP_INITCONFIG + satrtTime1);
											} catch (SQLException e) {
												e.printStackTrace();
												SeuLogUtil.error(e, "接口地址：" + Urls.URL_APP_INITCONFIG + satrtTime1);
											}

										}
									}

									continue;
								}
								cacheApp = JSONObjectUtil.analysisCacheApp(appjson);

								if (appjson.has("component")) {
									JSONObject component_json = appjson.getJSONObject("component");
									// The raw component JSON is kept on the CacheApp, because
									// installAppList later reads its "widget" array to decide how
									// the app is installed.
									cacheApp.setJson(component_json.toString());
									String root = SettingManager.getSettingsManager(context).getAppDirectory(cacheApp.getOrginAppId());
									JSONArray component_widgets = component_json.getJSONArray("widget");
									for (int i = 0; i < component_widgets.length(); i++) {
										JSONObject component_json_widget = component_widgets.getJSONObject(i);
										Component component = new Component();
										component.setComId(Long.parseLong(component_json_widget.getString("id")));
										component.setName(component_json_widget.getString("name"));
										component.setType(Integer.parseInt(component_json_widget.getString("type")));
										if (component_json_widget.has("fixed")) {
											component.setFixed(Integer.parseInt(component_json_widget.getString("fixed")));
										}
										component.setIconUrl(component_json_widget.getString("iconUrl"));
										component.setHeight(Integer.parseInt(
												(component_json_widget.getString("height") != null && !component_json_widget.getString("height").equals("")) ? component_json_widget
														.getString("height") : "0"));
										if (component.getType() == Component.Component_LocalHtmlType) {
											if (component_json_widget.getString("entrance").startsWith("/")) {
												component.setMainUrl("file:///" + root + "/www" + component_json_widget.getString("entrance"));
												Log.e("component", "component.getMainUrl" + component.getMainUrl());
											} else {
												component.setMainUrl("file:///" + root + "/www/" + component_json_widget.getString("entrance"));
												Log.e("component", "component.getMainUrl2" + component.getMainUrl());
											}

										} else {
											component.setMainUrl(component_json_widget.getString("entrance"));
										}
										component.setVerticalToutchEvent(Boolean.parseBoolean(component_json_widget.getString("verticalTouchEvent")));
										component.setAppId((cacheApp.getOrginAppId()));
										component.setAppName(cacheApp.getAppName());
										component.setIconUrl(cacheApp.getIconUrl());
										if (component_json_widget.has("index")) {
											component.setState(Integer.parseInt(component_json_widget.getString("index")));
										} else {
											component.setState(1);
										}
										if (component_json_widget.has("sort")) {
											component.setSort(Integer.parseInt(component_json_widget.getString("sort")));
										} else {// 要计算出最大sort来
											component.setSort(AppOperationUtil.queryMaxSort() + j + 1);
										}
										if (component.getComId() == 1) {
											component.setSort(-2);

										}
									}
								} else {
									cacheApp.setJson(null);
								}

								resultAppList.add(cacheApp);
							}

							try {
								// All parsed apps are stored before installing starts, so each
								// install step works from rows that already exist.
								for (CacheApp capp : resultAppList) {
									cacheAppDao.createOrUpdate(capp);
								}
							} catch (SQLException e1) {
								e1.printStackTrace();
								SeuLogUtil.error(e1, "接口地址：" + Urls.URL_APP_INITCONFIG + satrtTime1);
							}
							// The counter must be reset before the task, because installAppList
							// uses it as the shared position across its chained callbacks.
							installCount = 0;
							if (Build.VERSION.SDK_INT >= 16) {
								new AnonyAppInstallTask().executeOnExecutor(Executors.newCachedThreadPool(), resultAppList);
							} else {
								new AnonyAppInstallTask().execute(resultAppList);
							}
						} else {
							PreferenceUtil.getInstance(context).savePersistSys(init_net_bottom_tag, 2l);
							InitClientConfigEvent event = new InitClientConfigEvent("ok");
							BusProvider.getInstance().post(event);
						}
					} catch (JSONException e) {
						// If the stage tag is already 1, the bar was saved and the event posted
						// before the exception, so the stage is not downgraded to failed or
						// announced twice.
						if (PreferenceUtil.getInstance(context).queryPersistSysLong(init_net_bottom_tag) != 1) {
							PreferenceUtil.getInstance(context).savePersistSys(init_net_bottom_tag, 2l);
							BusProvider.getInstance().post(new InitClientConfigEvent("ok"));
						}
						SeuLogUtil.error(e, "接口地址：" + Urls.URL_APP_INITCONFIG + satrtTime1);
					}
				} else {
					// A null response body is treated as a finished stage with nothing to install,
					// so startup is not held at the pending state.
					PreferenceUtil.getInstance(context).savePersistSys(init_net_bottom_tag, 1l);
					InitClientConfigEvent event = new InitClientConfigEvent("ok");
					BusProvider.getInstance().post(event);
				}

				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {

				super.onFinish();
			}
		});
	}

	/**
	 * Passes the app list through a background step so that onPostExecute starts installAppList on
	 * the UI thread.
	 */
	class AnonyAppInstallTask extends AsyncTask<Object, String, List<CacheApp>> {

		@SuppressWarnings("unchecked")
		@Override
		protected List<CacheApp> doInBackground(Object... params) {
			List<CacheApp> cacheApps = (ArrayList<CacheApp>) params[0];
			return cacheApps;
		}

		@Override
		protected void onPostExecute(List<CacheApp> result) {
			installAppList(result);
			super.onPostExecute(result);
		}
	}

	/**
	 * Installs the apps one at a time. Each step handles the app at installCount, then advances
	 * the counter and calls itself again, either at once or from the install listener. For
	 * example, with three apps the third completion leaves installCount at 3 and stores
	 * "anonyHasDefaultApp" as "1".
	 */
	private void installAppList(final List<CacheApp> apps) {
		if (installCount < apps.size()) {
			final CacheApp app = apps.get(installCount);
			String json = app.getJson();

			JSONObject job;
			try {
				job = json != null ? new JSONObject(json) : new JSONObject();
				JSONArray jsonarray = json != null ? job.getJSONArray("widget") : new JSONArray();
				int hasIndex = 0;
				for (int j = 0; j < jsonarray.length(); j++) {
					JSONObject cur_job = jsonarray.getJSONObject(j);
					// Counts widgets whose "index" is "1". Apps with such a widget, or prebuilt
					// APK apps, go through the full default install; an app with no stored
					// component JSON has an empty widget list.
					if (cur_job.has("index") && cur_job.getString("index").equals("1")) {
						hasIndex++;
					}
				}
				if (jsonarray.length() > 0 && hasIndex > 0 || app.getType() == MicroApp.AppType_PreApk) {
					AppInstallListener appInstallListener = new AppInstallListener() {
						public void onInstallSuccess() {
							installCount++;

							try {
								// On success, the matching MicroApp row is marked downloaded
								// before moving on to the next app.
								MicroApp mapp = appDao.queryForId(app.getAppId());
								mapp.setDownload(true);
								appDao.update(mapp);
							} catch (Exception e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
							installAppList(apps);
						};

						@Override
						public void onInstallFailure() {
							super.onInstallFailure();
							// A failed install clears the anonymous defaults flag so a later
							// launch fetches the default list again; the chain still moves on to
							// the next app.
							PreferenceUtil.getInstance(context).savePersistSys("Get_Default_App_Anony_URL", "");
							installCount++;
							installAppList(apps);
						}

					};
					AppOperationUtil appOperationUtil = AppOperationUtil.getInstance(context, 1);
					appOperationUtil.setInstallListener(appInstallListener).installDefaultApp(app);
				} else {// 只是文件，不用安装和下载
					installCount++;
					AppOperationUtil.installVirtualApp(app);
					installAppList(apps);
				}
			} catch (Exception e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}

		} else {
			PreferenceUtil.getInstance(context).savePersistSys("anonyHasDefaultApp", "1");
		}
	}

	/**
	 * Chooses the first screen after the welcome screen and finishes the welcome activity. The
	 * gesture lock takes precedence when the current user's stored lock JSON has openClose 1. Next
	 * comes fingerprint unlock, when it is enabled for the same user id. Login is required for
	 * TargetType 316 or when MustLogin is 1 and nobody is logged in; otherwise the main screen
	 * opens.
	 */
	public void passToMainActivity() {
		PreferenceUtil.getInstance(context).savePersistSys("noNeedGuide1.3.1", "1");
		long currentUserId = SeuMobileUtil.getCurrentUserId();
		// Stays 0 when no user is logged in, when the lock JSON is missing or too short, or when
		// it fails to parse, so the lock screen is skipped in those cases.
		int openClose = 0;
		if (currentUserId != 0) {
			String localGestureData = PreferenceUtil.getInstance(context).queryPersistSysString("gestureLock" + currentUserId);
			if (localGestureData != null && localGestureData.length() > 1) {
				try {
					JSONObject jsonObject = new JSONObject(localGestureData);
					openClose = Integer.parseInt(jsonObject.get("openClose").toString().trim());
				} catch (JSONException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		}
		// A waiting dialog from upgradeAdvert is closed before leaving, so it does not outlive the
		// activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		User user = SeuMobileUtil.getCurrentUser();
		boolean fingerPassword = PreferenceUtil.getInstance(context).queryPersistSysBoolean(SeuMobileUtil.isFingerPassWord);
		long fpw_userID = PreferenceUtil.getInstance(context).queryPersistSysLong(SeuMobileUtil.fingerPwUserID);
		if (openClose == 1) {
			Intent i = new Intent(context, LockLoginActivity.class);
			context.startActivity(i);
			context.finish();
		} else if (user != null && fingerPassword && fpw_userID == user.getId()) {
			Intent i = new Intent(context, FingerprintIdentificationActivity.class);
			context.startActivity(i);
			context.finish();
		} else if (Urls.TargetType == 316 && user == null) {
			Intent i = new Intent(context, LoginActivity.class);
			context.startActivity(i);
			context.finish();
		} else if (Urls.MustLogin == 1 && user == null) {
			Intent i = new Intent(context, LoginActivity.class);
			context.startActivity(i);
			context.finish();
		} else {
			Intent i = new Intent(context, MainActivity.class);
			context.startActivity(i);
			context.finish();
		}

	}

	/**
	 * Copies the advert JSON into per-id preference keys for the popup screen, or clears the keys
	 * of the previous popup when the JSON has no "id". The remaining-count rule works like this:
	 * showCount 0 stores "0", and showCount 5 with 2 already shown stores "3". With 5 already
	 * shown it stores "", which passToPopWindow treats as no popup. A new popup id starts from its
	 * full showCount.
	 */
	private void saveForAd(JSONObject job) {
		try {
			String popId = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_ID");
			if (job.has("id")) {
				Has_Advert_Tag = true;
				String popUpWindow_id = job.get("id").toString();
				String popUpWindow_url = job.getString("url");
				String popUpWindow_iconUrl = "";
				// TargetType 901 reads a single "icon" field; other targets take the first entry
				// of "imgs".
				if (Urls.TargetType == 901) {
					if (job.has("icon")) {
						popUpWindow_iconUrl = job.getString("icon");
						PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ICON_URL" + popUpWindow_id, popUpWindow_iconUrl);
					}
				} else {
					if (job.has("imgs")) {
						JSONArray imgArray = job.getJSONArray("imgs");
						popUpWindow_iconUrl = String.valueOf(imgArray.get(0));
						PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ICON_URL" + popUpWindow_id, popUpWindow_iconUrl);
					}
				}

				String popUpWindow_jumpType = job.getString("disappearType");
				int popUpWindow_loadTime = job.getInt("showTime");
				int popUpWindow_loadCount = job.getInt("showCount");
				String popUpWindow_title = "";
				if (job.has("title")) {
					popUpWindow_title = job.getString("title");
				}
				if (popId.equals(popUpWindow_id)) {
					String alreadyCountStr = PreferenceUtil.getInstance(context).queryPersistSysString("POPUP_WINDOW_ALREADY_COUNT_" + popUpWindow_id);
					int alreadyCount = 0;
					if (alreadyCountStr != null && alreadyCountStr.trim().length() > 0) {
						alreadyCount = Integer.parseInt(alreadyCountStr);
					}
					if (popUpWindow_loadCount == 0) {
						PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_" + popUpWindow_id, "" + popUpWindow_loadCount);
					} else if (alreadyCount < popUpWindow_loadCount) {
						PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_" + popUpWindow_id, "" + (popUpWindow_loadCount - alreadyCount));
					} else {
						PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_" + popUpWindow_id, "");
					}
				} else {
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_" + popUpWindow_id, "" + popUpWindow_loadCount);
				}

				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ID", popUpWindow_id);
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_URL_" + popUpWindow_id, popUpWindow_url);
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TYPE_" + popUpWindow_id, popUpWindow_jumpType);
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TIME_" + popUpWindow_id, "" + popUpWindow_loadTime);
				PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TITLE_" + popUpWindow_id, "" + popUpWindow_title);
			} else {
				if (popId.length() > 0) {
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ID", "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_URL_" + popId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TYPE_" + popId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TIME_" + popId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_COUNT_" + popId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_TITLE_" + popId, "");
					PreferenceUtil.getInstance(context).savePersistSys("POPUP_WINDOW_ALREADY_COUNT_" + popId, "");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	/**
	 * Downloads the upgrade APK with a cancelable progress dialog, then opens the installer when
	 * the file exists. A failure or a cancel continues to the popup route, and a cancel also stops
	 * the request. The callbacks use the progressDialog field, which is assigned just after the
	 * request is started.
	 */
	private void downloadApk(String url, final File file) {
		RequestParams params = new RequestParams();
		final RequestHandle handler = SeuHttpClient.getClient().get(url, params, new SudyFileHttpResponseHandler(file) {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Sizes are shown in kilobytes. For example, a 2,048,000 byte package gives a
				// maximum of 2000, and 1,024,000 bytes written shows 1000.
				progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
				progressDialog.setMax(totalSize / 1024);
				Log.e("test", "安装包大小totalSize：" + (totalSize / 1024) + "kb");
				progressDialog.setProgress(bytesWritten / 1024);
				Log.e("test", "安装包大小bytesWritten：" + (bytesWritten / 1024) + "kb");
				super.onProgress(bytesWritten, totalSize);
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, Throwable arg2, File arg3) {
				progressDialog.dismiss();
				if (!context.isFinishing()) {
					passToPopWindow();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File file) {
				progressDialog.dismiss();
				if (file.exists()) {
					// "sudy_version" is reset to "0" once the package is handed to the installer.
					PreferenceUtil.getInstance(context).savePersistSys("sudy_version", "0");
					FileUtil.openApk(context, file);
				}
			}
		});
		progressDialog = new ProgressDialog(context);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(context.getResources().getString(R.string.download_tips));
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				SeuHttpClient.getClient().cancel(handler);
				passToPopWindow();
			}
		});
		progressDialog.show();
	}

	/**
	 * Replaces the stored bottom bar with the "config" entries. All rows are deleted first, then
	 * each entry is saved with its name used as id, and icon paths are prefixed with
	 * Urls.URL_APP_STORE. A missing "selectIcon" leaves that icon unset. The icons are then
	 * fetched by CacheIconTask. Without a "config" array the table and flags are left untouched.
	 */
	public void analyzeBottomBar(Context context, JSONObject json) {
		JSONObject result = null;
		try {
			result = json.getJSONObject("bottomMenu");

			JSONArray menu_array = null;
			if (result.has("config")) {
				menu_array = result.getJSONArray("config");
			}

			if (menu_array != null) {
				try {
					bottomBarDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getBottomBarDao();
					bottomBarDao.executeRaw("delete from t_m_bottom_bar");
				} catch (SQLException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				List<BottomBar> list = new ArrayList<BottomBar>();
				for (int i = 0; i < menu_array.length(); i++) {
					JSONObject cobj = menu_array.getJSONObject(i);
					BottomBar bottomBar = new BottomBar();
					bottomBar.setId(cobj.getString("name"));
					bottomBar.setName(cobj.getString("name"));
					if (cobj.has("selectIcon")) {
						bottomBar.setSelectIcon(Urls.URL_APP_STORE + cobj.getString("selectIcon"));
					}
					bottomBar.setUnSelectIcon(Urls.URL_APP_STORE + cobj.getString("icon"));
					bottomBar.setType(cobj.getString("type"));
					bottomBar.setSort(Integer.parseInt(cobj.getString("sort")));
					bottomBar.setLink(cobj.getString("link"));
					BottomBarUtil.save(bottomBar);
					list.add(bottomBar);
				}
				new CacheIconTask().execute(list);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	/**
	 * Downloads each bar's selected and unselected icons in the background. Afterwards it sets
	 * enter_bottom_tag and the anonymous defaults flag, which lets later launches enter without
	 * waiting and skip the anonymous request.
	 */
	class CacheIconTask extends AsyncTask<Object, String, List<BottomBar>> {

		@SuppressWarnings("unchecked")
		@Override
		protected List<BottomBar> doInBackground(Object... params) {
			List<BottomBar> cacheApps = (ArrayList<BottomBar>) params[0];
			// One try covers the whole loop, so an exception skips the remaining icons but still
			// reaches onPostExecute and the flags.
			try {
				for (BottomBar b : cacheApps) {
					ImageUtil.downImage(b.getSelectIcon());
					ImageUtil.downImage(b.getUnSelectIcon());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return cacheApps;
		}

		@Override
		protected void onPostExecute(List<BottomBar> result) {
			super.onPostExecute(result);
			PreferenceUtil.getInstance(context).savePersistSys(enter_bottom_tag, true);
			PreferenceUtil.getInstance(context).savePersistSys("Get_Default_App_Anony_URL", "1");
		}
	}

	String satrtTime1 = "";
	String satrtTime2 = "";

	/**
	 * Refreshes the bottom bar for the current state: the anonymous endpoint without a user, or
	 * the user endpoint with login required. Only a "1" result stores the fetch time that init
	 * checks against its 240-minute window. Failures record nothing and post no event, so the next
	 * launch tries again.
	 */
	private void initBottomBar() {
		String url = "";
		RequestParams params = new RequestParams();
		if (SeuMobileUtil.getCurrentUser() == null) {
			url = Urls.Anony_DefaultApp_Init_Bottom_Bar;
		} else {
			url = Urls.User_DefaultApp_Init_Bottom_Bar;
			params.setNeedLogin(true);
		}
		String md5 = SeuMobileUtil.getUserSerialNoMd5(context);
		String b = "YXM9MSZwPTEmbT1OJg__";
		params.put("_p", b);
		params.put("mobileId", md5);
		params.put("mobileType", SeuMobileUtil.getPhoneModel());
		params.put("os", SeuMobileUtil.getPhoneRelease());
		params.put("clientType", "android");
		params.put("version", "1.3.1");

		SimpleDateFormat formatter1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		Date curDate1 = new Date(System.currentTimeMillis());
		satrtTime2 = formatter1.format(curDate1);
		SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {
						String result = response.getString("result");// 服务器端返回的是调用的状态
						if (result.equals("1")) {
							long curTime = System.currentTimeMillis();
							PreferenceUtil.getInstance(context).saveCacheSys("getInitBottomBar", curTime);
							JSONObject rjson = response.getJSONObject("data");
							analyzeBottomBar(context, rjson);
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(e, "接口地址：" + Urls.URL_APP_INITCONFIG + satrtTime2);
				}

				super.onSuccess(statusCode, headers, response);
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

}
