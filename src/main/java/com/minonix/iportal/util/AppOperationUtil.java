/*
 * Manages the whole life of portal micro apps on the device: installing, updating, opening,
 * uninstalling, and the database rows that tie each app version and its components to the current
 * user. A single shared instance holds the current Activity, the install mode, the install
 * listener and the progress dialog. A normal install runs installApp, then doInstallApp, then
 * downloadZip, which unpacks the zip and calls setAppComponent. In non-default modes that leads to
 * getAppComponent, then installToNetOrNot, then installToNet, and finally insertMicroApp and the
 * listener. Updates use the UpdateApp overload of downloadZip, tracked in handles, and end in
 * updateFromApp. Call getInstance with an Activity, and set an install listener, before any
 * install or update, because the callbacks use both.
 */
package com.minonix.iportal.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.LongSparseArray;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.http.SudyFileHttpResponseHandler;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.ui.TransactionCount;
import com.minonix.iportal.ui.common.CommonProgressDialog;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * App操作辅助类，所有App操作在此管理
 * 请使用者自行加入try catch
 */
@SuppressLint("DefaultLocale")
public class AppOperationUtil {
    /**
     * Shared by every caller and replaced on each getInstance(activity, ...) call. Dialogs, the
     * package manager and preferences in the download callbacks use whichever Activity was set
     * last.
     */
    private static Activity activity;
    /**
     * Install modes. MODE_DEFAULT, MODE_GENCH_OPEN and MODE_GENCH_UPDATE download without a
     * progress dialog. MODE_DEFAULT also parses components locally in setAppComponent. MODE_OPEN
     * and MODE_GENCH_OPEN skip the already-installed shortcut in doInstallApp.
     */
    public static final int MODE_NORMAL = 0;// 普通模式
    public static final int MODE_DEFAULT = 1;// 默安模式
    public static final int MODE_OPEN = 2;//打开模式
    public static final int MODE_GENCH_OPEN = 3;//打开模式
    public static final int MODE_GENCH_UPDATE = 4;//更新模式
    private String TAG = "AppOperationUtil";
    /**
     * Receives install success or failure from many callbacks, which call it directly, so it must
     * be set before starting any install or update.
     */
    private AppInstallListener installListener;
    /**
     * One dialog shared by all downloads. Each new download replaces it, or sets it to null in
     * silent modes, so progress callbacks of an older download update whatever dialog is current.
     */
    private static ProgressDialog progressDialog;
    /**
     * Lazily created singleton returned by every getInstance overload and by the setters, so calls
     * can be chained.
     */
    private static AppOperationUtil util;
    private static DBHelper dbHelper;
    /**
     * DAO caches. Most methods fetch a fresh DAO from getHelper before use, so these are only
     * reused by the null checks in installVirtualApp and addMirApp.
     */
    private static Dao<MicroApp, Long> appDao;
    private static Dao<UserMicroApp, String> userAppDao;
    private Dao<UpdateApp, Long> updateAppDao;
    /**
     * Static and shared. It is set by the getInstance overloads and by installVirtualApp, and read
     * later by asynchronous callbacks, so a getInstance call made during a download changes how
     * that download finishes.
     */
    private static int mode;
    private Dao<CacheApp, Long> cappDao;
    private AppOpenListener openListener;
    public static RequestHandle appOpenHandler;
    /**
     * Handle of the most recent zip download, used by removeHandle and passed to the progress
     * dialog so the dialog can cancel it.
     */
    private static RequestHandle appInstallHandler;
    /**
     * Progress listeners. They only receive events from update downloads (the UpdateApp overload
     * of downloadZip), keyed by the app's orginAppId as a string.
     */
    private List<FileDownMngr.ProgressChange> listeners = new ArrayList<FileDownMngr.ProgressChange>();


    /**
     * Returns the singleton without touching activity or mode, so it relies on an earlier
     * getInstance(activity, ...) call for those.
     */
    public static AppOperationUtil getInstance() {
        if (util == null) {
            util = new AppOperationUtil();
        }
        return util;
    }

    /**
     * Listeners are kept in call order; adding the same listener twice makes it receive each event
     * twice.
     */
    public void addListenner(FileDownMngr.ProgressChange listener) {
        this.listeners.add(listener);
    }

    public void removeListenner(FileDownMngr.ProgressChange listener) {
        this.listeners.remove(listener);
    }

    /**
     * Besides storing the Activity, this resets mode to MODE_NORMAL, discarding any mode set
     * earlier through the three-argument overload.
     */
    public static AppOperationUtil getInstance(Activity activity) {
        if (util == null) {
            util = new AppOperationUtil();
        }
        AppOperationUtil.activity = activity;
        // Every caller that passes only an Activity gets normal-mode behaviour: progress dialog
        // shown and install recorded on the server.
        mode = MODE_NORMAL;
        return util;
    }

    /**
     * Stores both the Activity and the mode. They stay in effect for all later calls until another
     * getInstance(activity, ...) or installVirtualApp changes them.
     */
    public static AppOperationUtil getInstance(Activity activity, int mode) {
        if (util == null) {
            util = new AppOperationUtil();
        }
        AppOperationUtil.activity = activity;
        AppOperationUtil.mode = mode;
        return util;
    }

