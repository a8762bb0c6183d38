/*
 * Keeps the current user's collected apps in the local database and runs the flow that opens an
 * app. The collection methods are static; each one fetches the collection Dao again and matches
 * rows on the app's origin id plus the current user id. Opening goes through open, openAppMethod,
 * checkApp, normalOpenApp, openAppOnNet and then openApp, with install or update detours through
 * AppOperationUtil and a server check whose result is cached per app. Static state links these
 * steps: the activity passed to getInstance, the isOpening guard, the progress dialog and the
 * pending request handle. Call getInstance with the caller's activity before open.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.app.AppAddActivity;
import com.minonix.iportal.componment.ComponentConfigActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.DBQueryUtil;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.CollectApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.app.UpdateApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.index.UserComponent;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.InitHtmlViewEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.groupmsg.GroupMsgActivity;
import com.minonix.iportal.react.ReactNativeFileOpenActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.ui.TransactionCount;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.CommonProgressDialog;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the open listener lives on the single instance; all other state is static and shared by
 * every caller.
 */
public class AppCollectUtil {
    private String TAG = "AppCollectUtil";
     private static AppCollectUtil collUtil;
     /**
      * Replaced on every getInstance call, so dialogs, intents and preferences in the open flow
      * use whichever activity was passed last, even for callbacks that arrive later.
      */
     private static Activity activity;
     /**
      * Reassigned from DBHelper before each use, so its value between calls carries no meaning.
      */
     private static Dao<CollectApp, Long> collectAppDao;
     private static Dao<MicroApp,Long> appDao;
     /**
      * Guard against double opens: openAppMethod returns at once while it is true, sets it, and
      * the later steps clear it on completion, cancellation or failure.
      */
     public static boolean isOpening=false;
     /**
      * Handle of the latest open-check request from openAppOnNet; cancelling the progress dialog
      * cancels it.
      */
     private static RequestHandle appOpenHandler;
     private static DBHelper dbHelper;
     /**
      * Receives onOpenFailure when an install, update, launch or server check fails, and onDelete
      * after the user confirms removing an app the server has taken down.
      */
     private AppOpenListener openListener;
     public void setOpenListener(AppOpenListener listener) {
        this.openListener = listener;
    }
     /**
      * Creates the instance lazily and stores the activity on every call, so callers should go
      * through here right before open instead of keeping the instance.
      */
     public static AppCollectUtil getInstance(Activity currentActivity){
        if(collUtil == null){
            collUtil = new AppCollectUtil();
        }
        activity = currentActivity;
        return collUtil;
    }
    /**
     * Joins the current user's collection rows with cached app rows on origin id, drops apps whose
     * mainUrl is empty, and orders them by sort; the result is a new list built from the query.
     */
    public static List<CacheApp> listCollect() {
        List<CacheApp> apps = new ArrayList<CacheApp>();
        apps.addAll(DBQueryUtil
                .list("select a.* from tbl_CollectAppUser c, t_m_cacheapp a where a.orginAppId=c.appId and c.userId=? and a.mainUrl <>'' order by c.sort;delete from tbl_CollectAppUser where appId NOT in (SELECT a.orginAppId from t_m_cacheapp a ); ",
                        CacheApp.class, SeuMobileUtil.getCurrentUserId() + ""));
        return apps;
    }
     /**
      * Returns the first collection row whose appId equals the app's origin id for the current
      * user, or null when there is none or the query throws.
      */
     public static CollectApp query(IportalApp app) {
        try {

            collectAppDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getCollectDao();
            return collectAppDao.queryBuilder().where().eq("appId", app.getOrginAppId()).and()
                    .eq("userId", SeuMobileUtil.getCurrentUserId()).queryForFirst();
        } catch (SQLException e) {
             e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return null;
    }
     /**
      * Highest sort value among the current user's collection rows; for sorts 1, 2 and 5 it
      * returns 5, so save gives the next item 6. Returns 0 when the query throws.
      */
     public static int queryMaxSort() {
        try {

            collectAppDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getCollectDao();
            return (int) collectAppDao.queryRawValue("select max(sort) from tbl_CollectAppUser " + "where userId=?",
                    SeuMobileUtil.getCurrentUserId() + "");
        } catch (SQLException e) {
             e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return 0;
    }
     public static void save(IportalApp app) {
        // 允许收藏的最大数量
         String collectionCount;
        // With Collection_ThreeLines at 0 the limit is the fixed 11; otherwise it comes from a
        // persisted preference, and Integer.parseInt throws NumberFormatException if that value is
        // absent or not a number.
        if (Urls.Collection_ThreeLines == 0) {
            collectionCount = "11";
        } else {
            collectionCount = PreferenceUtil.getInstance(SeuMobileUtil.getContext()).queryPersistSysString(
                    SeuMobileUtil.SP_IndexCanAddCollectCount);
        }
        // 没有超出最大允许的收藏项目数量时才能进行收藏操作
        if (listCollect().size() > Integer.parseInt(collectionCount)) return;
        // The duplicate check matches on origin id and user, so a second version of the same app
        // is not collected twice.
        CollectApp savedApp = query(app);
        // 已收藏则不重复添加
         if (savedApp != null) return;
        // 不存在则添加
        savedApp = new CollectApp();
        // The row is keyed on the origin id, which query and listCollect match against orginAppId;
        // the concrete version id is kept separately as appVersionId.
        savedApp.setAppId(app.getOrginAppId());
        savedApp.setAppVersionId(app.getAppId());
        savedApp.setFixed(app.getFixed());
        // Places the new item after every existing one in listCollect's order.
        savedApp.setSort(queryMaxSort() + 1);
        savedApp.setUserId(SeuMobileUtil.getCurrentUserId());
        saveCollectApp(savedApp);
    }
     /**
      * createOrUpdate inserts the row or updates it by id; SQL errors are logged and swallowed, so
      * callers get no signal of failure.
      */
     public static void saveCollectApp(CollectApp app) {
        try {
            collectAppDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getCollectDao();
            collectAppDao.createOrUpdate(app);
        } catch (SQLException e) {
             e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }
     /**
      * Does nothing when the app is not collected for the current user.
      */
     public static void delete(IportalApp app){
         CollectApp savedApp = query(app);
        if (savedApp != null) deleteCollectApp(savedApp);
    }
     public static void deleteCollectApp(CollectApp app) {
        try {
             collectAppDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getCollectDao();
            collectAppDao.delete(app);
        } catch (SQLException e) {
             e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }
     /**
      * Looks up the row by origin id and user and writes the new sort value through
      * saveCollectApp.
      */
     public static void setSort(IportalApp app, int sort) {
         CollectApp savedApp = query(app);
        if (savedApp != null) savedApp.setSort(sort);
        saveCollectApp(savedApp);
    }

    /**
     * 查询收藏项是否被固定，不可取消
     */
     public static boolean isFixed(IportalApp app) {
         // Returns true only when a row exists and its fixed value is exactly 1; a missing row or
         // any other value gives false.
         CollectApp savedApp = query(app);
        if (savedApp != null && savedApp.getFixed() == 1) {
            return true;
        } else {
            return false;
        }
    }

     /**
      * Static, so a dialog shown by one open is dismissed by whichever later step checks it.
      */
     private static ProgressDialog  progressDialog;
     /**
      * Builds the dialog through CommonProgressDialog, passing the previous dialog and the request
      * handle. Cancelling it removes AppOperationUtil's pending handle and cancels the open-check
      * request, whose onCancel handler then clears isOpening and reports failure.
      */
     public void startDialogProgress() {
        progressDialog =CommonProgressDialog.createCommonProgressDialog(activity, progressDialog, "正在加载...", appOpenHandler);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AppOperationUtil.removeHandle();
                if (appOpenHandler != null) {
                    appOpenHandler.cancel(true);
                }
            }
        });
    }
     /**
      * Clears isOpening only when a dialog was actually showing; with no dialog the flag is left
      * as it is.
      */
     public static void cancleDialogPress(){
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            isOpening=false;
        }
    }
     /**
      * Entry point for opening an app from the cached list. It applies login and
      * install-permission checks, maps the cached entry to the local MicroApp row, creating that
      * row if needed, and passes it to openAppMethod.
      */
     public void open(final CacheApp app){
        ComponentConfigActivity.isStartCompont=false;
         // Only native APK apps get a loading dialog, since their path may involve an install or a
         // launch into another package.
         if (app.getType() == MicroApp.AppType_NativeApk) {
            startDialogProgress();
        }
        // authType为2或5的应用无需登录和权限检查
        if (app.getAuthType() == IportalApp.AUTHTYPE_ANONYMOUS || app.getAuthType() == IportalApp.AUTHTYPE_TRUSTEDANONYMOUS ) {
        } else {
            // A logged-out user is sent to login and nothing is opened; isOpening has not been set
            // yet at this point, so no reset is needed.
            User user = SeuMobileUtil.getCurrentUser();
            if (user == null) {
                SeuMobileUtil.startLoginActivity(activity);
                return;
            }
            // When the app list type preference is "3", an app with a non-empty permission list
            // that does not mention anonymous needs the user to hold its install permission;
            // otherwise a toast names the allowed roles and the open stops, closing the dialog.
            if (PreferenceUtil.getInstance(activity).queryPersistSysString("appListType").equals("3")
            		&&app.getPermissions()!=null&&!app.getPermissions().equals("")
                    && !app.getPermNames().toLowerCase().contains("anonymous".toLowerCase())
                    && !SystemConfigUtil.getInstance(activity).hasAppInstallPerm(app.getPermNames())) {
                ToastUtil.show("此应用只有" + app.getPermDisplayNames() + "可以安装！");
                isOpening = false;
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    isOpening=false;
                }
                return;
            }
        }

