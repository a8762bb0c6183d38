/*
 * Opens portal micro apps. open(CacheApp) checks login and install permission, makes sure a local
 * MicroApp row exists, then calls openAppMethod, which runs the login auth check for non-anonymous
 * apps. checkApp then looks for upgrade packages and either opens directly, installs the default
 * package or applies the first upgrade package before calling normalOpenApp. normalOpenApp decides
 * whether the server request must be signed, and openAppOnNet either reuses an outcome cached
 * within twenty minutes or posts to the open-app URL, caches the outcome and shows a removal
 * dialog when the app was withdrawn. The static isOpening flag blocks overlapping opens and is
 * cleared as each path ends, and the static activity from the latest getInstance call backs the
 * dialogs, preferences and installers.
 */
package com.minonix.iportal.util;

import android.app.Activity;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.CollectApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.RefreshAddCardEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.ui.TransactionCount;

import java.sql.SQLException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ComponetAppOpenUtil {
    private String TAG = "ComponetAppOpenUtil";
    /**
     * Lazily created singleton shared by every caller of getInstance.
     */
    private static ComponetAppOpenUtil collUtil = null;
    /**
     * Static DAO reassigned by open and checkApp; the install callbacks in checkApp read it later,
     * after the asynchronous install completes.
     */
    private static Dao<MicroApp, Long> appDao;
    private static Dao<CollectApp, Long> collectAppDao;
    /**
     * Guard shared across the process: set when openAppMethod starts an open and cleared on the
     * finishing and failure paths, so a stuck true value would block every later open.
     */
    public static boolean isOpening = false;
    /**
     * Holds the request handle from the most recent openAppOnNet post.
     */
    private static RequestHandle appOpenHandler;
    /**
     * Replaced on every getInstance call, so dialogs and installers always use the Activity passed
     * in most recently.
     */
    private static Activity activity;

    private Dao<UpdateApp, Long> updateAppDao;
    /**
     * Told about open failures and admin removals; each call site checks it for null first.
     */
    private AppOpenListener openListener;
    private static DBHelper dbHelper;

    /**
     * Returns the one shared instance and rebinds the static activity to the given Activity, which
     * affects callbacks still pending from an earlier caller.
     */
    public static ComponetAppOpenUtil getInstance(Activity activity) {
        if (collUtil == null) {
            collUtil = new ComponetAppOpenUtil();
        }
        ComponetAppOpenUtil.activity = activity;

        return collUtil;
    }

    /**
     * 根据cacheapp打开应用
     *
     * @param app
     */
    public void open(CacheApp app) {
        // Login is required for every auth type except anonymous and trusted-anonymous; without a
        // current user the login screen opens and nothing else happens.
        if (app.getAuthType() != IportalApp.AUTHTYPE_ANONYMOUS &&
                app.getAuthType() != IportalApp.AUTHTYPE_TRUSTEDANONYMOUS) {
            if (SeuMobileUtil.getCurrentUser() == null) {
                SeuMobileUtil.startLoginActivity(activity);
                return;
            } else {
                // The install-permission check applies only when the persisted appListType is "3",
                // the app has non-empty permissions, and its permission names do not contain
                // "anonymous" in any letter case.
                if (PreferenceUtil.getInstance(activity).queryPersistSysString("appListType").equals("3") && app.getPermissions() != null && !app.getPermissions().equals("") && !app.getPermNames().toLowerCase().contains("anonymous".toLowerCase())) {

                    if (!SystemConfigUtil.getInstance(activity).hasAppInstallPerm(app.getPermNames())) {
                        ToastUtil.show("此应用只有" + app.getPermDisplayNames() + "可以安装！");
                        isOpening = false;
                        return;
                    }
                }
            }
        }
        try {
            appDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getMicroAppDao();
            //有打开过的应用，则直接打开
            MicroApp app1 = appDao.queryBuilder().where().eq("appId", app.getAppId()).queryForFirst();
            if (app1 != null) {
                openAppMethod(app1);
                //把当前应用安装到案例
                AppOperationUtil.createUserApp(app1);
                //创建模块
                createCurrentUserCom(app1.getOrginAppId());
                RefreshAddCardEvent event = new RefreshAddCardEvent(1);
                BusProvider.getInstance().post(event);
            } else {

                //没有的话，要先创建一个
                AppOperationUtil.addMirApp(app);
                // Re-queries the row that addMirApp just created; if it is still missing,
                // openAppMethod returns at once because of its null check.
                openAppMethod(appDao.queryBuilder().where().eq("appId", app.getAppId()).queryForFirst());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void openAppMethod(final MicroApp app) {
        // A second call while an open is in flight is ignored. isOpening is set before the type
        // check, so type 5 clears the flag again before it returns.
        if (app == null || isOpening) {
            return;
        }
        isOpening = true;
        if (app.getType() == 5) {
            isOpening = false;
            return;
        }

        // Anonymous, proxy and trusted-anonymous apps go straight to checkApp; every other auth
        // type needs a current user and a successful checkAuth before checkApp runs.
        if (app.getAuthType() == IportalApp.AUTHTYPE_ANONYMOUS || app.getAuthType() == IportalApp.AUTHTYPE_PROXY || app.getAuthType() == IportalApp.AUTHTYPE_TRUSTEDANONYMOUS) {
            checkApp(app);
        } else {
            //判断是否已经登录
            if (SeuMobileUtil.getCurrentUser() == null) {
                SeuMobileUtil.startLoginActivity(activity);
                isOpening = false;
            } else {
                //判断是否登录成功
                if (app.getTransactionCountUrl() != null && app.getTransactionCountUrl().length() > 0) {
                    // Resets the app's notice count to 0 before the auth check whenever the app
                    // has a transaction-count URL.
                    TransactionCount.getInstance(activity).saveNoticeCount(app, 0);
                }
                LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {

                    @Override
                    public void loginBack(boolean isSuccess) {
                        // checkApp runs only when authentication succeeds; a failure just releases
                        // the open guard.
                        if (isSuccess) {
                            checkApp(app);
                        } else {
                            isOpening = false;
                        }
                    }
                });
            }
            isOpening = false;
        }
    }

    private void checkApp(final MicroApp app) {

        try {
            List<UpdateApp> list;
            updateAppDao = DBHelper.getInstance(activity).getUpdateAppDao();
            appDao = DBHelper.getInstance(activity).getMicroAppDao();

            //判断是否存在升级包
            list = updateAppDao.queryForEq("oldAppId", app.getAppId());

            // Four cases come from the download flag and whether upgrade packages exist for this
            // appId: downloaded with none opens directly, not downloaded with none installs the
            // default package, and either flag value with packages installs the first package in
            // the list.
            if (app.isDownload() && (list == null || list.size() == 0)) {
                //普通应用打开
                normalOpenApp(app);
            } else if (!app.isDownload() && (list == null || list.size() == 0)) {
                //下载默认包
                AppOperationUtil.getInstance(activity, 3).setInstallListener(new AppInstallListener() {
                    @Override
                    public void onInstallSuccess() {
                        try {
                            // Reloads the row by appId so the stored copy gets the updated flags,
                            // state 1 and a timestamp in milliseconds as a string.
                            MicroApp app1 = appDao.queryForId(app.getAppId());
                            app1.setDownload(true);
                            app1.setState(1);
                            // Count comes from the passed-in app, so an app installed 4 times is
                            // saved with 5.
                            app1.setInstallCount(app.getInstallCount() + 1);
                            app1.setUpdateTime(System.currentTimeMillis() + "");

                            // Also marks the caller's in-memory object as downloaded so it matches
                            // the stored row.
                            app.setDownload(true);
                            appDao.update(app1);

                            // Native APK apps are not opened from here after install; isOpening is
                            // cleared instead.
                            if (app1.getType() != MicroApp.AppType_NativeApk) {
                                normalOpenApp(app1);
                            } else {
                                isOpening = false;
                            }
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            SeuLogUtil.error(e1);
                            isOpening = false;
                        }

                    }

                    @Override
                    public void onInstallFailure() {
                        isOpening = false;
                        if (openListener != null) {
                            openListener.onOpenFailure();
                        }

                    }
                }).installDefaultApp(app);
            } else if (!app.isDownload() && list != null && list.size() > 0) {
                //下载升级包
                final UpdateApp app2 = list.get(0);
                // Installer mode 4 applies an upgrade package; the default install above uses mode
                // 3.
                AppOperationUtil.getInstance(activity, 4).setInstallListener(new AppInstallListener() {
                    @Override
                    public void onInstallSuccess() {
                        try {
                            // After an upgrade the row is looked up by orginAppId instead of
                            // appId, and the first match is opened.
                            List<MicroApp> list = appDao.queryForEq("orginAppId", app.getOrginAppId());
                            if (list != null && list.size() > 0) {
                                MicroApp app1 = list.get(0);
                                if (app1.getType() != MicroApp.AppType_NativeApk) {
                                    normalOpenApp(app1);
                                } else {
                                    isOpening = false;
                                }
                            }
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                            SeuLogUtil.error(e1);
                            isOpening = false;
                        }
                    }

                    @Override
                    public void onInstallFailure() {
                        isOpening = false;
                        if (openListener != null) {
                            openListener.onOpenFailure();
                        }
                    }
                }).doUpdateApp(app2);
            } else {
                //下载升级包
                final UpdateApp app2 = list.get(0);

                // Reached when the app is already downloaded and upgrade packages exist; it is
                // handled the same way as the branch above.
                AppOperationUtil.getInstance(activity, 4).setInstallListener(new AppInstallListener() {

                    @Override
                    public void onInstallSuccess() {
                        try {
                            List<MicroApp> list = appDao.queryForEq("orginAppId", app.getOrginAppId());
                            if (list != null && list.size() > 0) {
                                MicroApp app1 = list.get(0);
                                if (app1.getType() != MicroApp.AppType_NativeApk) {
                                    normalOpenApp(app1);
                                } else {
                                    isOpening = false;
                                }
                            }
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                            SeuLogUtil.error(e1);
                            isOpening = false;
                        }
                    }

                    @Override
                    public void onInstallFailure() {
                        isOpening = false;
                        if (openListener != null) {
                            openListener.onOpenFailure();
                        }

                    }
                }).doUpdateApp(app2);
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            isOpening = false;
        }
    }

    private void normalOpenApp(final MicroApp app) {
        // Pre-installed APK apps are never reported or opened here, and isOpening is cleared.
        if (app.getType() != MicroApp.AppType_PreApk) {
            // && binds tighter than ||, so the request is unsigned when the app has a valid code
            // and timestamp, or when its auth type is 2 whatever the code check says; every other
            // case is signed.
            if (SettingManager.containsValidCode(activity, app) && DateUtil.isValidTimeStamp(activity, app)
                    || app.getAuthType() == 2) {
                openAppOnNet(app, false);
            } else {
                openAppOnNet(app, true);
            }

        } else {
            // Pre-installed APK apps are neither reported nor opened here, so only the guard is
            // released.
            isOpening = false;
        }

    }

    private void openAppOnNet(final MicroApp app, boolean isSign) {
        // 更新上次打开时间
        RequestParams params = new RequestParams();

        User currentUser = SeuMobileUtil.getCurrentUser();

        // A signed request asks the HTTP layer for a login; the same choice is sent as isSign "1"
        // or "0".
        if (isSign) {
            params.setNeedLogin(true);
        } else {
            params.setNeedLogin(false);
        }

        // A blank User stands in when nobody is logged in, so the id and uxid parameters can still
        // be read.
        if (currentUser == null) {
            currentUser = new User();
        }

        // Last-open time is cached per user and per appId; within twenty minutes of it no request
        // is sent and the cached outcome is used instead.
        boolean isin = DateUtil.isInTwentyMinutes(PreferenceUtil.getInstance(activity).queryCacheUserLong(
                ("AppLastOpenTime_" + app.getAppId())));

        if (isin) {
            final MicroApp app1 = app;
            String s = PreferenceUtil.getInstance(activity).queryCacheUserString(("AppLastOpenTimeResult_" + app1.getAppId()));
            if (s != null) {
                // A cached "0" means the server reported the app withdrawn, so the removal dialog
                // appears again and confirming uninstalls the app. "1", "2" and a missing value
                // only release the guard.
                if (s.equals("0")) {
                    isOpening = false;
                    AlertDialogUtil.alert(activity, new AlertDialogConfirmListener() {

                        @Override
                        public void onConfirm() {
                            AppOperationUtil.uninstallApp(app1, activity);
                            if (openListener != null) {
                                openListener.onDelete();
                            }
                        }
                    }, "该应用已被管理员下架", "提示", "确定");

                } else if (s.equals("1")) {

                    isOpening = false;
                } else if (s.equals("2")) {
                    isOpening = false;
                }
            } else {
                isOpening = false;
            }
            return;
        }
        params.put("id", app.getAppId());
        params.put("userId", currentUser.getId());
        params.put("uxid", currentUser.getUxid());
        params.put("group", SystemConfigUtil.getInstance(SeuMobileUtil.getContext()).getAppOpenType());
        params.put("device", SeuMobileUtil.getUserSerialNoMd5(SeuMobileUtil.getContext()));
        params.put("isSign", isSign ? "1" : "0");
        params.put("ip", SeuUtil.getIp(SeuMobileUtil.getContext()));
        // Request timeout in milliseconds, 15 seconds.
        params.setOvertime(15000l);
        appOpenHandler = SeuHttpClient
                .getClient()
                .post(Urls.Open_App_Method_Url, params, new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        isOpening = false;
                        if (openListener != null) {
                            openListener.onOpenFailure();
                        }

                        super.onFailure(statusCode, headers, throwable, errorResponse);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // The current user is read again when the response arrives, since it may
                        // differ from the one captured when the request was sent.
                        User currentUser = SeuMobileUtil.getCurrentUser();
                        if (currentUser == null) {
                            currentUser = new User();
                        }

                        if (response != null) {
                            try {
                                isOpening = false;
                                // Stamped before the result is checked, so any non-null response
                                // starts a new twenty-minute window, even a failed result or one
                                // that fails to parse.
                                PreferenceUtil.getInstance(activity).saveCacheUser(
                                        "AppLastOpenTime_" + app.getAppId(), System.currentTimeMillis());
                                // getString returns data as text even when it is an object, so its
                                // length separates the cases: "{...}" is longer than one character
                                // and is cached as outcome "1" along with the object; "0" is
                                // cached as "0" and shows the removal dialog; any other short
                                // value, such as "" or "5", is cached as "2".
                                if (response.getString("result").equals("1")) {

                                    String s = response.getString("data");
                                    if (s.length() > 1) {

                                        PreferenceUtil.getInstance(activity).saveCacheUser(
                                                "AppLastOpenTimeResult_" + app.getAppId(), "1");
                                        JSONObject data = response.getJSONObject("data");
                                        // Stored in the system cache under appId + "_code_" +
                                        // userId, so each user keeps a separate copy of the data
                                        // for each app.
                                        PreferenceUtil.getInstance(activity).saveCacheSys(
                                                app.getAppId() + "_code_" + currentUser.getId(), data.toString());

                                    } else if (s.equals("0")) {
                                        PreferenceUtil.getInstance(activity).saveCacheUser(
                                                "AppLastOpenTimeResult_" + app.getAppId(), "0");
                                        AlertDialogUtil.alert(activity, new AlertDialogConfirmListener() {

                                            @Override
                                            public void onConfirm() {
                                                AppOperationUtil.uninstallApp(app, activity);
                                                if (openListener != null) {
                                                    openListener.onDelete();
                                                }
                                            }
                                        }, "该应用已被管理员下架", "提示", "确定");
                                    } else {
                                        PreferenceUtil.getInstance(activity).saveCacheUser(
                                                "AppLastOpenTimeResult_" + app.getAppId(), "2");
                                    }
                                } else {
                                    // A result other than "1" is only logged with the server's
                                    // reason; the listener is not told about a failure.
                                    SeuLogUtil.error(this.toString(), Urls.Open_App_Method_Url
                                            + response.getString("reason"));

                                }
                            } catch (JSONException e) {
                                // Parse errors release the guard and report a failure; the guard
                                // is released again after the try block.
                                isOpening = false;
                                if (openListener != null) {
                                    openListener.onOpenFailure();
                                }
                                SeuLogUtil.error(e);
                            }
                        }
                        // Released whether or not a response body arrived.
                        isOpening = false;
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                    }

                    @Override
                    public void onCancel() {
                        // A cancelled request counts as a failed open for the listener.
                        isOpening = false;
                        if (openListener != null) {
                            openListener.onOpenFailure();
                        }
                        super.onCancel();
                    }
                });
    }

    /**
     * 创建当前案例下的所有模块
     */
    private static void createCurrentUserCom(long appId) {
        // Copies each component stored under the given appId into a user component with fixed set
        // to 0 and saves it through AppOperationUtil.
        List<Component> allComList = queryAllComponent(appId);
        for (Component component : allComList) {
            UserComponent com = new UserComponent(component);
            com.setFixed(0);
            AppOperationUtil.createUserCom(com);
        }
    }

    /**
     * 获取案例下的所有模块
     */
    private static List<Component> queryAllComponent(long appId) {
        // Stays null when the query throws, so callers get null rather than an empty list.
        List<Component> componentList = null;
        try {
            componentList = getHelper().getComponentDao().queryBuilder().where().eq("appId", appId).query();

        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return componentList;
    }

    private static DBHelper getHelper() {
        // Caches the helper in a static field on first use, built from the application context
        // rather than the bound Activity.
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(SeuMobileUtil.getContext());
        }
        return dbHelper;
    }
}