    /**
     * The DBHelper is created once from the application context, not from the current Activity, so
     * it outlives activity changes.
     */
    private static DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(SeuMobileUtil.getContext());
        }
        return dbHelper;
    }

    /**
     * 设置打开监听器
     * @param openListener
     * @return
     */
    public AppOperationUtil setOpenListener(AppOpenListener openListener) {
        // Returns the singleton rather than this; they are the same object once getInstance has
        // run.
        this.openListener = openListener;
        return util;
    }

    /**
     * 安装应用方法
     */
    public void installApp(final IportalApp app) {
        // A null app is ignored without notifying the listener.
        if (app == null) {
            return;
        }
        // 判断应用是否处于开发状态，处于开发状态则不让用户点击
        if (app.isBuilding()) {
			// Apps still in building state only show their forenotice text. No network check,
			// download or listener callback happens.
			ToastUtil.show(app.getForenotice());
            return;
        }
        // Chooses the path by active network: on wifi the install starts at once; on any other
        // network type the user must confirm first; with no active network the listener gets a
        // failure and a toast is shown.
        ConnectivityManager conMgr = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = conMgr.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            // The type name is compared case-insensitively, so any non-wifi type, such as mobile
            // data, goes to the confirmation dialog.
            if (mNetworkInfo.getTypeName().equalsIgnoreCase("wifi")) {
                // wifi下自动安装
                doInstallApp(app);
            } else {
                // 使用运行商流量提醒
                AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        doInstallApp(app);
                    }

                    // Declining the confirmation counts as a failed install for the listener, so
                    // callers can reset their UI.
                    @Override
                    public void onCancel() {
                        super.onCancel();
                        if(installListener!=null){
                            installListener.onInstallFailure();
                        }
                    }
                }, false, "您当前没有连接wifi，是否继续下载？");
            }
        } else {
            // With no active network the listener is notified before the toast.
            if(installListener!=null){
                installListener.onInstallFailure();
            }
            ToastUtil.show( "获取网络失败，请检查网络");
        }
    }

    /**
     * 提交下载记录到服务器
     */
    public void installToNet(){
        // Posts a device install record with a fixed client version and appId 0. Unlike
        // installToNet(IportalApp), a successful response triggers no local database change.
        RequestParams params = new RequestParams();
        String url = Urls.Install_App_URL;
        String mobileSerialNo = SeuMobileUtil.getUserSerialNoMd5(SeuMobileUtil.getContext());
        String mobileType = SeuMobileUtil.getPhoneModel();
        String mobileVersion = SeuMobileUtil.getPhoneRelease();
        String clientType = "android";
        // Fixed literal used as the version whenever no app is supplied; the IportalApp overload
        // uses the same value for a null app.
        String clientSystemVersion = "1.3.1";
        params.put("mobileId", mobileSerialNo);
        params.put("mobileType", mobileType);
        params.put("os", mobileVersion);
        params.put("clientType", clientType);
        params.put("version", clientSystemVersion);
        params.put("appId", 0);
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject json) {

                if (json != null) {
                    try {
                        String res = json.getString("result");
                        // A result of "1" means accepted. The early return skips super.onSuccess,
                        // while every other result logs the server's reason and then reaches
                        // super.onSuccess.
                        if (res.equals("1")) {
                            return;
                        } else {
                            SeuLogUtil.error(TAG, json.getString("reason"));

                        }
                    } catch (JSONException e1) {
                        SeuLogUtil.error(e1);
                    }
                }
                super.onSuccess(statusCode, headers, json);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }

    /**
     * 设置安装监听器
     * @param installListener
     * @return
     */
    public AppOperationUtil setInstallListener(AppInstallListener installListener) {
        this.installListener = installListener;
        return util;
    }

    /**
     * 打开应用入口方法，带入参数
     *
     * @param app
     */
    public void openAppMethod(MicroApp app) {
        // Entry point for opening an app. AppCollectUtil.isOpening acts as a global guard against
        // double taps: a second call while it is true returns at once.
        if (app == null) {
            return;
        }
        // 避免重复点击，
        if (!AppCollectUtil.isOpening) {
            // The guard is set before the type and auth checks below, and is cleared here only on
            // the login redirect or a failed auth check.
            AppCollectUtil.isOpening = true;
        } else {
            return;
        }
        // Apps of type 5 stop here after the guard has been set.
        if (app.getType() == 5) {
            return;
        }

        // Anonymous, proxy and trusted-anonymous apps return here without any login or auth step
        // in this method.
        if (app.getAuthType() == IportalApp.AUTHTYPE_ANONYMOUS || app.getAuthType() == IportalApp.AUTHTYPE_PROXY || app.getAuthType() == IportalApp.AUTHTYPE_TRUSTEDANONYMOUS) {
			return;
        }
		// Without a logged-in user the login screen is opened and the guard is cleared, so the
		// user can tap again after logging in.
		if (SeuMobileUtil.getCurrentUser() == null) {
			SeuMobileUtil.startLoginActivity(activity);
			AppCollectUtil.isOpening = false;
		} else {
			// Apps that expose a transaction count URL have their stored notice count reset to 0
			// before the auth check runs.
			if (app.getTransactionCountUrl() != null && app.getTransactionCountUrl().length() > 0) {
				TransactionCount.getInstance(activity).saveNoticeCount(app, 0);
			}
			// Only a failed auth check clears the guard; on success the flag stays set.
			LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
				public void loginBack(boolean isSuccess) {
					if (!isSuccess) {
						AppCollectUtil.isOpening = false;
					}
				}
			});
		}
	}

	/**
	 * Posts a visit record for the app. It carries the current user id, the hashed device serial,
	 * the network type, the screen size, the app id and the app version. Responses are not
	 * inspected.
	 */
	public static void saveVisitStatistic(MicroApp app, Context ct) {
		RequestParams params = new RequestParams();
		String url = Urls.Save_Vistit_Statistic_URL;

		long userId = SeuMobileUtil.getCurrentUserId(); // 当前用户id
		String mobileId = SeuMobileUtil.getUserSerialNoMd5(ct); // 手机序列号
		// Stays empty when there is no active network. Otherwise it is the platform type name,
		// with "mobile" sent as "GPRS", so wifi is sent as its raw type name.
		String nettype = "";
		String mobileType = "android";
		String screenSize = SeuMobileUtil.getScreenSize(ct);

		ConnectivityManager conMgr = (ConnectivityManager) ct
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = conMgr.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			nettype = mNetworkInfo.getTypeName();
			// wifi|gprs
			if (nettype.equalsIgnoreCase("mobile")) {
				nettype = "GPRS";
			}
		}
		params.put("userId", userId);
		params.put("mobileId", mobileId);
		params.put("netType", nettype);
		params.put("mobileType", mobileType);
		params.put("screenSize", screenSize);

		params.put("appId", app.getAppId());
		params.put("clientVersion", app.getVersion());
		// All three callbacks only delegate to the base handler, so the call is fire-and-forget.
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject json) {
						super.onSuccess(statusCode, headers, json);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * 处理地址，获取参数和请求地址
	 * 
	 * @param url
	 * @return
	 */
	public static IntentPath getIntentPath(String url) {

		// Splits a target into a name and query parameters. For example, "pkg.Act?a=1&b=2" gives
		// the name "pkg.Act" and {a=1, b=2}, and "pkg.Act" gives that name with null params.
		IntentPath intentPath = new IntentPath();
		// The url must not be null. Only the text between the first and second "?" is parsed for
		// parameters; anything after a second "?" is dropped.
		if (url.lastIndexOf("?") != -1) {
			String[] urS = url.split("[?]");

			if (urS.length > 1) {
				intentPath.setName(urS[0]);

				// With several pairs, a pair without "=" is skipped, a repeated key keeps the
				// later value, and "a=1=2" keeps "1". If no pair is valid, params become null
				// rather than an empty map.
				if (urS[1].lastIndexOf("&") != -1) {
					String[] params = urS[1].split("&");
					Map<String, String> params_map = new HashMap<String, String>();
					for (String p : params) {

						// Splitting on "=" drops trailing empty parts, so "a=" yields one part and
						// that pair is skipped.
						String[] ps = p.split("=");
						if (ps.length > 1) {
							params_map.put(ps[0], ps[1]);
						}
					}
					// An empty map is normalised to null, so callers test params for null only.
					intentPath.setParams(params_map.isEmpty() ? null : params_map);
				} else {
					// A single pair such as "x?a=1" gives {a=1}, while "x?a" gives null params.
					String[] ps = urS[1].split("=");
					if (ps.length > 1) {
						Map<String, String> params_map = new HashMap<String, String>();
						params_map.put(ps[0], ps[1]);
						intentPath.setParams(params_map);
					} else {
						intentPath.setParams(null);
					}
				}
			} else {
				// Reached for a url such as "x?", whose split drops the empty tail. The whole url,
				// including the "?", becomes the name.
				intentPath.setName(url);
				intentPath.setParams(null);
			}
		} else {
			intentPath.setName(url);
			intentPath.setParams(null);
		}

		return intentPath;
	}

	/**
	 * 安装虚拟应用
	 * 
	 * @param mirCache
	 */
	public static void installVirtualApp(CacheApp mirCache) {
		// Permanently switches the shared mode to MODE_DEFAULT, which also affects any later
		// install until getInstance resets it.
		mode = MODE_DEFAULT;
		// 首先判断收藏数量
		List<CacheApp> apps = AppCollectUtil.listCollect();
		// With TargetType 271, the app joins the collection only when its json holds an empty
		// "widget" array and canEnter is 1. A missing key or bad json is logged and the collection
		// step is skipped.
		if (Urls.TargetType == 271) {
			String json = mirCache.getJson();
			if (json != null) {
				try {
					JSONObject jsonObj = new JSONObject(json);
					JSONArray compArr = jsonObj.getJSONArray("widget");
					if (compArr.length() == 0) {
						if (mode == MODE_DEFAULT) {
							if (mirCache.getCanEnter() == 1) {
								AppCollectUtil.save(mirCache);
							}
						}
					}
				} catch (Exception e) {

					e.printStackTrace();
					SeuLogUtil.error(e);
				}
			}
		} else {
			// Because && binds tighter than || and mode was just set to MODE_DEFAULT, this reads
			// as: fewer than 15 collected, or AppStyle is not 3. For example, 20 collected with
			// AppStyle 3 skips saving, and 20 collected with AppStyle 1 saves.
			if (mode == MODE_DEFAULT && apps.size() < 15
					|| Urls.AppStyle != 3) {
				if (mirCache.getCanEnter() == 1) {
					AppCollectUtil.save(mirCache);
				}
			}
		}
		// If any user already links to this app version, only the current user's link is written
		// and no MicroApp row is created.
		if (queryUserApp(mirCache.getAppId()).size() > 0) {
			// 已有应用，直接将应用和应用的用户关系装载
			createUserApp(mirCache);
			return;
		}
		try {
			// Otherwise a MicroApp row is stored as not downloaded with state 1, and then the user
			// link is added. These are the same steps as addMirApp.
			MicroApp cache2Micro = copyCacheApp2MicroApp(mirCache);
			cache2Micro.setDownload(false);
			cache2Micro.setState(1);
			if (appDao == null) {
				appDao = getHelper().getMicroAppDao();
			}
			appDao.createOrUpdate(cache2Micro);
			createUserApp(mirCache);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Goes straight to doInstallApp, skipping the building-state check and the network check that
	 * installApp performs.
	 */
	public void installDefaultApp(IportalApp mirCache) {
		Log.e("yang", "yang 默然安装应用真安装"+mirCache.getAppName());
		doInstallApp(mirCache);
	}

	/**
	 * Uses the sparse array as a set of user ids linked to appId, each mapped to 0. It returns an
	 * empty array when nothing matches or the query fails.
	 */
	public static LongSparseArray<Long> queryUser(long appId) {
		LongSparseArray<Long> array = new LongSparseArray<Long>();
		try {
			List<UserMicroApp> list = getHelper().getUserMicroAppDao()
					.queryBuilder().where().eq("appId", appId).query();
			for (UserMicroApp userMicroApp : list) {
				// A duplicate user id simply overwrites the same key, so each user appears once.
				array.put(userMicroApp.getUserId(), 0l);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return array;
	}

	/**
	 * 更新应用方法
	 */
	public void doUpdateApp(UpdateApp app) {
		 // Login is required unless the app is anonymous or trusted-anonymous. Proxy apps are not
		 // exempt here, and the listener is told of the failure after the login screen opens.
		 if(app.getAuthType()!=IportalApp.AUTHTYPE_ANONYMOUS&&app.getAuthType()!=IportalApp.AUTHTYPE_TRUSTEDANONYMOUS&&SeuMobileUtil.getCurrentUser()==null){
                 SeuMobileUtil.startLoginActivity(activity);
                 installListener.onInstallFailure();
                 return;
             }
            // The local file is DIALOG_OTHER_APK_PATH plus the last url segment including its
            // slash. For example, a url ending in "/files/a.zip" gives DIALOG_OTHER_APK_PATH +
            // "/a.zip".
            String dlUrl = app.getDownloadUrl();
            String localPath = SettingManager.DIALOG_OTHER_APK_PATH
                    + dlUrl.substring(dlUrl.lastIndexOf("/"));
		// Only zip packages are handled; any other extension makes the update do nothing and
		// notify no one.
		if (localPath.endsWith(".zip")) {
			File file = new File(localPath);
			File parent = file.getParentFile();
			if (!parent.exists())
				parent.mkdirs();
			downloadZip(dlUrl, file, app);
		}
	}

	/**
	 * The user-app row id is the current user id, "_" and appId; for example, user 7 and app 42
	 * give "7_42". A missing row is silently ignored.
	 */
	public static void setUserAppIndexSort(long appId, long indexSort) {
		try {
            userAppDao = getHelper().getUserMicroAppDao();
			UserMicroApp uma = null;
			String id = SeuMobileUtil.getCurrentUserId() + "_" + appId;
			uma = userAppDao.queryForId(id);
			if(uma==null){
				return;
			}
			uma.setIndexSort(indexSort);
			userAppDao.createOrUpdate(uma);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

    /**
     * 安装应用方法
     */
    private void doInstallApp(final IportalApp app) {
        // 未登录，并且不是认证免登陆
        if (app.getAuthType() != IportalApp.AUTHTYPE_ANONYMOUS&&app.getAuthType() != IportalApp.AUTHTYPE_TRUSTEDANONYMOUS) {
            // Apps that are neither anonymous nor trusted-anonymous need a logged-in user.
            // Otherwise the login screen opens and the install stops without a listener callback.
            if (SeuMobileUtil.getCurrentUser() == null) {
                SeuMobileUtil.startLoginActivity(activity);
                return;
            }
            // Compared in lower case, so a permNames value containing "Anonymous" in any case
            // skips the permission check.
            String aiuString = "anonymous";
            // The permission gate only applies when the persisted "appListType" is "3", the app
            // lists permissions, and its permission names do not include anonymous.
            // SystemConfigUtil then decides whether this user may install.
            if (PreferenceUtil.getInstance(activity).queryPersistSysString("appListType").equals("3")&&!(app.getPermissions()==null)&&!app.getPermissions().equals("")&&!app.getPermNames().toLowerCase().contains(aiuString.toLowerCase())) {
                if(!SystemConfigUtil.getInstance(activity).hasAppInstallPerm(app.getPermNames())){
                    ToastUtil.show("此应用只有" + app.getPermDisplayNames() + "可以安装！");
                    return;
                }
            }
        }
        // The install is refused with a toast unless external storage is mounted.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            ToastUtil.show( "内存卡不可用,应用安装失败！");
            return;
        }
        // Only the else branch's 15-item limit uses this list.
        List<CacheApp> apps = AppCollectUtil.listCollect();
        // Collection rules. With TargetType 271, or with InCollect at 0, the app is saved only in
        // MODE_DEFAULT and only when its json holds an empty "widget" array. Otherwise
        // MODE_DEFAULT saves it when fewer than 15 are collected and canEnter is 1.
        if(Urls.TargetType==271){
            String json = app.getJson();
            if (json != null) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    JSONArray compArr = jsonObj.getJSONArray("widget");
                    if (compArr.length() == 0) {
                        if (mode == MODE_DEFAULT) {
                            AppCollectUtil.save(app);
                        }
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }
        }else{
            //不是第三种界面
            if (Urls.InCollect==0) {
                    String json = app.getJson();
                    if (json != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(json);
                            JSONArray compArr = jsonObj.getJSONArray("widget");
                            if (compArr.length() == 0) {
                                if (mode == MODE_DEFAULT) {
                                        AppCollectUtil.save(app);
                                }
                            }
                        } catch (Exception e) {

                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                    }
            } else {
                //默安模式，并且不超过15个
                if (mode == MODE_DEFAULT && apps.size() < 15 && app.getCanEnter() == 1) {
                    AppCollectUtil.save(app);
                }
            }

        }
        // 如果已经下载且不是打开状态的话，装载应用，通过判断是否已经安装
        if (queryUserApp(app.getAppId()).size() > 0 && mode != MODE_OPEN && mode != MODE_GENCH_OPEN) {
            // 已有应用，直接将应用和应用的用户关系装载
            createUserApp(app);
            // This point is reached when the version is already linked to some user and the mode
            // is not an open mode. MODE_NORMAL copies components to the user when SetCommponet is
            // 1 and reports success without downloading.
            if(mode == MODE_NORMAL){
				if (Urls.SetCommponet == 1) {
					createCurrentUserCom(app.getOrginAppId());
				}
				installListener.onInstallSuccess();
				return;
			}else if(mode != MODE_DEFAULT){
				installListener.onInstallSuccess();
				return;
			}else{
            	// MODE_DEFAULT parses components locally and then falls through, so the zip is
            	// still downloaded and unpacked below.
            	JSONObjectUtil.analysisAppCom(activity, app, null);
            }
        }
        // Same path rule as doUpdateApp: DIALOG_OTHER_APK_PATH plus the url's last segment, and
        // only .zip files start a download.
        String dlUrl = app.getDownloadUrl();
		String localPath = SettingManager.DIALOG_OTHER_APK_PATH
				+ dlUrl.substring(dlUrl.lastIndexOf("/"));
		if (localPath.endsWith(".zip")) {
			File file = new File(localPath);
			File parent = file.getParentFile();
			if (!parent.exists())
				parent.mkdirs();
			downloadZip(dlUrl, file, app);
		}

	}

	/**
	 * Copies every stored component of the app into the current user's components.
	 */
	private static void createCurrentUserCom(long targetAppId) {
		List<Component> coms = queryAllComponent(targetAppId);
		for (Component component : coms) {
			// Each copy is written with createOrUpdate, so repeating this for the same app
			// overwrites the existing user components instead of duplicating them.
			UserComponent uc = new UserComponent(component);
			// 安装到当前用户时组件的固定标记强制设为0
			uc.setFixed(0);
			createUserCom(uc);
		}
	}

	/**
	 * createOrUpdate replaces an existing row with the same id; an SQL error is only logged.
	 */
	public static void createUserCom(UserComponent uc) {
		try {
			getHelper().getUserComDao().createOrUpdate(uc);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Uses the same "userId_appId" row id as setUserAppIndexSort and ignores a missing row.
	 */
	public static void setUserAppIndex(long appId, boolean index) {
		try {
            userAppDao = getHelper().getUserMicroAppDao();
			UserMicroApp uma = null;
			String id = SeuMobileUtil.getCurrentUserId() + "_" + appId;
			uma = userAppDao.queryForId(id);
			if(uma==null){
				return;
			}
			uma.setIndex(index);
			userAppDao.createOrUpdate(uma);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

	}

	/**
	 * 通过app查找所有微应用对应的组件
	 * 
	 * @param appId
	 * @return
	 */
	private static List<Component> queryAllComponent(long appId) {
		// Returns the components whose appId matches, or null when the query fails.
		try {
			return getHelper().getComponentDao()
					.queryBuilder().where().eq("appId", appId).query();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}

		return null;
	}

	/**
	 * Downloads the app zip with a 15000 overtime setting. The handle is stored in
	 * appInstallHandler before the progress dialog is built, because the dialog receives it.
	 */
	private void downloadZip(String dlUrl, File file, final IportalApp app) {
		RequestParams param = new RequestParams();
		param.setOvertime(15000);
		appInstallHandler = SeuHttpClient.getClient().get(dlUrl, param,
				new SudyFileHttpResponseHandler(file) {
					@TargetApi(11)
					public void onProgress(int bytesWritten, int totalSize) {
						// Byte counts are shown in kilobytes by integer division. For example,
						// 1500000 of 3000000 bytes displays as 1464 kb of 2929 kb.
						if (progressDialog != null) {
							progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
							progressDialog.setMax(totalSize/1024);
							progressDialog.setProgress(bytesWritten/1024);
						}
						super.onProgress(bytesWritten, totalSize);
					};

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File s) {
						// The dialog is dismissed first, so it closes even when the file is
						// missing or unpacking fails.
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// A missing file is only logged and no listener callback follows.
						if (!s.exists()) {
							Log.e("app install download", "下载app未成功");
							return;
						}
						// The app directory from SettingManager is cleared before unzipping, so
						// files from an earlier version cannot mix with the new ones.
						String localPath = SettingManager.getSettingsManager(activity)
								.getAppDirectory(app.getOrginAppId());
						// app安装目录
						File targetDirs = new File(localPath);
						// 清空app安装目录
						SeuUtil.clearFiles(new File[] { targetDirs });
						try {
							// Any exception from unzipping or from the type handling below is
							// logged, and the listener is not notified.
							ZipUtil.UnZipFolder(s, localPath);
							appDao = getHelper().getMicroAppDao();
							// Dispatch on app type. Every branch except React Native ends in
							// setAppComponent, directly or after a further step.
							if (app.getType() == MicroApp.AppType_NativeApk) {
								// Direct-download native apps: every top-level .apk or .APK file
								// in the unpacked directory is copied and handed to the installer.
								// Each file also triggers setAppComponent, so two APKs mean two
								// component setups.
								if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Download)){
									//直接安装包
									File apkDirs = new File(localPath);
									// Only files directly in the directory are checked; subfolders
									// are not searched.
									if(apkDirs.exists()){//安装目录存在
										if(apkDirs.isDirectory()){//如果是文件夹
											File[] startFiles = apkDirs.listFiles();
											for (File file : startFiles) {
												if (file.getName().endsWith(".apk")||file.getName().endsWith(".APK")) { //如果是以.apk结尾
													openApk(file, app);
												}
											}
										}
									}
								}else if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Register)){
									// 查看是否已安装
									PackageInfo pinfo = null;
									// Register mode expects the package named by installUrl to be
									// installed on the device already.
									try {
										pinfo = activity.getPackageManager().getPackageInfo(
												app.getInstallUrl(), 0);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
									// An unregistered package stops the install with a toast and
									// no listener callback.
									if (pinfo == null) {
										ToastUtil.show("应用未找到！");
										return;
									}
									// Component setup runs only after the package lookup succeeds.
									setAppComponent(app);
								}else if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)){
									// External mode fetches a separate APK from externalUrl into
									// DIALOG_OTHER_APK_PATH, using the same last-segment naming.
									// Component setup waits for that second download.
									String externalUrl = app.getExternalUrl();
									String dlUrl = externalUrl;
									String apkPath = SettingManager.DIALOG_OTHER_APK_PATH
											+ dlUrl.substring(dlUrl.lastIndexOf("/"));
									File file = new File(apkPath);
									File parent = file.getParentFile();
									if (!parent.exists())
										parent.mkdirs();
									downloadApk(externalUrl, file, app);
								}
							} else if (app.getType() == MicroApp.AppType_LocalHtml) {
								// 将路径拼接，并添加资源文件前缀中
								if ((app.getMainUrl().length() > 0)&& !app.getMainUrl().startsWith("file:")){
									if(app.getMainUrl().startsWith("/")){
										app.setMainUrl("file:///" + localPath + "/www" + app.getMainUrl());
										Log.e("text", "loaclUrl:"+app.getMainUrl());
									}else{
										app.setMainUrl("file:///" + localPath + "/www/" + app.getMainUrl());
										Log.e("text", "loaclUrl:"+app.getMainUrl());
									}
								}
								setAppComponent(app);
							} else if (app.getType() == MicroApp.AppType_PreApk) {
								// 普通应用
								if (app.getMainUrl().equals("iportal://app?id=1")) {
									// Fixed iportal urls are replaced by activity class names so
									// they open built-in screens.
									app.setMainUrl("com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity");
								}else if(app.getMainUrl().equals("iportal://app?id=2")){
								    // The id=2 url is mapped only when Urls.NanWaiTeacher is 0;
								    // otherwise it stays as the iportal url.
								    if(Urls.NanWaiTeacher==0){
                                        app.setMainUrl("com.minonix.iportal.app.contact.ContactActivity");
								    }
								}else if(app.getMainUrl().equals("iportal://app?id=3")){
									app.setMainUrl("com.minonix.iportal.news.NewsSiteSelectActivity");
								}
								setAppComponent(app);
							} else if (app.getType() == MicroApp.AppType_ReactNative) {
								// The app directory is prefixed with no separator, so mainUrl is
								// expected to start with its own slash. No component setup or
								// listener callback happens in this branch.
								if (app.getMainUrl().length() > 0){
									app.setMainUrl(localPath + app.getMainUrl());
								}
							} else {
								// 默认情况，将app的component安装到本地
								setAppComponent(app);
							}
						} catch (Exception e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
					}
					
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable error, File arg3) {
						// Download failure and cancellation both close the dialog and report
						// failure to the listener.
						super.onFailure(statusCode, headers, error, arg3);
						if (progressDialog != null&&progressDialog.isShowing()) {
						progressDialog.dismiss();
						}
						installListener.onInstallFailure();
					}
					
					@Override
					public void onCancel() {
						// The dialog is dismissed and failure reported before the base handler's
						// cancel logic runs.
						if (progressDialog != null&&progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						installListener.onInstallFailure();
						super.onCancel();
					}
				});
		// Silent modes get no dialog, and progressDialog is set to null so the progress callbacks
		// skip updating it.
		if (mode != MODE_DEFAULT && mode != MODE_GENCH_OPEN 
				&& mode != MODE_GENCH_UPDATE) {
			progressDialog = CommonProgressDialog.createDownloadProgressDialog(
					activity, progressDialog, app.getAppName(), appInstallHandler);
		} else {
			progressDialog = null;
		}
	}
	
	private void downloadZip(String dlUrl, File file, final UpdateApp app) {
		//已在下载则不重复下载
		if(handles.containsKey(app.getOrginAppId()+"")){
			// An update for the same orginAppId already has a handle in handles, so this call is
			// ignored without notifying anyone.
			return;
		}
		
		// Same 15000 overtime as the install download. This overload also reports percentages to
		// listeners and records its handle in handles.
		RequestParams param = new RequestParams();
		param.setOvertime(15000);
		appInstallHandler = SeuHttpClient.getClient().get(dlUrl, param,
				new SudyFileHttpResponseHandler(file) {

					@TargetApi(11)
					public void onProgress(int bytesWritten, int totalSize) {
						if (progressDialog != null) {
							progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
							progressDialog.setMax(totalSize / 1024);
							progressDialog.setProgress(bytesWritten / 1024);
						}

						// The percentage uses double division truncated to int; for example,
						// 512000 of 2048000 bytes gives 25. A totalSize of 0 gives NaN or
						// infinity, which the cast turns into 0 or Integer.MAX_VALUE.
						double current = (double) bytesWritten;
						double total = (double) totalSize;
						int rate = (int) ((current / total) * 100); // 将double类型乘100

						// Listeners are keyed by orginAppId as a string, matching the key used in
						// handles.
						for (FileDownMngr.ProgressChange listener : listeners) {
							listener.onProgressChange("" + app.getOrginAppId(), rate);
						}
						super.onProgress(bytesWritten, totalSize);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File s) {
						// Listeners are told of success before the file is checked, so they hear
						// success even when the file then turns out to be missing.
						for (FileDownMngr.ProgressChange listener : listeners) {
							listener.onSuccess("" + app.getOrginAppId());
						}

						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// The handles entry is removed only at the end of the normal success path
						// and in the failure and cancel callbacks.
						if (!s.exists()) {
							Log.e("更新安装app", "下载app未成功");
							ToastUtil.show("更新文件未下载成功");
							return;
						}
						// As in the install path, the app directory is cleared before the new zip
						// is unpacked into it.
						String localPath = SettingManager.getSettingsManager(activity)
								.getAppDirectory(app.getOrginAppId());
						// app安装目录
						File targetDirs = new File(localPath);
						// 清空app安装目录
						SeuUtil.clearFiles(new File[] { targetDirs });
						try {
							ZipUtil.UnZipFolder(s, localPath);
							appDao = getHelper().getMicroAppDao();
							// The type handling mirrors the install path but never calls
							// setAppComponent. Every branch that does not return falls through to
							// updateFromApp, which fetches components itself.
							if (app.getType() == MicroApp.AppType_NativeApk) {
								if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Download)){
									//直接安装包
									File apkDirs = new File(localPath);
									if(apkDirs.exists()){//安装目录存在
										if(apkDirs.isDirectory()){//如果是文件夹
											File[] startFiles = apkDirs.listFiles();
											for (File file : startFiles) {
												if (file.getName().endsWith(".apk")||file.getName().endsWith(".APK")) { //如果是以.apk结尾
													openApk(file, app);
												}
											}
										}
									}
								}else if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_Register)){
									// 查看是否已安装
									PackageInfo pinfo = null;
									// An unregistered package stops the update with a toast;
									// updateFromApp is skipped and the handles entry stays in
									// place.
									try {
										pinfo = activity.getPackageManager().getPackageInfo(
												app.getInstallUrl(), 0);
									} catch (PackageManager.NameNotFoundException e) {
										e.printStackTrace();
										SeuLogUtil.error(e);
									}
									if (pinfo == null) {
										ToastUtil.show("应用未找到！");
										return;
									}
								}else if(app.getInstallMode() != null && app.getInstallMode().equals(MicroApp.Install_Mode_External)){
									// The external APK download runs in parallel, while
									// updateFromApp below still proceeds at once.
									String externalUrl = app.getExternalUrl();
									String dlUrl = externalUrl;
									String apkPath = SettingManager.DIALOG_OTHER_APK_PATH
											+ dlUrl.substring(dlUrl.lastIndexOf("/"));
									File file = new File(apkPath);
									File parent = file.getParentFile();
									if (!parent.exists())
										parent.mkdirs();
									downloadApk(externalUrl, file, app);
								}
							} else if (app.getType() == MicroApp.AppType_LocalHtml) {
								// 将路径拼接，并添加资源文件前缀中
								if ((app.getMainUrl().length() > 0)
										&& !app.getMainUrl().startsWith("file:")) {
									// Same file-url rule as the install path: a separator is added
									// only when mainUrl lacks a leading slash.
									if (app.getMainUrl().startsWith("/")) {
										app.setMainUrl("file:///" + localPath
												+ "/www" + app.getMainUrl());
									} else {
										app.setMainUrl("file:///" + localPath
												+ "/www/" + app.getMainUrl());
									}
								}
							} else if (app.getType() == MicroApp.AppType_PreApk) {
								// 普通应用
								if (app.getMainUrl().equals("iportal://app?id=1")) {
									app.setMainUrl("com.minonix.iportal.app.publisharticle.ArticleSiteSelectActivity");
								} else if (app.getMainUrl().equals("iportal://app?id=2")) {
									// Unlike the install path, the id=2 url is always mapped here,
									// without checking Urls.NanWaiTeacher.
									app.setMainUrl("com.minonix.iportal.app.contact.ContactActivity");
								} else if (app.getMainUrl().equals("iportal://app?id=3")) {
									app.setMainUrl("com.minonix.iportal.news.NewsSiteSelectActivity");
								}
							} else if (app.getType() == MicroApp.AppType_ReactNative) {
								if (app.getMainUrl().length() > 0){
									app.setMainUrl(localPath + app.getMainUrl());
								}
							}
							// Runs after the url rewrites so the new mainUrl is copied into the
							// cache and micro app rows.
							updateFromApp(app);
						} catch (Exception e) {
							e.printStackTrace();
							SeuLogUtil.error(e);
						}
						//移除handles的对应
						if (handles.containsKey(app.getOrginAppId() + "")) {
							// Removing the entry lets a later update of the same app start a new
							// download.
							handles.remove(app.getOrginAppId() + "");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable error, File arg3) {
						// Listeners and the install listener both hear the failure, and the
						// handles entry is cleared so a retry is allowed.
						super.onFailure(statusCode, headers, error, arg3);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						installListener.onInstallFailure();
						for (FileDownMngr.ProgressChange listener : listeners) {
							listener.onFailure("" + app.getOrginAppId());
						}
						//移除handles的对应
						if (handles.containsKey(app.getOrginAppId() + "")) {
							handles.remove(app.getOrginAppId() + "");
						}
					}

					@Override
					public void onCancel() {
						// The handles entry is removed without a containsKey test; removing a
						// missing key from a HashMap is a no-op.
						super.onCancel();
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						installListener.onInstallFailure();
						//移除handles的对应
						handles.remove(app.getOrginAppId() + "");
					}
				});
		// Same silent-mode rule as the install download.
		if (mode != MODE_DEFAULT && mode != MODE_GENCH_OPEN
				&& mode != MODE_GENCH_UPDATE ) {
			progressDialog = CommonProgressDialog.createDownloadProgressDialog(
					activity, progressDialog, app.getName(), appInstallHandler);
		} else {
			progressDialog = null;
		}
		// Registered after the request is issued. The duplicate check at the top therefore only
		// covers requests that have reached this line.
		handles.put(app.getOrginAppId() + "", appInstallHandler);
	}

	/**
	 * Update download handles keyed by orginAppId as a string; read by downloadZip(UpdateApp) and
	 * uninstallApp.
	 */
	private static Map<String,RequestHandle> handles = new HashMap<String,RequestHandle>();
	/**
	 * 取消应用安装包的下载,销毁activity时调用
	 */
	public static void removeHandle() {
		// Cancels only the latest zip download, with interruption; other handles recorded in
		// handles are left running.
		if (appInstallHandler != null)
			appInstallHandler.cancel(true);
	}

	/**
	 * Writes the sort value on the current user's "userId_appId" row and ignores a missing row.
	 */
	public static void setUserAppSort(long appt, long sort) {
		try {
			userAppDao = getHelper().getUserMicroAppDao();
			String id = SeuMobileUtil.getCurrentUserId() + "_" + appt;
			UserMicroApp uma = userAppDao.queryForId(id);
			if (uma == null) {
				return;
			}
			uma.setSort(sort);
			userAppDao.createOrUpdate(uma);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 加入签名参数
	 *
	 * @return
	 */
	public static com.minonix.iportal.service.xmpp.ParameterMap constructUrlParams(MicroApp app, String url,
			Context ctx) {
		// Delegates entirely to SeuMobileUtil.buildSignUrlParam with the context and app.
		return SeuMobileUtil.buildSignUrlParam(ctx, app);
	}

	/**
	 * Returns the largest sort value among the current user's index components. It returns 0 when
	 * there are none or the query fails.
	 */
	public static int queryMaxSort() {
		try {
			QueryBuilder<UserComponent, String> q = getHelper()
					.getUserComDao().queryBuilder();
			// Descending order makes queryForFirst return the row with the highest sort.
			q.orderBy("sort", false);
			q.where().eq("userId",
					SeuMobileUtil.getCurrentUserId() + "").and()
					.eq("isIndex", true);
			// queryForFirst returns null when no rows match, which is handled just below.
			UserComponent last = q.queryForFirst();
			if(last==null){
				return 0;
			}
			return last.getSort();
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return 0;
	}

	/**
	 * 打开apk类型app
	 *
	 * @param app
	 */
	private void openApk(File localFile, final UpdateApp app) {
		// Copies the APK into DIALOG_OTHER_APK_PATH under its own file name and then starts the
		// installer on the copy.
		String targetPath = SettingManager.DIALOG_OTHER_APK_PATH+"/"+localFile.getName();
		File localPath = new File(targetPath);
		File parent = localPath.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		// A failed copy is logged and the installer is still opened on the target path.
		try {
			FileUtil.copyFile(localFile,localPath);
		} catch (IOException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		// Unlike the IportalApp overload, no component setup follows, because updateFromApp
		// handles components for updates.
		FileUtil.openApk(activity, localPath);
	}
	
	/**
	 * 打开apk类型app
	 *
	 * @param app
	 */
	private void openApk(File localFile, final IportalApp app) {
		// Same copy-then-open steps as the UpdateApp overload, but this one also sets up
		// components, and so notifies the listener.
		String targetPath = SettingManager.DIALOG_OTHER_APK_PATH+"/"+localFile.getName();
		File localPath = new File(targetPath);
		File parent = localPath.getParentFile();
		if (!parent.exists()) {
			parent.mkdirs();
		}
		try {
			FileUtil.copyFile(localFile,localPath);
		} catch (IOException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		FileUtil.openApk(activity, localPath);
		// Called once per APK file, so an archive with several APKs runs component setup several
		// times.
		setAppComponent(app);
	}

    /**
     * 安装应用并获取应用的catalog
     *
     * @param app
     */
    private void setAppComponent(IportalApp app) {
        // 拉取应用的catalog并存入app catalog中
        if (mode != MODE_DEFAULT) {
            // In non-default modes components come from the server. That chain reaches
            // insertMicroApp and the listener only after the server calls succeed.
            getAppComponent(app);
        } else {
            //默安模式单独处理
            JSONObjectUtil.analysisAppCom(activity, app, null);
            // MODE_DEFAULT parses components from the app itself (null json), stores the app and
            // reports success at once, without any server call.
            insertMicroApp(app);
            installListener.onInstallSuccess();
        }
    }

	/**
	 * 下载外部apk并安装
	 *
	 * @param app
	 */
	private void downloadApk(String dlUrl, final File file, final UpdateApp app) {
		// The dialog is built before the request and without a request handle, using the
		// two-argument overload.
		if (mode != MODE_DEFAULT && mode != MODE_GENCH_OPEN 
				&& mode != MODE_GENCH_UPDATE) {
			progressDialog = CommonProgressDialog.createDownloadProgressDialog(
					activity, progressDialog, app.getName());
		} else {
			progressDialog = null;
		}
		// No overtime is set, unlike the zip downloads. The handle is not stored, so removeHandle
		// and uninstallApp do not reach this download.
		RequestParams param = new RequestParams();
		SeuHttpClient.getClient().get(dlUrl, param,
				new SudyFileHttpResponseHandler(file) {

					@TargetApi(11)
					public void onProgress(int bytesWritten, int totalSize) {
						if (progressDialog != null) {
							progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
							progressDialog.setMax(totalSize / 1024);
							progressDialog.setProgress(bytesWritten / 1024);
						}
						super.onProgress(bytesWritten, totalSize);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File s) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// A missing file or any other type or mode ends silently; this overload
						// never notifies the install listener.
						if (s.exists()) {
							//直接安装apk包
							try {
								if (app.getType() == MicroApp.AppType_NativeApk) {
									if (app.getInstallMode() != null
											&& app.getInstallMode().equals(
													MicroApp.Install_Mode_External)) {
										FileUtil.openApk(activity, s);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable error, File arg3) {
						// Failure only closes the dialog; no listener callback follows.
						super.onFailure(statusCode, headers, error, arg3);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
	}

	/**
	 * 下载外部apk并安装
	 *
	 * @param app
	 */
	private void downloadApk(String dlUrl, final File file, final IportalApp app) {
		// Same as the UpdateApp overload, except that a successful external APK download also runs
		// setAppComponent.
		if (mode != MODE_DEFAULT && mode != MODE_GENCH_OPEN 
				&& mode != MODE_GENCH_UPDATE) {
			progressDialog = CommonProgressDialog.createDownloadProgressDialog( 
					activity, progressDialog, app.getAppName());
		} else {
			progressDialog = null;
		}
		RequestParams param = new RequestParams();
		SeuHttpClient.getClient().get(dlUrl, param,
				new SudyFileHttpResponseHandler(file) {

					@TargetApi(11)
					public void onProgress(int bytesWritten, int totalSize) {
						if (progressDialog != null) {
							progressDialog.setProgressNumberFormat("%1d kb/%2d kb");
							progressDialog.setMax(totalSize / 1024);
							progressDialog.setProgress(bytesWritten / 1024);
						}
						super.onProgress(bytesWritten, totalSize);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							File s) {
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// Only existing files of native type with the external install mode are
						// handed to the installer.
						if (s.exists()) {
							//直接安装apk包
							try {
								if (app.getType() == MicroApp.AppType_NativeApk) {
									if (app.getInstallMode() != null
											&& app.getInstallMode().equals(
													MicroApp.Install_Mode_External)) {
										// The installer is started before component setup;
										// setAppComponent does not wait for the user to finish
										// installing.
										FileUtil.openApk(activity, s);
										setAppComponent(app);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								SeuLogUtil.error(e);
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable error, File arg3) {
						super.onFailure(statusCode, headers, error, arg3);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
	}

	/**
	 * 删除微应用关联的用户
	 *
	 * @param appVersionId
	 *            微应用编号
	 */
	public static void deleteUserMicroApp(long appVersionId) {
		// Deletes only the current user's links to this app version; links of other users remain.
		try {
			userAppDao = getHelper().getUserMicroAppDao();
			// The userId column is compared with the numeric current user id here, while some
			// other queries bind it as a string.
			List<UserMicroApp> uApps = userAppDao.queryBuilder().where()
					.eq("appVersionId", appVersionId).and()
					.eq("userId", SeuMobileUtil.getCurrentUserId()).query();
			for (UserMicroApp userMicroApp : uApps) {
				deleteUserApp(userMicroApp);
			}

		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 从应用更新
	 * 
	 * @param uapp
	 */
	private void updateFromApp(UpdateApp uapp) {
		// Moves an installed app to the downloaded version in two phases, first the cached store
		// entry and then the installed MicroApp. The old row is found by getOldAppId, and the new
		// rows take uapp.getId().
		long appId = uapp.getOldAppId();
		Log.e("gengxi", "gengxin卡片的appid"+appId);
		try {
			cappDao = getHelper().getCacheAppDao();
			List<CacheApp> list = new ArrayList<CacheApp>();
			// Only the first cached entry with this orginAppId, ordered by sort, is updated.
			list.addAll(DBQueryUtil
					.list("select a.* from t_m_cacheapp a where a.orginAppId=? order by a.sort ",
							CacheApp.class,
							new String[] { uapp.getOrginAppId() + "" }));
			// Without a cached entry the update fails and the MicroApp phase is skipped.
			if (list.size() <= 0) {
				installListener.onInstallFailure();
				return;
			}
			// Metadata is copied field by field from the update record, and download is forced to
			// true.
			CacheApp cApp = list.get(0);// 需要更新到的cacheapp
			cApp.setUpdateTime(System.currentTimeMillis() + "");
			cApp.setAppName(uapp.getName());
			cApp.setOrginAppId(uapp.getOrginAppId());
			cApp.setInstallMode(uapp.getInstallMode());
			cApp.setIconUrl(uapp.getIconUrl());
			cApp.setMainUrl(uapp.getMainUrl());
			cApp.setPushShowUrl(uapp.getPushShowUrl());
			cApp.setPublishTime(uapp.getPublishTime());
			cApp.setDescription(uapp.getDescription());
			cApp.setScreenshots(uapp.getScreenshots());
			cApp.setDownloadUrl(uapp.getDownloadUrl());
			cApp.setInstallCount(uapp.getInstallCount());
			cApp.setClickCount(uapp.getClickCount());
			cApp.setAppCategoryId(uapp.getAppCategoryId());
			cApp.setAuthor(uapp.getAuthor());
			cApp.setAppSize(uapp.getAppSize());
			cApp.setDeveloper(uapp.getDeveloper());
			cApp.setCompatibility(uapp.getCompatibility());
			cApp.setRankAmount(uapp.getRankAmount());
			cApp.setRankCount(uapp.getRankCount());
			cApp.setVersion(uapp.getVersion());
			cApp.setNewFunction(uapp.getNewFunction());
			cApp.setDownload(true);
			cApp.setHideActionbar(uapp.getHideActionbar());
			cApp.setAuthType(uapp.getAuthType());
			cApp.setUrlExtra(uapp.getUrlExtra());
			cApp.setPermissions(uapp.getPermissions());
			cApp.setPackageName(uapp.getPackageName());
			cApp.setCertSHA1(uapp.getCertSHA1());
			cApp.setTransactionCountUrl(uapp.getTransactionCountUrl());
			cApp.setCategoryIds(uapp.getCategoryIds());
			cApp.setFixed(uapp.getFixed());
			cApp.setCanEnter(uapp.getCanEnter());
			// Deleted while it still carries the old id, since the id changes next. Creating the
			// row again under the new id avoids leaving the old row behind.
			cappDao.delete(cApp);// 从收藏中删除
			cApp.setAppId(uapp.getId());
			cappDao.createOrUpdate(cApp);// 以更新后的id重新保存
			//更新在收藏列表显示
			PreferenceUtil.getInstance(activity).savePersistSys("isRefreshCollect", true);
			Log.e("yang", "cache表更新");
		} catch (SQLException e) {
			e.printStackTrace();
			ToastUtil.show("更新失败"+e.getMessage());
			installListener.onInstallFailure();
			SeuLogUtil.error(e);
		}

		// This phase also runs after an SQL error in the cache phase, so the listener can then be
		// told of failure twice.
		try {
			appDao = getHelper().getMicroAppDao();
			updateAppDao = getHelper().getUpdateAppDao();
			// Looked up by the old id, because the update record's own id is the new version's id.
			MicroApp micApp = appDao.queryForId(appId);
			if(micApp==null){
				ToastUtil.show("更新失败");
				installListener.onInstallFailure();
				return;
			}
			micApp.setUpdateTime(System.currentTimeMillis() + "");
			micApp.setAppName(uapp.getName());
			micApp.setOrginAppId(uapp.getOrginAppId());
			micApp.setInstallMode(uapp.getInstallMode());
			micApp.setIconUrl(uapp.getIconUrl());
			micApp.setMainUrl(uapp.getMainUrl());
			micApp.setPushShowUrl(uapp.getPushShowUrl());
			micApp.setPublishTime(uapp.getPublishTime());
			micApp.setDescription(uapp.getDescription());
			micApp.setScreenshots(uapp.getScreenshots());
			micApp.setDownloadUrl(uapp.getDownloadUrl());
			micApp.setInstallCount(uapp.getInstallCount());
			micApp.setClickCount(uapp.getClickCount());
			micApp.setAppCategoryId(uapp.getAppCategoryId());
			micApp.setAuthor(uapp.getAuthor());
			micApp.setAppSize(uapp.getAppSize());
			micApp.setDeveloper(uapp.getDeveloper());
			micApp.setCompatibility(uapp.getCompatibility());
			micApp.setRankAmount(uapp.getRankAmount());
			micApp.setRankCount(uapp.getRankCount());
			micApp.setVersion(uapp.getVersion());
			micApp.setNewFunction(uapp.getNewFunction());
			micApp.setDownload(true);
			micApp.setHideActionbar(uapp.getHideActionbar());
			micApp.setAuthType(uapp.getAuthType());
			micApp.setUrlExtra(uapp.getUrlExtra());
			micApp.setPermissions(uapp.getPermissions());
			micApp.setPackageName(uapp.getPackageName());
			micApp.setCertSHA1(uapp.getCertSHA1());
			micApp.setTransactionCountUrl(uapp.getTransactionCountUrl());
			micApp.setCategoryIds(uapp.getCategoryIds());
			micApp.setFixed(uapp.getFixed());
			micApp.setCanEnter(uapp.getCanEnter());
			// The old row is deleted while it still carries the old id, because its primary key
			// changes to the new id below.
			appDao.delete(micApp);// 先删除，防止键值的冲突
			// 删除该微应用相关的用户
			List<UserMicroApp> uApps = queryUserApp(micApp.getAppId());
			// Every user link to the old version is deleted and recreated pointing at the new
			// version, so all users move over together.
			for (UserMicroApp userMicroApp : uApps) {
				deleteUserApp(userMicroApp);
				userMicroApp.setAppVersionId(uapp.getId());
				createUserApp(userMicroApp);// 重新装载关联用户，为新的微应用
			}
			// Saved under the new version id, which matches the appVersionId now held by the user
			// links.
			micApp.setAppId(uapp.getId());
			appDao.createOrUpdate(micApp);
			// 重新获取应用组件
			getAppComponent(micApp);
			// The update record is deleted right after the component request is sent. The
			// request's result arrives later and decides the listener callback.
			updateAppDao.delete(uapp);
			Log.e("gengxi", "gengxin卡片的app信息更新");
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			ToastUtil.show("更新失败"+e.getMessage());
			installListener.onInstallFailure();
		}
	}



	/**
	 * Stores a finished install and replaces older versions. Older versions are MicroApp rows with
	 * the same orginAppId but a different appId. Their user links are moved to this appId and the
	 * old rows are deleted.
	 */
	private void insertMicroApp(IportalApp app) {
		try {
			appDao = getHelper().getMicroAppDao();
			updateAppDao = getHelper().getUpdateAppDao();
			MicroApp mirapp = null;
			// 是否是缓存的应用，是的话，将其转换为安装的microApp
			if (app instanceof CacheApp) {
				// Cached store entries are converted to a MicroApp marked as downloaded.
				mirapp = copyCacheApp2MicroApp((CacheApp) app);
				mirapp.setDownload(true);
				// Selects every other version of the same app, so reinstalling the same version
				// leaves its existing row alone.
				List<MicroApp> mirAppVs = appDao.queryBuilder().where()
						.eq("orginAppId", app.getOrginAppId()).and()
						.ne("appId", app.getAppId()).query();
				for (MicroApp miApp : mirAppVs) {
					List<UserMicroApp> uApps = queryUserApp(miApp.getAppId());
					if (uApps != null && uApps.size() != 0) {
						for (UserMicroApp userMicroApp : uApps) {
							deleteUserApp(userMicroApp);
							userMicroApp.setAppVersionId(app.getAppId());
							createUserApp(userMicroApp);// 重新装载关联用户，为新的微应用
						}
					}
				}
				// Deleted only after their user links have been moved, so no user loses the app.
				appDao.delete(mirAppVs);
				
				// 如果更新表有，就将其删除
				UpdateApp updateApp = updateAppDao.queryForId(app.getAppId());
				// A pending update record with the same id is removed, since this version is now
				// installed.
				if (updateApp != null) {
					updateAppDao.delete(updateApp);
				}
				//替换了旧版本时清空webview缓存
				 if(mirAppVs!=null&&mirAppVs.size()>0){
	                    // When an older version was replaced, the stored "Update_App_List" value
	                    // is reset to 0 and the WebView cache is cleared, so old web content is
	                    // not reused.
	                    PreferenceUtil.getInstance(activity).saveCacheUser("Update_App_List", 0l);
	                    SeuUtil.clearWebviewCache(activity);
	                }
				// State 1 is set on installs from the cache path only.
				mirapp.setState(1);
				// With TargetType 401 the new app gets a sort one below the lowest existing value,
				// so it comes first in ascending order. For example, a minimum of 3 gives 2.
				if(Urls.TargetType==401){
					 // The minimum comes from queryMinSort across all micro apps, not only the
					 // current user's.
					 int sort = (int) queryMinSort()-1;
					 app.setSort(sort);
					 mirapp.setSort(sort);
				}
				// createOrUpdate overwrites any row already stored under this appId.
				appDao.createOrUpdate(mirapp);
			} else {
				List<MicroApp> mirAppVs = appDao.queryBuilder().where()
						.eq("orginAppId", app.getOrginAppId()).and()
						.ne("appId", app.getAppId()).query();
				for (MicroApp miApp : mirAppVs) {
					List<UserMicroApp> uApps = queryUserApp(miApp.getAppId());
					if (uApps != null && uApps.size() != 0) {
						for (UserMicroApp userMicroApp : uApps) {
							deleteUserApp(userMicroApp);
							userMicroApp.setAppVersionId(app.getAppId());
							createUserApp(userMicroApp);// 重新装载关联用户，为新的微应用
						}
					}
				}
				appDao.delete(mirAppVs);
				
				
				UpdateApp updateApp = updateAppDao.queryForId(app.getAppId());
				if (updateApp != null) {
					updateAppDao.delete(updateApp);
				}
				//替换了旧版本时清空webview缓存
				 if(mirAppVs!=null&&mirAppVs.size()>0){
	                    PreferenceUtil.getInstance(activity).saveCacheUser("Update_App_List", 0l);
	                    SeuUtil.clearWebviewCache(activity);
	                }
				app.setDownload(true);
				// The app must already be a MicroApp when it is not a CacheApp; any other
				// IportalApp type fails this cast.
				appDao.createOrUpdate((MicroApp) app);
			}
			// Ensures the current user is linked to the installed version, adding the link only
			// when none exists.
			List<UserMicroApp> ua = queryCurrentUserApp(app.getAppId());
			if (ua == null||ua.size()==0) {// 不存在微应用和用户的关系的话
				createUserApp(app);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Returns the lowest sort across all stored micro apps, or 0 when the query fails.
	 */
	private long queryMinSort() {
		long min = 0;
		try {
			appDao = getHelper().getMicroAppDao();
			// Runs as raw SQL on t_m_microapp, so it does not depend on the DAO's field mapping.
			min = appDao.queryRawValue("select min(sort) from t_m_microapp");
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return min;
	}

	/**
	 * Returns the current user's links to one app version. The list is empty when nothing matches
	 * and null when the query fails.
	 */
	public static List<UserMicroApp> queryCurrentUserApp(long appVersionId) {
		List<UserMicroApp> list = null;
		try {
            userAppDao = getHelper().getUserMicroAppDao();
			list = userAppDao
					.queryBuilder()
					.where()
					.eq("appVersionId", appVersionId)
					.and()
					.eq("userId", SeuMobileUtil.getCurrentUserId())
					.query();
			// Guards against a null result from the DAO by substituting an empty list.
			if (list == null) {
				list = new ArrayList<UserMicroApp>();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return list;
	}

	/**
	 * Builds a user link from the app's appId and orginAppId, copying sort, index flag, index
	 * sort, package name, fixed flag and canEnter.
	 */
	public static void createUserApp(IportalApp app) {
		UserMicroApp umapp = new UserMicroApp(app.getAppId(),
				app.getOrginAppId());
		umapp.setSort(app.getSort());
		// An isIndexApp of 1 becomes true; any other value becomes false.
		umapp.setIndex(app.getIsIndexApp() == 1 ? true : false);
		umapp.setIndexSort(app.getIndexSort());
		umapp.setPackageName(app.getPackageName());
		umapp.setFixed(app.getFixed());
		umapp.setCanEnter(app.getCanEnter());
		createUserApp(umapp);
	}

	/**
	 * @param appId
	 */
	public static void deleteUserApp(long appId) {
		// Removes the current user's links whose appId column matches. Callers such as
		// uninstallApp pass the orginAppId.
		try {
			userAppDao = getHelper().getUserMicroAppDao();
			// Rows are deleted one by one through deleteUserApp(UserMicroApp).
			List<UserMicroApp> umApps = userAppDao.queryBuilder().where()
					.eq("appId", appId).and()
					.eq("userId", SeuMobileUtil.getCurrentUserId())
					.query();
			for (UserMicroApp uma : umApps) {
				deleteUserApp(uma);
			}

		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * A null link is ignored; SQL errors go to the caller, unlike the other helpers, which only
	 * log them.
	 */
	public static void deleteUserApp(UserMicroApp uma) throws SQLException {
		userAppDao = getHelper().getUserMicroAppDao();
		if (uma != null) {
			userAppDao.delete(uma);
		}
	}

	public static void createUserApp(UserMicroApp umApp) {
		try {
            userAppDao = getHelper().getUserMicroAppDao();
			userAppDao.createOrUpdate(umApp);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * @param appId
	 * @return
	 */
	public static MicroApp load(long appId) {
		// Resolves the app the current user has for appId: it takes the first matching link and
		// loads the MicroApp named by that link's appVersionId.
		try {
			List<UserMicroApp> list = getHelper().getUserMicroAppDao()
					.queryBuilder().where().eq("appId", appId).and()
					.eq("userId", SeuMobileUtil.getCurrentUserId()).query();
			// Returns null when the user has no link or the query fails.
			if (list != null && list.size() > 0) {
				UserMicroApp userApp = list.get(0);
				return getHelper().getMicroAppDao().queryForId(
						userApp.getAppVersionId());
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return null;
	}

	/**
	 * 通过微应用，获取微应用组件
	 * 
	 * @return
	 */
	private void getAppComponent(final IportalApp app) {
		// Asks the server for the app's components. The appId sent is the version id, as with
		// installToNet.
		RequestParams params = new RequestParams();
		String url = Urls.Get_App_Component_URL;
		params.put("appId", app.getAppId());

		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						installListener.onInstallFailure();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject json) {

						// A null json body does nothing, and neither path notifies the listener.
						if (json != null) {
							try {
								String res = json.getString("result");
								// On result "1" the "data" object is parsed into components, and
								// then the install is recorded or stored according to the mode.
								if (res.equals("1")) {
									JSONObject catJson = json.getJSONObject("data");
									JSONObjectUtil.analysisAppCom(activity, app, catJson);
									installToNetOrNot(app);
								} else {
									// A server-side refusal reports failure and logs the reason.
									installListener.onInstallFailure();
									SeuLogUtil.error(TAG, json.getString("reason"));
								}

							} catch (JSONException e1) {
								// A malformed response is only logged and the listener is not
								// notified, so callers may wait without an answer.
								SeuLogUtil.error(e1);
							}
						}
						super.onSuccess(statusCode, headers, json);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Decides whether an install must first be recorded on the server.
	 */
	private void installToNetOrNot(IportalApp app) {
		// Normal and GENCH modes go through installToNet, which stores the app only after the
		// server accepts the record.
		if (mode == MODE_NORMAL || mode == MODE_GENCH_UPDATE || mode == MODE_GENCH_OPEN) {
			installToNet(app);
		} else {

			// Other modes, such as MODE_OPEN, store the app and report success immediately.
			insertMicroApp(app);
			installListener.onInstallSuccess();

		}
	}

	/**
	 * 提交下载记录到服务器
	 */
	public void installToNet(final IportalApp app) {
		// Posts the device details plus this app's version and id. On acceptance the app is stored
		// locally and success is reported.
		RequestParams params = new RequestParams();
		String url = Urls.Install_App_URL;
		String mobileSerialNo = SeuMobileUtil
				.getUserSerialNoMd5(SeuMobileUtil.getContext());
		String mobileType = SeuMobileUtil.getPhoneModel();
		String mobileVersion = SeuMobileUtil.getPhoneRelease();
		String clientType = "android";
		// With a null app the version falls back to the fixed literal and appId to 0, the same
		// values sent by installToNet().
		String clientSystemVersion = app == null ? "1.3.1" : app.getVersion();
		params.put("mobileId", mobileSerialNo);
		params.put("mobileType", mobileType);
		params.put("os", mobileVersion);
		params.put("clientType", clientType);
		params.put("version", clientSystemVersion);
		// 0L is sent as the appId when no app is given.
		params.put("appId", app == null ? 0L : app.getAppId());
		SeuHttpClient.getClient().post(url, params,
				new SudyJsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject json) {

						if (json != null) {
							try {
								String res = json.getString("result");
								if (res.equals("1")) {
									// With a null app nothing is stored, and the early return also
									// skips super.onSuccess.
									if (app == null)
										return;
									insertMicroApp(app);
									installListener.onInstallSuccess();
								} else {
									// A rejected record is only logged, so in that case the
									// listener hears neither success nor failure.
									SeuLogUtil.error(TAG, json.getString("reason"));
								}

							} catch (JSONException e1) {
								SeuLogUtil.error(e1);
							}
						}
						super.onSuccess(statusCode, headers, json);
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Stores a cached app as a MicroApp that is not downloaded, with state 1, and links it to the
	 * current user.
	 */
	public static void addMirApp(CacheApp app) {
		try {
			MicroApp cache2Micro = copyCacheApp2MicroApp(app);
			cache2Micro.setDownload(false);
			cache2Micro.setState(1);
			if (appDao == null) {
				appDao = getHelper().getMicroAppDao();
			}
			appDao.createOrUpdate(cache2Micro);
			createUserApp(app);
		} catch (Exception e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 查询关联该应用版本的所有用户关系
	 */
	public static List<UserMicroApp> queryUserApp(long appVersionId) {
		// Returns every user's links to one app version. The list is empty when none exist and
		// null when the query fails.
		List<UserMicroApp> list = null;
		try {
            userAppDao = getHelper().getUserMicroAppDao();
			// Unlike queryCurrentUserApp, this is not limited to the current user, so its size
			// tells whether other users share the version.
			list = userAppDao.queryForEq("appVersionId", appVersionId);
			if (list == null) {
				list = new ArrayList<UserMicroApp>();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return list;
	}

	/**
	 * 卸载应用
	 * 
	 * @param iportalApp
	 */
	public static void uninstallApp(MicroApp iportalApp, Context ctx) {
		// Removes an app for the current user. If other users still link to the version, only this
		// user's links and components go; the shared app data stays.
		if (iportalApp == null) {
			return;
		}
		// Counts links of all users to this version; the last remaining user triggers a full
		// removal.
		List<UserMicroApp> users = queryUserApp(iportalApp.getAppId());
		// 用户的数量
		if (users.size() > 1) {
			// Shared case: the user link and user components are removed by orginAppId, and files
			// and rows stay for the other users.
			deleteUserApp(iportalApp.getOrginAppId());
			deleteUserCom(iportalApp.getOrginAppId());
		} else {
			// Native APK apps open the system uninstall screen when their package is present;
			// otherwise only a toast is shown.
			if (iportalApp.getType() == MicroApp.AppType_NativeApk) {
				PackageInfo pinfo = null;
				try {
					pinfo = ctx.getPackageManager().getPackageInfo(
							iportalApp.getInstallUrl(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					SeuLogUtil.error(e);
				}
				// A missing package still shows the success toast, and the database cleanup below
				// proceeds.
				if (pinfo == null) {
					ToastUtil.show("卸载成功");
				} else {
					// The package name comes from installUrl, the same field used for the
					// install-time package lookup.
					Uri packageURI = Uri.parse("package:"
							+ iportalApp.getInstallUrl());
					Intent uninstallIntent = new Intent(
							Intent.ACTION_DELETE, packageURI);
					ctx.startActivity(uninstallIntent);// 跳转到系统卸载对话框
				}
			}
			try {
				// Deletes the MicroApp row, the user links and components, and message component
				// and update rows keyed by orginAppId, in that order.
				DBHelper.getInstance(ctx).getMicroAppDao().delete(iportalApp);
				deleteUserApp(iportalApp.getOrginAppId());
				deleteUserCom(iportalApp.getOrginAppId());
				DBHelper.getInstance(ctx).getMsgComponentDao()
						.executeRaw("delete from t_m_msgcomponent where appId=?", iportalApp.getOrginAppId() + "");
				DBHelper.getInstance(ctx).getUpdateAppDao()
						.executeRaw("delete from t_m_updateapp where orginAppId=?", iportalApp.getOrginAppId() + "");
			
			} catch (SQLException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
			// The app's unpacked files are cleared even when a database step failed.
			String localPath = SettingManager.getSettingsManager(ctx)
					.getAppDirectory(iportalApp.getOrginAppId());
			File dirPath = new File(localPath);
			SeuUtil.clearFiles(dirPath);
			// A pending update download for this app is cancelled with interruption, and its entry
			// is removed only when cancel reports success.
			RequestHandle handle = handles.get(iportalApp.getOrginAppId()+"");
			if(handle== null)
				return;
			// If cancel returns false, the entry stays in handles and blocks new update downloads
			// for this app until a callback removes it.
			if(handle.cancel(true)){//取消下载
				handles.remove(iportalApp.getOrginAppId()+"");
			}
		}
	}

	/**
	 * 对当前用户在该应用下的每个用户组件，如果是最后关联的，删除对应组件（用户组件本身保留）
	 * 
	 * @param orginAppId
	 */
	public static void onlyDeleteUserCom(long orginAppId) {
		// Runs the rule below for each of the current user's components of the app, while keeping
		// the user component rows.
		try {
			List<UserComponent> userComs = getHelper()
					.getUserComDao()
					.queryBuilder()
					.where()
					.eq("appId", orginAppId)
					.and()
					.eq("userId",
							SeuMobileUtil.getCurrentUserId()).query();
			for (UserComponent userComponent : userComs) {
				onlyDeleteUserCom(userComponent);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * 如果这个用户组件是最后关联的，删除对应组件（用户组件本身保留）
	 * 
	 * @param userComponent
	 */
	private static void onlyDeleteUserCom(UserComponent userComponent) {
		// Counts user component rows for this component across all users. Exactly one, this one,
		// deletes the component. None at all deletes every component of the app. Two or more keep
		// it.
		try {
			List<UserComponent> userComs = getHelper()
					.getUserComDao()
					.queryBuilder()
					.where()
					.eq("componentId",
							userComponent.getComponentId()).query();
			// The count includes this user's own row, so a size of 1 means no other user holds the
			// component.
			if (userComs != null && userComs.size() > 0) {
				if (userComs.size() == 1) {
					getHelper()
							.getComponentDao()
							.executeRaw(
									"delete from tbl_Component where comId=?",
									userComponent.getComponentId() + "");
				}
			} else {
				// Reached when no user component rows match; then all components of the user
				// component's appId are removed.
				getHelper().getComponentDao().executeRaw(
						"delete from tbl_Component where appId=?",
						userComponent.getAppId() + "");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	/**
	 * 删除微应用和用户的关联，并删除用户组件
	 * 
	 * @param appId
	 */
	public static void deleteUserCom(long appId) {
		// Deletes the current user's components of the app. Each one also removes the shared
		// component when no other user holds it.
		try {
			List<UserComponent> userComs = getHelper()
					.getUserComDao()
					.queryBuilder()
					.where()
					.eq("appId", appId)
					.and()
					.eq("userId",
							SeuMobileUtil.getCurrentUserId()).query();
			for (UserComponent userComponent : userComs) {
				deleteUserCom(userComponent);
			}

		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}
	
	/**
	 * 删除用户组件，如果这个用户组件是最后关联的,连同组件一块删除
	 * @param userComponent
	 */
	private static void deleteUserCom(UserComponent userComponent) {
		// Same rule as onlyDeleteUserCom(UserComponent), but the user component row itself is
		// deleted too whenever at least one row matched.
		try {
			List<UserComponent> userComs = getHelper()
					.getUserComDao()
					.queryBuilder()
					.where()
					.eq("componentId",
							userComponent.getComponentId()).query();
			if (userComs != null && userComs.size() > 0) {
				if (userComs.size() == 1) {
					getHelper()
							.getComponentDao()
							.executeRaw(
									"delete from tbl_Component where comId=?",
									userComponent.getComponentId() + "");
				}
				// Runs after the component check, so the count above still includes this row.
				getHelper().getUserComDao().delete(userComponent);
			} else {
				// With no matching rows there is nothing to delete for the user; all components of
				// the app are removed instead.
				getHelper().getComponentDao().executeRaw(
						"delete from tbl_Component where appId=?",
						userComponent.getAppId() + "");
			}
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
	}

	/**
	 * Lists the current user's index components, ordered by their user sort.
	 */
	public static List<Component> queryIndex() {
		return DBQueryUtil
				.list("select c.* from tbl_Component c, tbl_ComponentUser uc where uc.componentId=c.comId and uc.isIndex=? and uc.userId=? order by uc.sort",
						Component.class,
						new String[] { "1",
								SeuMobileUtil.getCurrentUserId() + "" });
	}
	
	/**
	 * 按包名查询当前用户的应用
	 * 
	 * @return
	 */
	public static List<MicroApp> listEqPackage(String packageName) {
		// An empty order adds no ORDER BY, and a null isIndex means no index filter.
		return listOrderBy("", packageName,null);
	}
	
	/**
	 * @param isIndex  是否按组件显示，如果不想根据组件来作为条件，请传递null
	 * @return
	 */
	public static List<MicroApp> listOrderBy(String order,String packageNameCond,Boolean isIndex) {
		// Builds SQL for the current user's apps. For example, order "sort", package "p" and
		// isIndex true produce filters on packageName = ? and isIndex = 1, ordered by ua.sort,
		// with args [userId, "p"].
		List<MicroApp> list = new ArrayList<MicroApp>();
		String orderCond = "";
		String userIdArg = SeuMobileUtil.getCurrentUserId() + "";
		String[] args = new String[] { userIdArg };
		// The package name is bound as a parameter, so args grows to two entries only when it is
		// given.
		if(packageNameCond!=null){
			orderCond = orderCond+" and ua.packageName = ?";
			args = new String[] { userIdArg, packageNameCond };
		}
		// The index flag is written into the SQL as a literal 1 or 0 instead of being bound.
		if(isIndex!=null){//非空说明要根据组件来过滤
			orderCond = orderCond+" and ua.isIndex = "+(isIndex?1:0);
		}
		// The order text is concatenated into the SQL after "ua.", so it must be a column name of
		// t_m_user_microapp.
		list.addAll(DBQueryUtil
				.list("select a.* from t_m_microapp a, t_m_user_microapp ua where ua.appVersionId=a.appId  and ua.userId=? "
						+ ((order != null && order.length() > 0) ? (orderCond+" order by ua." + order) : orderCond)
						, MicroApp.class, args));
		return list;
	}

	/**
	 * 查询首页或非首页的非固定组件
	 * 
	 * @return
	 */
	public static List<Component> queryComponent(boolean isIndexPage) {
		// Like queryIndex, but it also takes the index page flag as a parameter and excludes
		// components marked fixed = 1.
		String sql = "select c.* from tbl_Component c, tbl_ComponentUser uc where uc.componentId=c.comId and uc.isIndex=? and uc.userId=? "
				+"and uc.fixed != 1"			
				+" order by uc.sort";
		return DBQueryUtil.list(sql,
				Component.class,
				new String[] { isIndexPage ? "1" : "0",
						SeuMobileUtil.getCurrentUserId() + "" });
	}



	/**
	 * 将缓存应用转换为已安装的微应用
	 * 
	 * @param app
	 * @return
	 */
	public static MicroApp copyCacheApp2MicroApp(CacheApp app) {
		// Copies every field of a cached store entry into a new MicroApp. The download flag is
		// copied too, but both callers override it afterwards.
		MicroApp mirapp = new MicroApp();
		mirapp.setAppCategoryId(app.getAppCategoryId());

		mirapp.setAppSize(app.getAppSize());

		mirapp.setAuthor(app.getAuthor());

		mirapp.setAuthType(app.getAuthType());

		mirapp.setClickCount(app.getClickCount());

		mirapp.setCompatibility(app.getCompatibility());

		mirapp.setDescription(app.getDescription());

		mirapp.setDeveloper(app.getDeveloper());

		mirapp.setDownload(app.isDownload());

		mirapp.setDownloadUrl(app.getDownloadUrl());

		mirapp.setExternalUrl(app.getExternalUrl());

		mirapp.setFiveRank(app.getFiveRank());

		mirapp.setFourRank(app.getFourRank());

		mirapp.setHideActionbar(app.getHideActionbar());

		mirapp.setIconUrl(app.getIconUrl());

		mirapp.setAppId(app.getAppId());

		mirapp.setInstallCount(app.getInstallCount());

		mirapp.setInstallMode(app.getInstallMode());

		mirapp.setInstallUrl(app.getInstallUrl());

		mirapp.setIsIndexApp(app.getIsIndexApp());

		mirapp.setJson(app.getJson());

		mirapp.setJsPermission(app.getJsPermission());

		mirapp.setKeywords(app.getKeywords());

		mirapp.setLast(app.isLast());

		mirapp.setMainUrl(app.getMainUrl());

		mirapp.setAppName(app.getAppName());

		mirapp.setNeedUpdate(app.isNeedUpdate());

		mirapp.setNewFunction(app.getNewFunction());

		mirapp.setNull(app.isNull());

		mirapp.setOneRank(app.getOneRank());

		mirapp.setOrginAppId(app.getOrginAppId());

		mirapp.setPreLoginUrl(app.getPreLoginUrl());

		mirapp.setProxyEncoding(app.getProxyEncoding());

		mirapp.setProxyMothod(app.getProxyMothod());

		mirapp.setProxyPassword(app.getProxyPassword());

		mirapp.setProxyUrl(app.getProxyUrl());

		mirapp.setProxyUserName(app.getProxyUserName());

		mirapp.setPublishTime(app.getPublishTime());

		mirapp.setPushShowUrl(app.getPushShowUrl());

		mirapp.setRankAmount(app.getRankAmount());

		mirapp.setRankCount(app.getRankCount());

		mirapp.setRecommend(app.isRecommend());

		mirapp.setScreenshots(app.getScreenshots());

		mirapp.setShowBottomSpec(app.isShowBottomSpec());

		mirapp.setShowLeftSpec(app.isShowLeftSpec());

		mirapp.setShowNewFunction(app.isShowNewFunction());

		mirapp.setShowRightSpec(app.isShowRightSpec());

		mirapp.setShowTopSpec(app.isShowTopSpec());

		mirapp.setState(app.getState());

		mirapp.setThreeRank(app.getThreeRank());

		mirapp.setTwoRank(app.getTwoRank());

		mirapp.setType(app.getType());

		mirapp.setUpdateTime(app.getUpdateTime());

		mirapp.setUrlScope(app.getUrlScope());

		mirapp.setVersion(app.getVersion());

		mirapp.setUrlExtra(app.getUrlExtra());

		mirapp.setPackageName(app.getPackageName());

		mirapp.setPermissions(app.getPermissions());

		mirapp.setTest(app.isTest());

		mirapp.setCertSHA1(app.getCertSHA1());

		mirapp.setTransactionCountUrl(app.getTransactionCountUrl());

		mirapp.setIndexSort(app.getIndexSort());

		mirapp.setSort(app.getSort());

		mirapp.setCategoryIds(app.getCategoryIds());

		mirapp.setFixed(app.getFixed());

		mirapp.setCanEnter(app.getCanEnter());

		return mirapp;
	}

	/**
	 * 当前用户是否已经安装微应用
	 * 
	 * @return
	 */
	public static boolean hasUserApp() {
		// True when the current user links to at least one app; false when none exist or the query
		// fails.
		try {
            userAppDao = getHelper().getUserMicroAppDao();
			List<UserMicroApp> temp = userAppDao.queryForEq("userId",
					SeuMobileUtil.getCurrentUserId());
			// A null or empty result both count as no apps.
			return !(temp == null || temp.size() == 0);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			return false;
		}
	}

	/**
	 * Lists the current user's apps with a non-empty mainUrl, ordered by the user link's sort.
	 */
	public static List<MicroApp> listIndex() {
		List<MicroApp> list = new ArrayList<MicroApp>();
		list.addAll(DBQueryUtil
				.list("select a.* from t_m_microapp a, t_m_user_microapp ua where ua.appVersionId=a.appId and ua.userId=? and a.mainUrl <>'' order by ua.sort ",
						MicroApp.class,
						new String[] { SeuMobileUtil.getCurrentUserId() + "" }));
		return list;
	}
	
	/**
	 * Like queryIndex, but it filters on componentId bound to "1" instead of on the index flag.
	 */
	public static List<Component> queryIndexNews() {
		return DBQueryUtil
				.list("select c.* from tbl_Component c, tbl_ComponentUser uc where uc.componentId=c.comId and uc.componentId=? and uc.userId=? order by uc.sort",
						Component.class,	new String[] { "1",
								SeuMobileUtil.getCurrentUserId() + "" });
	}
	
	/**
	 * 根据组件id，来判断是否是不可删除的固定组件
	 * 
	 * @param componentId
	 * @return
	 */
	public static boolean isComFixed(long componentId) {
		// A missing user component counts as not fixed; only a fixed value of 1 returns true.
		UserComponent com = queryUserCom(componentId);
		if (com != null) {
			return com.getFixed() == 1 ? true : false;
		}
		return false;
	}
	
	public static UserComponent queryUserCom(long componentId) {
		try {
			//id=userId_componentId
			String id = SeuMobileUtil.getCurrentUserId()+"_"+componentId;
			// Returns null both when the row is absent and when the query fails.
			return getHelper().getUserComDao().queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
		}
		return null;
	}
	
	/**
	 * Returns all of the current user's app links, or null when the query fails.
	 */
	public static List<UserMicroApp> queryUserMicroApp() {
		try {
            userAppDao = getHelper().getUserMicroAppDao();
			return userAppDao
					.queryForEq("userId", SeuMobileUtil.getCurrentUserId());
		} catch (SQLException e) {
			e.printStackTrace();
			SeuLogUtil.error(e);
			return null;

		}
	}
}