        try {
            // Looks up the installed MicroApp by app id. If it exists it is opened and recorded as
            // a user app; if not, addMirApp inserts it and the row is read back before opening.
            appDao = DBHelper.getInstance(SeuMobileUtil.getContext()).getMicroAppDao();
            MicroApp myApp = appDao.queryBuilder().where()
                    .eq("appId", app.getAppId()).queryForFirst();
            if (myApp != null) {
                openAppMethod(myApp);
                // 记录用户应用
                AppOperationUtil.createUserApp(myApp);
                // 微应用下有组件
                if (Urls.SetCommponet == 1) {
                    // Components are copied for the app's origin id, not its version id, and only
                    // when SetCommponet is 1.
                    createCurrentUserCom(myApp.getOrginAppId());
                }
            } else {
                AppOperationUtil.addMirApp(app);
                myApp = appDao.queryBuilder().where().eq("appId", app.getAppId()).queryForFirst();
                // If the row is still missing after addMirApp, openAppMethod returns on the null
                // check without touching isOpening.
                openAppMethod(myApp);
            }
        } catch (SQLException e) {
             e.printStackTrace();
        }
    }
    /**
     * Opens an installed app in WebAppActivity as its store entry: the app centre's cached row, or,
     * when the cache lacks it, the entry fetched by the app's id and kept, as the page bridge's
     * AppService does.
     */
    public static void openInWebApp(final Activity from, long appId) {
        try {
            // Tries the local cache first by primary key; on a hit the app launches with no
            // network request.
            CacheApp app = DBHelper.getInstance(from).getCacheAppDao().queryForId(appId);
            if (app != null) {
                from.startActivity(new Intent(from, WebAppActivity.class).putExtra("app", app));
                return;
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
        // On a cache miss or a SQL error, fetches the app details by id and launches only after
        // the server answers.
        RequestParams params = new RequestParams();
        params.put("id", appId);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Only a result of "1" counts as success; any other result does nothing, and a
                    // missing key throws JSONException, which is logged below.
                    if (response != null && response.getString("result").equals("1")) {
                        CacheApp app = JSONObjectUtil.setApp(response.getJSONObject("data"), new CacheApp());
                        // Stored before launching, so the next call for the same id is served from
                        // the cache.
                        DBHelper.getInstance(from).getCacheAppDao().createOrUpdate(app);
                        from.startActivity(new Intent(from, WebAppActivity.class).putExtra("app", app));
                    }
                } catch (Exception e) {
                    SeuLogUtil.error(e);
                }
                super.onSuccess(statusCode, headers, response);
            }
        });
    }

     public void openAppMethod(final MicroApp app) {
         // Returns without effect for a null app or while another open is in progress; otherwise
         // it claims the guard for this open.
         if (app == null || isOpening) return;
         isOpening = true;
         // Type 5 goes straight to openApp, skipping the login check, the auth check and checkApp.
         if (app.getType() == 5) {
            openApp(app);
            return;
        }
           // Anonymous, proxy and trusted-anonymous apps skip login and go to checkApp below; this
           // set adds the proxy type to the two that open() exempts from the login check.
           if (app.getAuthType() == IportalApp.AUTHTYPE_ANONYMOUS || app.getAuthType() == IportalApp.AUTHTYPE_PROXY || app.getAuthType() == IportalApp.AUTHTYPE_TRUSTEDANONYMOUS ){
       }else{
               if(SeuMobileUtil.getCurrentUser() == null){
                   SeuMobileUtil.startLoginActivity(activity);
                   isOpening = false;
                       if (progressDialog != null && progressDialog.isShowing()) {
                           progressDialog.dismiss();
                           isOpening=false;
                       }
               }else{
                   // When the app has a transaction count URL, a notice count of 0 is stored for
                   // it before the auth check.
                   if(app.getTransactionCountUrl() !=null && app.getTransactionCountUrl().length()>0){
                       TransactionCount.getInstance(activity).saveNoticeCount(app,0);
                   }

                   // The auth check is asynchronous, so checkApp runs from the callback on
                   // success; on failure the guard and the dialog are cleared.
                   LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
                       @Override
                       public void loginBack(boolean isLoginSuccess) {
                           if (isLoginSuccess) {
                               checkApp(app);
                           } else {
                               isOpening = false;
                               if (progressDialog != null && progressDialog.isShowing()) {
                                   progressDialog.dismiss();
                                   isOpening=false;
                               }
                           }
                       }
                   });
               }

               // Returns here because the rest of the flow continues inside the callback above.
               return;
         }
         checkApp(app);
         return;
    }
     private void openApp(MicroApp app) {
         // Preinstalled apps are activities inside this application: mainUrl must be a fully
         // qualified class name, which Class.forName resolves. A missing class is logged and
         // clears the guard.
         if (app.getType() == MicroApp.AppType_PreApk && !app.isNull()) {
            // 保存访问记录，内部异步
            AppOperationUtil.saveVisitStatistic(app, activity);
             try {
                 // App id 2, or the contact activity class, first refreshes contacts from the
                 // network before starting the activity.
                 if (app.getAppId() == 2
                         || app.getMainUrl().equals("com.minonix.iportal.app.contact.ContactActivity")) {
                     ContactUtilNew.initContactFomeNet(activity,false);
                     Class<?> cls;
                     cls = Class.forName(app.getMainUrl());
                     Intent intent = new Intent(activity, cls);

                     activity.startActivity(intent);
                 } else if (app.getMainUrl().equals("iportal://app?id=7")) {
                     // 群消息
                     Intent intent = new Intent(activity, GroupMsgActivity.class);
                     activity.startActivity(intent);
                 } else if (app.getMainUrl().equals("iportal://app?id=8")) {
                            int transFlag = Urls.TargetType;
                 } else {
                     Class<?> cls;
                     cls = Class.forName(app.getMainUrl());
                     Intent intent = new Intent(activity, cls);
                     activity.startActivity(intent);

                 }
             } catch (ClassNotFoundException e) {
                 isOpening = false;
                 e.printStackTrace();
                 SeuLogUtil.error(e);
             }

            // Cleared whichever branch ran, including the ones that started an activity.
            isOpening = false;
        } else if (app.getType() == MicroApp.AppType_URL || app.getType() == MicroApp.AppType_LocalHtml) {
            AppOperationUtil.saveVisitStatistic(app, activity);
            String url = app.getMainUrl();

            // Non-proxy apps use mainUrl unchanged; proxy apps get the parameters built by
            // constructUrlParams plus any pending stored parameters appended.
            if (app.getAuthType() != IportalApp.AUTHTYPE_PROXY) {
                WebAppActivity.AppUrl = url;
            } else {
                String startParam;
                if (url.lastIndexOf("?") == -1) {
                    startParam = "?";
                } else {
                    startParam = "&";
                }

                String oldParams = PreferenceUtil.getInstance(activity).queryCacheSysString(
                        "PARAMS_" + app.getPackageName());
                ParameterMap p = AppOperationUtil.constructUrlParams(app, app.getMainUrl(), activity);

                if (oldParams != null && oldParams.length() > 0) {
                    if (p.toString().length() == 0)
                        WebAppActivity.AppUrl = url + startParam + oldParams;
                    else
                        WebAppActivity.AppUrl = url + startParam + p.toString() + "&" + oldParams;
                } else {
                    WebAppActivity.AppUrl = url + startParam + p.toString();
                }
            }
            PreferenceUtil.getInstance(activity).saveCacheSys("PARAMS_" + app.getPackageName(), "");
            // Every open overwrites all of these static fields, so values from a previously opened
            // app do not carry over.
            WebAppActivity.AppName = app.getAppName();
            WebAppActivity.AppDisplayBar = app.getHideActionbar() + "";
            WebAppActivity.APP_ID = app.getAppId() + "";
            WebAppActivity.HideStatusBar = app.getHideStatusBar() + "";
            WebAppActivity.HideBackButton = app.getHideBackButton() + "";
            WebAppActivity.HideCloseButton = app.getHideCloseButton();
            WebAppActivity.Orientation = app.getOrientation();
            WebAppActivity.Title = app.getTitle();
            WebAppActivity.RightButtonType=app.getRightButtonType();
            WebAppActivity.NavBarColor=app.getNavBarColor();
            InitHtmlViewEvent initHtml = new InitHtmlViewEvent("1");
            BusProvider.getInstance().post(initHtml);
            isOpening=false;
        }else if(app.getType() == MicroApp.AppType_NativeApk){

            // 保存访问记录，内部异步
            AppOperationUtil.saveVisitStatistic(app, activity);
            // Pending parameters are merged into mainUrl with "&" or "?" as above, and the
            // combined string is parsed into the target class name and its extras.
            String oldParams = PreferenceUtil.getInstance(activity).queryCacheSysString(
                    "PARAMS_" + app.getPackageName());
            String mainUrl =app.getMainUrl();
            if (oldParams != null && oldParams.length() > 0) {
                if (mainUrl.indexOf("?") != -1)
                    mainUrl = mainUrl + "&" + oldParams;
                else
                    mainUrl =mainUrl + "?" + oldParams;
            }
            IntentPath intentPath = AppOperationUtil.getIntentPath(mainUrl);
            PreferenceUtil.getInstance(activity).saveCacheSys("PARAMS_" + app.getPackageName(), "");
            // The target is addressed by package (held in installUrl) and class name (from
            // IntentPath), not by an action.
            ComponentName componentName = new ComponentName(app.getInstallUrl(), intentPath.getName());

            PackageInfo packageInfo = null;
            try {
                // A NameNotFoundException means the package is not installed; packageInfo stays
                // null and the guard is cleared.
                packageInfo = activity.getPackageManager().getPackageInfo(app.getInstallUrl(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                isOpening = false;
                SeuLogUtil.error(e);
            }

            // 未安装
            if (packageInfo == null) {
                // Installs in mode 3 with an empty success listener, so the app is not launched
                // after install; the user has to open it again.
                AppOperationUtil.getInstance(activity, 3)
                        .setInstallListener(new AppInstallListener() {
                            @Override
                            public void onInstallSuccess() {

                            }
                        }).installDefaultApp(app);
                return;
            } else {
                try {
                    Intent intent;
                    // For one TargetType and one package, that package's launcher intent replaces
                    // the signed intent, and no component or extras are set.
                    if (Urls.TargetType == 313 && app.getInstallUrl().equals("com.chaoxing.mobile")) {
                        intent = new Intent();
                        intent = activity.getPackageManager().getLaunchIntentForPackage("com.chaoxing.mobile");
                    } else {
                        // The signed intent comes from buildSignIntent; its component is then
                        // forced to the parsed class, and each parsed parameter is copied in as an
                        // extra under the same key.
                        intent = SeuMobileUtil.buildSignIntent(activity, app);
                        // 塞入打开组件名
                        intent.setComponent(componentName);
                        if (intentPath.getParams() != null) {
                            Iterator<?> it = intentPath.getParams().keySet().iterator();
                            String extraKey;
                            while (it.hasNext()) {
                                extraKey = it.next().toString();
                                intent.putExtra(extraKey, intentPath.getParams().get(extraKey));
                            }
                        }
                        // In debug logging mode the extras, class name and package are written to
                        // the log.
                        if (SeuLogUtil.isLogDebug(activity)) {
                            String extras = intent.getExtras().toString();
                            SeuLogUtil.error("OpenApp_Appid:" + app.getAppId(), "Extra:" + extras + "ClassName:"
                                    + intentPath.getName() + "PackageName:" + app.getInstallUrl());
                        }
                    }
                    // FLAG_ACTIVITY_NEW_TASK starts the other package's activity in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                } catch (Exception e) {
                    isOpening = false;
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                    // Any launch failure, including a missing component or a security error, shows
                    // a toast and notifies the listener instead of propagating.
                    ToastUtil.show("打开native应用出错！");
                    if(openListener != null) {
                        openListener.onOpenFailure();
                    }
                }

                isOpening = false;

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    isOpening = false;
                }
            }
        }else if(app.getType() == MicroApp.AppType_ReactNative){
            //打开reactnative应用
            Intent intent=new Intent(activity,ReactNativeFileOpenActivity.class);
            // For React Native apps, mainUrl is handed over as the "rnAppid" extra.
            intent.putExtra("rnAppid",app.getMainUrl());
            activity.startActivity(intent);
        }else{
            // 最后添加应用
            if (app.isLast()) {
                Intent it = new Intent(activity, AppAddActivity.class);
                activity.startActivity(it);
            }
        }
        isOpening = false;
    }
     private Dao<UpdateApp, Long> updateAppDao;

     /**
      * Chooses one of four paths from the download flag and whether UpdateApp rows have oldAppId
      * equal to this app's id: open directly, install then open, or, in both downloaded and
      * not-downloaded cases, apply the first pending update and then open. Only the first
      * UpdateApp row is used.
      */
     private void checkApp(final MicroApp app){
        try {

            updateAppDao = DBHelper.getInstance(activity).getUpdateAppDao();
             appDao = DBHelper.getInstance(activity).getMicroAppDao();
            List<UpdateApp> updateApps = updateAppDao.queryForEq("oldAppId",
                    app.getAppId());
            // 是否下载，是，无更新应用，直接打开app
            if (app.isDownload() && (updateApps == null || updateApps.size() == 0)) {
                normalOpenApp(app);
                // 是否下载，否，无更新应用,下载app后打开
            } else if (!app.isDownload() && (updateApps == null || updateApps.size() == 0)) {
                AppOperationUtil.getInstance(activity, 3)
                        .setInstallListener(new AppInstallListener() {
                            @Override
                            public void onInstallSuccess() {
                                try {
                                    // The stored row is read again and marked as downloaded, with
                                    // state 1, the install count plus one and the update time in
                                    // epoch milliseconds as a string. The passed-in app's flag is
                                    // also set so later checks on it see the install.
                                    MicroApp activityApp = appDao.queryForId(app.getAppId());
                                    activityApp.setDownload(true);
                                    activityApp.setState(1);
                                    activityApp.setInstallCount(app.getInstallCount() + 1);
                                    activityApp.setUpdateTime(System.currentTimeMillis() + "");
                                    app.setDownload(true);
                                    appDao.update(activityApp);
                                    // Native APKs are not launched after install; only the guard
                                    // is cleared.
                                    if (activityApp.getType() != MicroApp.AppType_NativeApk) {
                                        normalOpenApp(activityApp);
                                    } else {
                                        isOpening = false;
                                    }
                                } catch (Exception e) {
                                     e.printStackTrace();
                                    SeuLogUtil.error(e);
                                    isOpening = false;
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        isOpening = false;
                                    }
                                }


                            }
                            @Override
                            public void onInstallFailure() {
                                isOpening = false;
                                if (openListener != null) {
                                    openListener.onOpenFailure();
                                }
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    isOpening = false;
                                }
                            }
                        }).installDefaultApp(app);
                // 是否下载，否,更新应用,———更新后打开
            } else if (!app.isDownload() && updateApps != null && updateApps.size() > 0) {
                final UpdateApp updateApp = updateApps.get(0);
                AppOperationUtil.getInstance(activity, 4)
                        .setInstallListener(new AppInstallListener() {
                            @Override
                            public void onInstallSuccess() {
                                try {
                                    // After an update the row is found by origin id rather than by
                                    // the old app id, and the first match is opened.
                                    List<MicroApp> installedApps = appDao.queryForEq("orginAppId",
                                            app.getOrginAppId());
                                    if (installedApps != null && installedApps.size() > 0) {
                                        MicroApp activityApp = installedApps.get(0);
                                        if (activityApp.getType() != MicroApp.AppType_NativeApk) {
                                            normalOpenApp(activityApp);
                                        } else {
                                            isOpening = false;
                                        }
                                    }
                                } catch (SQLException e) {
                                     e.printStackTrace();
                                    SeuLogUtil.error(e);
                                    isOpening = false;
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        isOpening = false;
                                    }
                                }

                            }
                            @Override
                            public void onInstallFailure() {
                                isOpening = false;
                                if (openListener != null) {
                                    openListener.onOpenFailure();
                                }
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    isOpening = false;
                                }
                            }
                        }).doUpdateApp(updateApp);
            } else {// app.isDownload() &&
                // updateApps!=null&&updateApps.size()>0
                final UpdateApp updateApp = updateApps.get(0);
                // Same flow as the branch above, for an app that is downloaded and also has a
                // pending update.
                AppOperationUtil.getInstance(activity, 4)
                        .setInstallListener(new AppInstallListener() {
                            @Override
                            public void onInstallSuccess() {
                                try {
                                    List<MicroApp> installedApps = appDao.queryForEq("orginAppId",
                                            app.getOrginAppId());
                                    if (installedApps != null && installedApps.size() > 0) {
                                        MicroApp activityApp = installedApps.get(0);
                                        if (activityApp.getType() != MicroApp.AppType_NativeApk) {
                                            normalOpenApp(activityApp);
                                        } else {
                                            isOpening = false;
                                        }
                                    }
                                } catch (SQLException e) {
                                     e.printStackTrace();
                                    SeuLogUtil.error(e);
                                    isOpening = false;
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                        isOpening = false;
                                    }
                                }

                            }
                            @Override
                            public void onInstallFailure() {
                                isOpening = false;
                                if (openListener != null) {
                                    openListener.onOpenFailure();
                                }
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                    isOpening = false;
                                }
                            }
                        }).doUpdateApp(updateApp);
            }
        } catch (SQLException e) {
             // A lookup failure clears the guard but opens nothing and does not notify the
             // listener.
             SeuLogUtil.error(e);
                            isOpening = false;
        }

    }
     private void normalOpenApp(final MicroApp app) {
         // Preinstalled apps open without the server check; every other type goes through
         // openAppOnNet.
         if (app.getType() == MicroApp.AppType_PreApk) {
            openApp(app);
        } else {
             // 无有效验证码或已过期时需要签名，authType为2的除外
             openAppOnNet(app,
                    !((SettingManager.containsValidCode(activity, app)
                            && DateUtil.isValidTimeStamp(activity, app)) || app.getAuthType() == 2));
        }
    }

     /**
      * Asks the server whether the app may open and caches the answer per app for twenty minutes,
      * then opens it, shows the taken-down dialog, or reports failure.
      */
     private void openAppOnNet(final MicroApp app, boolean isSign) {
         RequestParams params = new RequestParams();
         User user = SeuMobileUtil.getCurrentUser();
        // isSign controls only whether the request is flagged as needing login; it is also sent to
        // the server as "1" or "0".
        if (isSign) {
            params.setNeedLogin(true);
        } else {
            params.setNeedLogin(false);
         }
        // A blank User stands in when nobody is logged in, so the getters below can still be
        // called.
        if (user == null) {
            user = new User();
         }
         // 最近（20分钟内）是否进行过打开应用（与后台交互）操作，是则根据上次操作结果判断是否可以打开
        if (DateUtil.isInTwentyMinutes((PreferenceUtil.getInstance(activity)).queryCacheUserLong("AppLastOpenTime_"
                + app.getAppId()))) {
            String lastOpenResult = PreferenceUtil.getInstance(activity).queryCacheUserString(
                    "AppLastOpenTimeResult_" + app.getAppId());
            if (lastOpenResult != null) {
                if (lastOpenResult.equals("0")) {
                    isOpening = false;
                    AlertDialogUtil.alert(activity, new AlertDialogConfirmListener() {

                        @Override
                        public void onConfirm() {
                            AppOperationUtil.uninstallApp(app, activity);
                            if(openListener != null) {
                                openListener.onDelete();
                            }
                        }
                    }, "该应用已被管理员下架", "提示", "确定");
                } else if (lastOpenResult.equals("1") || lastOpenResult.equals("2")) {
                    openApp(app);
                }
            } else {
                openApp(app);
            }
            return;
        }
        // The request carries the app id, the user's id and uxid, the open type from system
        // config, the device value, the sign flag and the IP.
        params.put("id", app.getAppId());
        params.put("userId", user.getId());
        params.put("uxid", user.getUxid());
        params.put("group", SystemConfigUtil.getInstance(SeuMobileUtil.getContext()).getAppOpenType());
        params.put("device", SeuMobileUtil.getUserSerialNoMd5(SeuMobileUtil.getContext()));
         params.put("isSign", isSign ? "1" : "0");
        params.put("ip", SeuUtil.getIp(SeuMobileUtil.getContext()));
        params.setOvertime(15000);
        // The handle is kept so the progress dialog can cancel this request.
        appOpenHandler = SeuHttpClient.getClient().post(Urls.Open_App_Method_Url, params,
                new SudyJsonHttpResponseHandler() {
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
                        User user = SeuMobileUtil.getCurrentUser();
                        if (user == null) {
                            user = new User();
                        }
                        if (response != null) {
                            try {
                                isOpening = false;
                                // The time is saved before the result is read, so any parsed
                                // response starts a new twenty-minute window. A non-"1" result
                                // leaves the stored outcome unchanged, and the next open inside
                                // the window reuses the earlier outcome, or opens the app if none
                                // was stored.
                                PreferenceUtil.getInstance(activity).saveCacheUser(
                                        "AppLastOpenTime_" + app.getAppId(), System.currentTimeMillis());
                                // The data decides the outcome: a value longer than one character
                                // is treated as a code object, stored under appId_code_userId and
                                // recorded as "1"; exactly "0" marks the app as taken down;
                                // anything else, such as "1", is recorded as "2" and opens.
                                if (response.getString("result").equals("1")) {
                                    String dataStr = response.getString("data");
                                    // 验证码可用
                                    if (dataStr.length() > 1) {
                                        PreferenceUtil.getInstance(activity).saveCacheUser(
                                                "AppLastOpenTimeResult_" + app.getAppId(), "1");
                                        // A data string longer than one character that is not a
                                        // JSON object makes getJSONObject throw; the catch below
                                        // turns that into a failure.
                                        JSONObject result = response.getJSONObject("data");
                                        PreferenceUtil.getInstance(activity).saveCacheSys(
                                                app.getAppId() + "_code_" + user.getId(), result.toString());
                                        openApp(app);
                                    } else if (dataStr.equals("0")) {
                                        SeuLogUtil.error("应用下架日志-后台返回数据：", dataStr + "--应用名："
                                                + app.getAppName() + app.getAppId());
                                        PreferenceUtil.getInstance(activity).saveCacheUser(
                                                "AppLastOpenTimeResult_" + app.getAppId(), "0");
                                        AlertDialogUtil.alert(activity, new AlertDialogConfirmListener() {

                                            @Override
                                            public void onConfirm() {
                                                AppOperationUtil.uninstallApp(app, activity);
                                                if(openListener != null) {
                                                    openListener.onDelete();
                                                }
                                            }
                                        }, "该应用已被管理员下架", "提示", "确定");
                                    } else {
                                        // 其它返回值直接打开
                                        PreferenceUtil.getInstance(activity).saveCacheUser(
                                                "AppLastOpenTimeResult_" + app.getAppId(), "2");
                                        openApp(app);
                                    }
                                } else {
                                    // A server result other than "1" is only logged; the listener
                                    // is not notified and the app does not open.
                                    SeuLogUtil.error(this.toString(), response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                isOpening = false;
                                 if (openListener != null) {
                                    openListener.onOpenFailure();
                                }
                                SeuLogUtil.error(e);
                            }
                        }
                        // Cleared for every success callback, including a null response.
                        isOpening = false;
                        super.onSuccess(statusCode, headers, response);
                    }

                    @Override
                    public void onFinish() {// 完成后调用，失败，成功，都调用
                        super.onFinish();
                    }

                    @Override
                    public void onCancel() {
                        // Runs when the request is cancelled, for example from the progress
                        // dialog, and reports it as an open failure.
                        isOpening = false;
                        if (openListener != null) {
                            openListener.onOpenFailure();
                        }
                        super.onCancel();
                    }
                });
    }
     /**
      * Caches the helper on first use, so every later call returns the same one.
      */
     private static DBHelper getHelper(){
         if(dbHelper == null){
            dbHelper = DBHelper.getInstance(SeuMobileUtil.getContext());
        }
        return dbHelper;
    }
     /**
      * Copies each component of the app into the user's components with fixed set to 0.
      */
     private static void createCurrentUserCom(long appId) {

         List<Component> components = queryAllComponent(appId);

         for (Component component : components) {
            UserComponent usercom = new UserComponent(component);
            usercom.setFixed(0);
            AppOperationUtil.createUserCom(usercom);
        }

    }
     private static List<Component> queryAllComponent(long id) {
        try {
            Dao<Component, Long> dao = getHelper().getComponentDao();
            // Returns every component whose appId matches, or null when the query throws.
            return dao.queryBuilder().where().eq("appId", id).query();
        } catch (SQLException e) {
             e.printStackTrace();
            SeuLogUtil.error(e);
            return null;
        }
    }
}
