/*
 * Static helper hub for the portal client. It holds the application Context and a cached login
 * user, reads and writes device, user and layout settings through PreferenceUtil, and chooses
 * which login screen to open. It also builds the signed parameters handed to micro apps, runs a
 * multi-step picture upload (limit check, server duplicate check, then a full or MD5-only upload)
 * and album create and delete calls through SeuHttpClient, and reports results to listeners, the
 * local database and BusProvider events. Push registration picks HMS, vivo, OPPO, Xiaomi or JPush
 * by device manufacturer and falls back to JPush where a vendor service is unsupported or fails.
 * setContext must run before most other methods, because they read the static context field.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;

import cn.jpush.android.api.JPushInterface;

import com.heytap.mcssdk.PushManager;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hmf.tasks.OnCompleteListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.push.HmsMessaging;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.RelativelyLoginActivity;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.db.msg.group.GroupAlbum;
import com.minonix.iportal.db.msg.group.GroupPicture;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.NetWorkEvent;
import com.minonix.iportal.event.ProgressEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.index.IndexDefaultHeaderRecyAdapter;
import com.minonix.iportal.index.IndexRecyclerAdapter;
import com.minonix.iportal.my.AttributesItem;
import com.minonix.iportal.service.download.FileDownMngr;
import com.minonix.iportal.service.xmpp.OPPOPushCallback;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static except escapeCharacter, so all state lives in class fields shared by
 * every caller in the process.
 */
public class SeuMobileUtil {

    private static final String SKIN_NAME = "BlackFantacy.skin";
    /**
     * Path of the skin file directly under the external storage root, computed once when the class
     * is loaded.
     */
    private static final String SKIN_DIR = Environment.getExternalStorageDirectory()
            + File.separator + SKIN_NAME;

    /**
     * Action that the receiver registered in setContext listens for; the sender puts the
     * registration ID in the "jpushId" extra, and it is stored as the fallback returned by
     * getJpushId.
     */
    public static final String ACTION_JPUSHID = "com.minonix.iportal.util.SeuMobileUtil_jpushId";
    public static final String ACTION_LOGIN = "com.minonix.iportal.util.SeuMobileUtil_login";

    /**
     * Assigned by setContext and read by most methods here; until setContext runs it is null, and
     * calls that use it throw.
     */
    private static Context context;
    /**
     * Filled lazily by getCookieManager and reset to null on every setContext call, so the next
     * request builds it again.
     */
    private static CookieManager cookieManager;

    /**
     * Created on the first getHelper call from the stored context and reused afterwards.
     */
    private static DBHelper dbHelper;
    /**
     * Fallback registration ID received by broadcast; getJpushId only returns it when the JPush
     * SDK reports no ID of its own.
     */
    private static String jpushId;
    /**
     * Cache of the parsed login user. parseUser fills it as a side effect and clearCurrentUser
     * empties it; getCurrentUser reads it before falling back to the stored JSON.
     */
    private static User user;
    /**
     * Reassigned from the helper on every setNavigationRssSort call.
     */
    private static Dao<NavigationRss, Long> navRssDao;

    //推送平台类型
    public static final int JPUSH_TYPE = 0;
    /**
     * Values returned by getPushType, chosen by device manufacturer; the same manufacturer order
     * drives toRegisterPush and getPushRegistrationID.
     */
    public static final int MIPUSH_TYPE = 2;
    public static final int OPUSH_TYPE = 3;
    public static final int HMSPUSH_TYPE = 4;
    public static final int VPUSH_TYPE = 5;

    /**
     * Preference key whose stored value compareName splits on "#", comparing only the first
     * segment with the current name.
     */
    public static String IS_FIRST_LOGIN = "is_first_login";

    /**
     * Cache-preference keys for once-only push key registration; regApns and regMiApns set them
     * only after the server accepts the key.
     */
    public static String REG_STATE_JPUSH = "REG_STATE_JPUSH_";
    public static String REG_STATE_MIPUSH = "REG_STATE_MIPUSH";
    public static final String CHAT_ID = "CHAT";

    public static String NEED_PRIVACY_TAG = "NEED_PRIVACY_TAG";
    public static String USER_PASSWORD = "USER_PASSWORD";

    public static int loginCode = 0x2;

    /**
     * Set by checkFileExist(AlbumPicture, …) to "b:" plus the picture's box ID and sent as
     * toUserId by checkLimitAndSpace, so it must be assigned before that check starts.
     */
    public static String boxId = "";

    public static boolean isDefault = true;
    public static boolean isBlackBack = true;
    /**
     * 区分刷新极速模式
     * 是否刷新最新消息
     */
    public static String isRefreshNWTContact="isRefreshNWTContact";
    public static String isRefreshNews="isRefreshNews";
    public static String isRefreshApp="isRefreshApp";
    public static String isRefreshOwner="isRefreshOwner";
    public static String isChangeUser="isChangeUser";
    public static String isImgaeToolbar="isImageToolbar";
    public static String isNeedGetNet="isNeedGetNet";
    public static String isComNeedGetNet="isComNeedGetNet";
    public static String isSpecificStyle="specificStyle";//夜间模式开关
    public static String specificStyleBeginTime="beginTime";//夜间模式开始时间
    public static String specificStyleendTime="endTime";//夜间模式结束时间
    public static String phoneBindState="phoneBindState";
    public static String isFingerPassWord ="isFingerPassWord"; //指纹密码状态
    public static String fingerPwUserID = "fingerPwUserID";//保存指纹密码的用户id
    public static String Rss_Column_Time = "rssColumnTime";//排序时间存储，服务号部分
    public static String Navigation_Rss_Column_Time = "navigationRssTime";//排序时间存储，服务号部分
    public static String Rss_Main_Column_Time = "rssMainColumnTime";//排序时间存储，新闻部分
    public static String Site_Select_Time = "siteSelectTime";//已显示网站模块排序时间存储
    public static String Dept_Select_Time = "deptSelectTime";//通信录已选模块排序时间存储
    public static String Article_Site_Select_Time = "articleSiteSelectTime";//文章已选栏目排序时间存储
    public static String HomePage_Time = "homePageTime";//首页菜单显示顺序

    //个性化配置
    public static String SP_CollectLines = "CollectLines";//主页显示行数存储标签
    public static String SP_CollectIsBanner = "CollectIsBanner";//是否显示轮播图标签
    public static String CollectLine_Single = "1";//设置显示一行
    public static String CollectLine_Two = "2";//设置显示两行
    public static String CollectLine_Three = "3";//设置显示三行
    public static String SP_IndexCanAddCollectCount = "IndexCanAddCollectCount";//能够添加到首页的应用的数量 标签
    public static String isOncommDay="isOncommDay";//便捷模式时间转化为中文还是英文

    /**
     * 能够添加的最大数量 会根据首页的行数和是否显示轮播图决定具体添加的值
     * 一行（不显示轮播图）3   一行（显示轮播图）7
     * 两行（不显示轮播图） 7   两行（显示轮播图） 15
     * 三行（不显示轮播图） 11   三行（显示轮播图） 23
     */

    public static String getProcessName() {

        // Finds this process's own name by matching its PID in the running-process list; returns
        // null when no entry matches.
        int pid = android.os.Process.myPid();

        ActivityManager mActivityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {

            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * True only when the current PID belongs to the process named exactly after the package, i.e.
     * the main process rather than a secondary one; toRegisterMiPush runs its registration only in
     * that case.
     */
    public static boolean shouldInit() {
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = context.getPackageName();
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    public static void setContext(Context context) {
        SeuMobileUtil.context = context;
        // The cookie manager is tied to the previous context, so it is dropped and rebuilt on the
        // next getCookieManager call.
        SeuMobileUtil.cookieManager = null;
        //进行广播注册
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_JPUSHID);
        // Each call registers one more receiver and none is unregistered here, so repeated calls
        // add receivers that all update the same jpushId field.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ACTION_JPUSHID.equals(action)) {
                    String jpushId = intent.getStringExtra("jpushId");
                    SeuMobileUtil.setJpushId(jpushId);
                }
            }
        };
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts sent by
        // other apps are not delivered to it.
        if (Build.VERSION.SDK_INT >= 33) {
            SeuMobileUtil.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            SeuMobileUtil.context.registerReceiver(receiver, filter);
        }
    }


    public static Context getContext() {
        return context;
    }

    /**
     * Lazy accessor; it depends on context having been set before the first call, since the helper
     * is built from it.
     */
    private static DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = DBHelper.getInstance(context);
        }
        return dbHelper;
    }

    public static String getJpushId() {
        // Prefers the ID the JPush SDK reports; the broadcast value is only a fallback when the
        // SDK returns null or an empty string, and may itself be null.
        String regisId = JPushInterface.getRegistrationID(context);
        if (regisId != null && regisId.length() > 0) {
            return regisId;
        }
        return jpushId;
    }

    public static void setJpushId(String jpushId) {
        SeuMobileUtil.jpushId = jpushId;
    }

    /**
     * Maps the persisted loginType to 1 for "OAuth" or "WebView" and to 0 for anything else,
     * including a missing value; preIntent uses 1 to choose the OAuth login screen.
     */
    public static int getLoginType(Context context) {
        String loginType = PreferenceUtil.getInstance(context).queryPersistSysString("loginType");
        if ("OAuth".equals(loginType) || "WebView".equals(loginType)) {
            return 1;
        }
        return 0;
    }

    /**
     * Truncates to canRead characters and appends "..." only when the text is longer, e.g. canRead
     * 5 with "abcdefgh" gives "abcde...", while "abc" or null comes back unchanged.
     */
    public static String handleTitle(int canRead, String data) {
        if (data != null && data.length() > canRead) {
            return data.substring(0, canRead) + "...";
        }
        return data;
    }

    /**
     * 获取手机型号
     */
    public static String getPhoneModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 获取手机RELEASE的版本号
     */
    public static String getPhoneRelease() {
        // Prefixes the release string, e.g. release "10" becomes "android10".
        return "android" + android.os.Build.VERSION.RELEASE;
    }

    /*
    获取手机CPU字段
     */
    public static String getPhoneCpu() {
        return android.os.Build.CPU_ABI;
    }

    /**
     * 获取手机属性信息
     */
    public static String getSystemProperties(final String key) {
        BufferedReader reader = null;
        try {
            // Runs the getprop shell command and collects every output line, each followed by
            // "\r\n", so a one-line value comes back with a trailing line break; an I/O error
            // returns null.
            java.lang.Process process = Runtime.getRuntime().exec("getprop " + key);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            StringBuilder attribute = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                attribute.append(line).append("\r\n");
            }
            return attribute.toString();

        } catch (IOException e) {
            SeuLogUtil.error(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    SeuLogUtil.error(e);
                }
            }
        }
        return null;
    }


    /**
     * 获取系统属性
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // Same getprop call as getSystemProperties but keeps only the first output line
            // without a line break; readLine yields null when getprop prints nothing, and an I/O
            // error also returns null.
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            SeuLogUtil.error(ex);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    SeuLogUtil.error(e);
                }
            }
        }
        return line;
    }


    public static String getSDPath() {
        //判断sd卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        File sdPathFile = null;
        sdPathFile = sdCardExist ? Environment.getExternalStorageDirectory() : null;
        return sdPathFile != null ? sdPathFile.toString() : null;
    }

    /**
     * Reads the stored MD5 of the device serial and normalises null to an empty string;
     * setUserSerialNoMd5 writes it. It serves as push alias, device parameter and fallback device
     * in parseUser.
     */
    public static String getUserSerialNoMd5(Context context) {
        String userSerialNoMd5 = PreferenceUtil.getInstance(context).queryPersistSysString("USER_SERIAL_NUMBER_MD5");
        if (userSerialNoMd5 == null || "".equals(userSerialNoMd5)) {
            return "";
        }
        return userSerialNoMd5;
    }

    /**
     * Returns the persisted device serial, creating and persisting one on the first call; a stored
     * "0null" is treated as missing.
     */
    public static String getUserSerialNo(Context context) {
        String userSerialNo = PreferenceUtil.getInstance(context).queryPersistSysString("USER_SERIAL_NUMBER");
        if (userSerialNo.equals("0null")) {
            userSerialNo = "";
        }
        if (userSerialNo == null || userSerialNo.length() == 0) {
            //如果为空
            String uniqueId;
            StringBuilder sb = new StringBuilder();
            // Tries the telephony device ID first, then ANDROID_ID; a SecurityException from a
            // missing phone permission or the literal text "null" moves on to the next source.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                uniqueId = tm.getDeviceId();
            } catch (SecurityException e) {
                uniqueId = null;
            }
            if (uniqueId == null || uniqueId.equals("null")) {
                uniqueId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            // A usable ID is prefixed with "0", e.g. ANDROID_ID "abc123" gives "0abc123".
            if (tm != null && uniqueId != null && !uniqueId.equals("null")) {
                sb.append("0").append(uniqueId);
            }

            userSerialNo = sb.toString();
            //设备唯一标识获取失败时使用随机UUID
            if (userSerialNo.length() == 0 || userSerialNo.length() == 1) {
                userSerialNo = "0" + UUID.randomUUID().toString();
            }
            PreferenceUtil.getInstance(context).savePersistSys("USER_SERIAL_NUMBER", userSerialNo);
        }

        return userSerialNo;
    }

    public static void setUserSerialNoMd5(Context context, String md5) {
        PreferenceUtil.getInstance(context).savePersistSys("USER_SERIAL_NUMBER_MD5", md5);
    }

    public static CookieManager getCookieManager() {
        if (cookieManager == null) {
            // The sync manager is created before the cookie manager is first used; the pair stays
            // cached until setContext resets it.
            CookieSyncManager.createInstance(context);
            cookieManager = CookieManager.getInstance();
        }
        return cookieManager;
    }

    /**
     * Drops the cached user and marks MainActivity as logged out; the stored login_user JSON is
     * kept, so the next getCurrentUser parses it again.
     */
    public static void clearCurrentUser() {
        user = null;
        MainActivity.isLogin = false;
    }

    /**
     * Returns the cached user or parses the stored login_user JSON; because parseUser also stores
     * its result in the static field, the parse runs once until clearCurrentUser empties the
     * cache.
     */
    private static User getCurrentUser(Context context) {
        if (user == null) {
            String loginUserJsonString = PreferenceUtil.getInstance(context).queryPersistSysString("login_user");
            return parseUser(loginUserJsonString);
        }
        return user;
    }

    public static User getCurrentUser() {
        return getCurrentUser(context);
    }

    /**
     * Returns 0 when nobody is logged in or the stored JSON cannot be parsed; getOrgId and
     * getCurrentLoginName fall back to 0 and "" the same way.
     */
    public static long getCurrentUserId() {
        User user2 = getCurrentUser();
        if (user2 != null) {
            return user2.getId();
        }
        return 0;
    }

    public static long getOrgId() {
        User user2 = getCurrentUser();
        if (user2 != null) {
            return user2.getOrgId();
        }
        return 0;
    }

    public static String getCurrentLoginName() {
        User user2 = getCurrentUser();
        if (user2 != null) {
            return user2.getLoginName();
        }
        return "";
    }

    public static User parseUser(String loginUserJsonString) {
        // Null or empty input yields null without touching the cached user.
        if (loginUserJsonString == null || loginUserJsonString.length() == 0) {
            return null;
        }
        JSONObject loginUser = null;
        try {
            loginUser = new JSONObject(loginUserJsonString);
            user = new User();
            // userId, username, loginName, uxid, hasPhoto, sex and device are required keys: a
            // missing one throws JSONException, and the catch below turns it into a null return.
            user.setId(loginUser.getLong("userId"));
            user.setUserName(loginUser.getString("username"));
            user.setLoginName(loginUser.getString("loginName"));
            user.setUxid(loginUser.getString("uxid"));
            // An empty uxid falls back to the numeric user ID, e.g. userId 42 gives uxid "42".
            if (user.getUxid() == null || user.getUxid().equals("")) {
                user.setUxid(user.getId() + "");
            }
            // Only the exact string "1" counts as having a photo.
            user.setHasPhoto(loginUser.getString("hasPhoto").equals("1"));
            user.setActivated(true);
            if (loginUser.has("departmentId")) {
                String deptIds = loginUser.getString("departmentId");
                if (deptIds != null && deptIds.length() > 0) {
                    // departmentId is comma-separated and only the first entry becomes orgId, e.g.
                    // "12,34" gives 12; a non-numeric first entry throws NumberFormatException,
                    // which the general catch turns into null.
                    String[] deptIdArr = deptIds.trim().split("\\,");
                    long orgId = Long.parseLong(deptIdArr[0]);
                    user.setOrgId(orgId);
                }
            }
            user.setSex(loginUser.getString("sex"));
            String device = loginUser.getString("device");
            user.setDevice(device);
            // Without a device in the JSON, the stored serial MD5 is used instead; if that is
            // empty too, the stored login is erased and null returned, so the user then reads as
            // logged out.
            if (StringUtil.isEmpty(device)) {
                String userSerialNoMd5 = getUserSerialNoMd5(context);
                if (!StringUtil.isEmpty(userSerialNoMd5)) {
                    user.setDevice(userSerialNoMd5);
                } else {
                    //清空当前用户
                    updateUser("");
                    user = null;
                    return null;
                }
            }
            if (loginUser.has("identity")) {
                // An empty identity string becomes 0; a non-numeric one throws and the method
                // returns null.
                user.setIdentity(Integer.parseInt(loginUser.getString("identity").length() > 0 ? loginUser.getString("identity") : "0"));
            }
            if (loginUser.has("groups")) {
                user.setGroups(loginUser.getString("groups"));
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return null;
        }
        return user;
    }

    /**
     * Patches one key of the stored login_user JSON, clears the cached user and saves the result,
     * so the next getCurrentUser parses the new value; nothing happens when no login is stored or
     * the JSON is invalid.
     */
    public static void updateUser(String key, Object value) {
        PreferenceUtil PreferenceUtil = com.minonix.iportal.util.PreferenceUtil.getInstance(context);
        String loginUserJsonString = PreferenceUtil.queryPersistSysString("login_user");
        if (loginUserJsonString != null && loginUserJsonString.length() > 0) {
            try {
                JSONObject loginUser = new JSONObject(
                        loginUserJsonString);
                loginUser.put(key, value);
                clearCurrentUser();
                PreferenceUtil.savePersistSys("login_user",
                        loginUser.toString());
                updateUser(loginUser.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        }
    }

    /**
     * Overwrites the stored login JSON as a whole; an empty string makes parseUser return null,
     * which reads as logged out.
     */
    public static void updateUser(String loginUserJsonString) {
        PreferenceUtil.getInstance(context).savePersistSys("login_user",
                loginUserJsonString);
    }

    public static void startLoginActivity(Context context) {
        Intent intent = preIntent();

        // preIntent sets no FLAG_ACTIVITY_NEW_TASK, which Android requires when starting an
        // activity from a non-Activity context, so context is expected to be an Activity here.
        context.startActivity(intent);
    }

    /**
     * 统一登陆Activity启动
     *
     * @param activity
     */
    public static void startLoginActivityForResult(Activity activity) {
        // 3002 is the request code the caller receives in onActivityResult; the Fragment overload
        // uses the same value.
        startLoginActivityForResult(activity, 3002);
    }

    /**
     * 首页显示规划，需要传标记
     *
     * @param activity
     */
    public static void startLoginActivityForIndexResult(SudyActivity activity) {
        // A separate request code, so the caller's onActivityResult can tell this login apart from
        // the plain 3002 one.
        startLoginActivityForResult(activity, 6001);
    }

    /**
     * 统一登陆Fragment启动
     *
     * @param fragment
     */
    public static void startLoginActivityForResult(Fragment fragment) {
        startLoginActivityForResult(fragment, 3002);
    }

    /**
     * 统一登陆Activity启动To Dialog
     *
     * @param activity
     */
    public static void startLoginActivityForResultToDialog(Activity activity) {
        // Another distinct request code, 3045, for the same login screen choice.
        startLoginActivityForResult(activity, 3045);
    }

    public static void startLoginActivityForResult(Activity activity, int requestCode) {
        Intent intent = preIntent();
        activity.startActivityForResult(intent, requestCode);
    }

    private static void startLoginActivityForResult(Fragment fragment, int requestCode) {
        Intent intent = preIntent();
        fragment.startActivityForResult(intent, requestCode);
    }

    private static Intent preIntent() {
        Intent intent = null;
        // Login screen order: OAuth when getLoginType is 1, then the dialog-style screen when
        // Urls.IsUseDialogStyleLogin is 1, otherwise the standard LoginActivity.
        if (getLoginType(context) == 1) {
            intent = new Intent(context, OauthLoginActivity.class);
        } else if (Urls.IsUseDialogStyleLogin == 1) {
            intent = new Intent(context, RelativelyLoginActivity.class);
        } else {
            intent = new Intent(context, LoginActivity.class);
        }
        return intent;
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // True when at least one activity resolves the intent; checking first lets callers avoid
        // an ActivityNotFoundException from startActivity.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        return list != null && list.size() > 0;
    }

    public static String getScreenSize(Context ctx) {
        DisplayMetrics dm = ctx.getResources()
                .getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Formats pixels as width*height, e.g. "1080*2340".
        return width + "*" + height;
    }

    public static int getScreenWidth(Context ctx) {
        DisplayMetrics dm = ctx.getResources()
                .getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenHeight(Context ctx) {
        DisplayMetrics dm = ctx.getResources()
                .getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * 获取首页应用一行能放下的应用个数
     * @param ctx
     * @return
     */
    public static int getIndexAppCols(Context ctx){
        // Converts the screen width to dp, subtracts 20 and allows 75 per app with integer
        // division; e.g. if the conversion gives 360, (360 - 20) / 75 = 4 columns.
        int width = getScreenWidth(ctx);
        width = UICommonUtil.px2dp(ctx, width)-20;
        return width/75;
    }

    /**
     * 获取首页应用的行数
     * @param ctx
     * @return
     */
    public static int getIndexAppRows(Context ctx){
        // Defaults to 2 rows when nothing is stored; analyzeClientConfig writes the stored value,
        // and a non-numeric one makes parseInt throw.
        int rows = 2;
        String rowNum = PreferenceUtil.getInstance(ctx).queryPersistSysString("indexAppRows");
        if(rowNum != null && !rowNum.equals("")){
            rows = Integer.parseInt(rowNum);
        }
        return rows;
    }
    /**
     * 首页应用能放下的总数
     * @param ctx
     * @return
     */
    public static int getIndexAppTotal(Context ctx){
        // Rows times columns, e.g. 2 rows and 4 columns give 8 apps.
        return getIndexAppRows(ctx) * getIndexAppCols(ctx);
    }

    public static String getScreenDpi() {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // density is a multiple of the 160-dpi baseline, so e.g. 2.75 gives "440" after truncation
        // to int.
        return String.valueOf((int) (dm.density * 160));
    }

    /**
     * 初始化系统聊天消息
     *
     * @param context
     */
    public static void initChatAndConv(Context context) {
        PreferenceUtil PreferenceUtil = com.minonix.iportal.util.PreferenceUtil.getInstance(context);
        // One-shot guard: once the flag is saved, every later call returns immediately.
        if (PreferenceUtil.queryPersistSysBoolean("isFirstInitChatAndConv")) {
            return;
        }
        // The flag is saved before the database work, so a SQLException below is logged but never
        // retried on a later call.
        PreferenceUtil.savePersistSys("isFirstInitChatAndConv", true);
        try {
            Dao<Chat, String> chatDao = (Dao<Chat, String>) DBHelper
                    .getInstance(context).getChatDao();
            Dao<Conversation, Long> conversationDao = (Dao<Conversation, Long>) DBHelper
                    .getInstance(context).getConversationDao();
            // ID -1 is the fixed key of the system conversation; it is created only when absent,
            // so an existing one keeps its content.
            Conversation chat2 = conversationDao.queryForId(-1l);

            if (chat2 == null) {
                chat2 = new Conversation();
                chat2.setId(-1l);
                // The welcome text depends on Urls.IndexCardType and Urls.NeedMsg; the
                // NanWaiTeacher check after it replaces whatever was chosen here.
                if(Urls.IndexCardType==0){
                    chat2.setMsgContent("欢迎使用星河学院官方移动门户！");
                }else {
                    if (Urls.NeedMsg == 0) {
                        chat2.setMsgContent("欢迎使用消息通知！");
                    } else {
                        chat2.setMsgContent("欢迎使用即时消息！");
                    }
                }
                if (Urls.NanWaiTeacher == 1) {
                    chat2.setMsgContent("欢迎使用青松中学移动APP");
                }
                // Participants use prefixed IDs: "u:" plus the user ID, e.g. "u:42", and "b:0" for
                // the system sender; the chat below uses the same pair.
                chat2.setUserId("u:" + getCurrentUserId());
                chat2.setTargetId("b:" + "0");
                chat2.setIsTroubleFree(0);
                chat2.setTimeStamp(System.currentTimeMillis());
                chat2.setMsgTimeStamp(System.currentTimeMillis());
                chat2.setTargetName("系统消息");
                // One unread message, so the new conversation appears with an unread count.
                chat2.setUnReadCount(1);
                conversationDao.createOrUpdate(chat2);
            }

            // Message "-1" is the matching system chat entry, also created only when absent.
            Chat chat = chatDao.queryForId("-1");
            if (chat == null) {
                chat = new Chat();
                chat.setId("-1");
                chat.setMessageType(0);
                chat.setImReadtype("0");
                chat.setImUnReadStyle("app");
                chat.setInOut(0);
                chat.setTimeStamp(System.currentTimeMillis());
                chat.setChatterId("b:" + "0");
                chat.setMyId("u:" + getCurrentUserId());
                chat.setBusinessType(1);
                chat.setContentType(20);
                // Content follows the same flags as the conversation text, with Urls.TargetType
                // 241, 317 or SettingManager.isNoMsg picking the short variant; the NanWaiTeacher
                // and TargetType 49 checks below override in that order, so TargetType 49 takes
                // effect when both apply.
                if(Urls.IndexCardType==0){
                    chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用星河学院官方移动门户，在这里您可以使用教务、办公、校园资讯等各类方便快捷的服务，让您的校园生活更简单，更舒心。在使用过程中有任何疑问和建议，欢迎拨打咨询电话010-55550100。</html>");
                }else {
                    if (Urls.NeedMsg == 0) {
                        chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎登陆手机客户端！您现在可以收到学校重要通知消息啦！</html>");
                    } else {
                        if (Urls.TargetType == 241 || Urls.TargetType == 317 || SettingManager.isNoMsg) {
                            chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用即时消息！</html>");
                        } else {
                            chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用即时消息！您可以和通讯录中的联系人聊天了！如果对方设置了不接收陌生人消息，您需先申请加为好友，对方同意后就可以开心畅聊了。</html>");
                        }
                    }
                }
                if (Urls.NanWaiTeacher == 1) {
                    chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用青松中学移动APP，这里有便捷的交流方式、多样的办公应用，我们将为您带来全新高效的办公体验，快来试试吧！</html>");
                }
                if (Urls.TargetType == 49) {
                    chat.setContent("<html><decoration bubble=\"false\" showBorder=\"true\" borderCorner=\"arc\" bgColor=\"#FF000000\" />欢迎使用远山集团移动门户，它提供公司内部及相关单位组织架构和人员的通讯录功能，并可实时查看最新的新闻资讯、日常待办、工程待办、及各类管理信息，让工程管理更方便更快捷……</html>");
                }
                chatDao.createOrUpdate(chat);
            }

        } catch (SQLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    public String escapeCharacter(String str) {
        // Replaces a fixed set of numeric HTML character references with the characters given in
        // each call, then trims; references not listed stay as they are, and a null str throws.
        return str.replaceAll("&#8194;", " ").replaceAll("&#8195;", " ").replaceAll(
                "&#160;", " ").replaceAll("&#60;", "<").replaceAll("&#62;", ">")
                .replaceAll("&#38;", "&").replaceAll("&#34;", "\"").replaceAll(
                        "&#169;", "©").replaceAll("&#174;", "®").replaceAll(
                        "&#8482;", "™").replaceAll("&#215;", "×").replaceAll(
                        "&#247;", "÷").replaceAll("&#8226;", "•").trim();
    }

    /**
     * 获得当前顶层Activity的类名
     *
     * @return
     */
    public static String getCurrentActivityClassPath() {
        // Reads the top activity of the most recent task; since API 21 getRunningTasks reports
        // only the caller's own tasks. Returns null when there is no task or top activity.
        ActivityManager manager = (ActivityManager) SeuMobileUtil.getContext().getSystemService(Context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        ActivityManager.RunningTaskInfo runningTaskInfo = null;
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            runningTaskInfo = runningTaskInfos.get(0);
        }
        ComponentName cn = null;
        if (runningTaskInfo != null) {
            cn = runningTaskInfo.topActivity;
        }
        return cn != null ? cn.getClassName() : null;
    }

    /**
     * 小米手机进入自启动管理页
     *
     * @param context
     */
    public static void startSecurity(Context context) {
        try {
            // Opens the Xiaomi security center's auto-start screen for this package in a new task;
            // on devices without that activity the ActivityNotFoundException is only logged.
            Intent intent = new Intent("miui.intent.action.OP_AUTO_START");
            intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            intent.putExtra("extra_pkgname", context.getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SeuLogUtil.error(e);
        }
    }

    /**
     * 构建应用使用统一登陆的sig跳转参数
     *
     * @param microApp MicroApp对象
     * @return Intent对象
     */
    public static Intent buildSignIntent(Context context, MicroApp microApp) {
        // Collects the extras a micro app reads: signature fields from
        // SettingManager.getValidCode, identity fields that depend on the app's auth type, and
        // optional chat parameters. A null microApp yields an empty intent.
        Intent intent = new Intent();
        if (microApp == null) {
            return intent;
        }

        User currentUser = getCurrentUser();

        JSONObject retJson = SettingManager.getValidCode(context, microApp);

        // The eight signature keys are copied in order; a missing key throws, so the keys before
        // it stay on the intent and those after it are left unset.
        if (retJson != null) {
            try {
                intent.putExtra("iportal.timestamp", retJson.getString("iportal.timestamp"));
                intent.putExtra("iportal.nonce", retJson.getString("iportal.nonce"));
                intent.putExtra("iportal.signature", retJson.getString("iportal.signature"));
                intent.putExtra("iportal.signature2", retJson.getString("iportal.signature2"));
                intent.putExtra("iportal.ip", retJson.getString("iportal.ip"));
                intent.putExtra("iportal.signature3", retJson.getString("iportal.signature3"));
                intent.putExtra("iportal.device", retJson.getString("iportal.device"));
                intent.putExtra("iportal.group", retJson.getString("iportal.group"));
            } catch (JSONException e) {
                Log.e("buildSigIntent", "buildSigIntent" + e.getMessage());
                SeuLogUtil.error(e);
            }
        }

        // Unified and not-verify apps get uid, uxid and uname, each empty when nobody is logged
        // in; proxy apps also get the proxy user name and password. Any other auth type gets no
        // identity extras.
        if (microApp.getAuthType() == IportalApp.AUTHTYPE_UNIFIED || microApp.getAuthType() == IportalApp.AUTHTYPE_NOTVERIFY) {
            intent.putExtra("iportal.uid", currentUser == null ? ""
                    : (currentUser.getId()) + "");
            intent.putExtra("iportal.uxid", currentUser == null ? ""
                    : currentUser.getUxid());
            intent.putExtra("iportal.uname", currentUser == null ? ""
                    : currentUser.getUserName());
        } else if (microApp.getAuthType() == IportalApp.AUTHTYPE_PROXY) {
            intent.putExtra("iportal.uid", currentUser == null ? ""
                    : (currentUser.getId()) + "");
            intent.putExtra("iportal.uxid", currentUser == null ? ""
                    : currentUser.getUxid());
            intent.putExtra("iportal.uname", currentUser == null ? ""
                    : currentUser.getUserName());
            intent.putExtra("iportal.proxyUid", microApp.getProxyUserName());
            intent.putExtra("iportal.proxyCredit", microApp.getProxyPassword());
        }
        // Each of the five chat keys is read with toString(), so all five must be present whenever
        // chat parameters are set.
        if (microApp.getChatParams() != null) {
            Map<String, String> chatParams = microApp.getChatParams();
            intent.putExtra("iportal.im.imid", chatParams.get("iportal.im.imid").toString());
            intent.putExtra("iportal.im.recvUid", chatParams.get("iportal.im.recvUid").toString());
            intent.putExtra("iportal.im.recvUxid", chatParams.get("iportal.im.recvUxid").toString());
            intent.putExtra("iportal.im.recvBoxId", chatParams.get("iportal.im.recvBoxId").toString());
            intent.putExtra("ucp_sendMsgId", chatParams.get("ucp_sendMsgId").toString());
        }
        return intent;
    }

    /**
     * 构建应用使用统一登陆的sig跳转参数
     *
     * @param microApp MicroApp对象
     * @return ParameterMap对象
     */
    public static ParameterMap buildSignUrlParam(Context context, MicroApp microApp) {
        // Same content and rules as buildSignIntent, written into a ParameterMap whose entries are
        // joined with "&" for use as URL parameters.
        ParameterMap param = new ParameterMap("&");
        if (microApp == null) {
            return param;
        }

        User currentUser = getCurrentUser();

        JSONObject retJson = SettingManager.getValidCode(context, microApp);

        if (retJson != null) {
            try {
                param.putParameter("iportal.timestamp", retJson.getString("iportal.timestamp"));
                param.putParameter("iportal.nonce", retJson.getString("iportal.nonce"));
                param.putParameter("iportal.signature", retJson.getString("iportal.signature"));
                param.putParameter("iportal.signature2", retJson.getString("iportal.signature2"));
                param.putParameter("iportal.ip", retJson.getString("iportal.ip"));
                param.putParameter("iportal.signature3", retJson.getString("iportal.signature3"));
                param.putParameter("iportal.device", retJson.getString("iportal.device"));
                param.putParameter("iportal.group", retJson.getString("iportal.group"));

            } catch (JSONException e) {
                Log.e("buildSignUrlParam", "buildSignUrlParam" + e.getMessage());
                SeuLogUtil.error(e);
            }
        }

        if (microApp.getAuthType() == IportalApp.AUTHTYPE_UNIFIED || microApp.getAuthType() == IportalApp.AUTHTYPE_NOTVERIFY) {
            param.putParameter("iportal.uid", currentUser == null ? ""
                    : (currentUser.getId()) + "");
            param.putParameter("iportal.uname", currentUser == null ? ""
                    : currentUser.getUserName());
            param.putParameter("iportal.uxid", currentUser == null ? ""
                    : currentUser.getUxid());
        } else if (microApp.getAuthType() == IportalApp.AUTHTYPE_PROXY) {
            param.putParameter("iportal.uid", currentUser == null ? ""
                    : (currentUser.getId()) + "");
            param.putParameter("iportal.uname", currentUser == null ? ""
                    : currentUser.getUserName());
            param.putParameter("iportal.uxid", currentUser == null ? ""
                    : currentUser.getUxid());
            param.putParameter("iportal.proxyUid", microApp.getProxyUserName());
            param.putParameter("iportal.proxyCredit", microApp.getProxyPassword());
        }
        if (microApp.getChatParams() != null) {
            Map<String, String> chatParams = microApp.getChatParams();
            param.putParameter("iportal.im.imid", chatParams.get("iportal.im.imid").toString());
            param.putParameter("iportal.im.recvUid", chatParams.get("iportal.im.recvUid").toString());
            param.putParameter("iportal.im.recvUxid", chatParams.get("iportal.im.recvUxid").toString());
            param.putParameter("iportal.im.recvBoxId", chatParams.get("iportal.im.recvBoxId").toString());
            param.putParameter("ucp_sendMsgId", chatParams.get("ucp_sendMsgId").toString());
        }
        return param;
    }

    /**
     * 检查上传文件是否存在于服务器
     *
     * @param file
     */
    public static void checkFileExist(File file, final CheckFileExistListener listener) {

        // Asks the server whether a file with the same full, head and tail MD5 already exists. A
        // non-empty ID under result "1" goes to doSecondUpload; any other answer, an unparsable
        // response or an HTTP failure calls doUpload.
        RequestParams params = new RequestParams();

        String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
        String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
        String tailMd5 = FileMetaUtil.getFileMeta(file).getTail();


        params.put("fullMD5", fullMd5);
        params.put("headMD5", headMd5);
        params.put("tailMD5", tailMd5);
        // Exactly one listener method runs per request: the success branch returns right after
        // doSecondUpload, so doUpload is skipped in that case.
        SeuHttpClient.getClient().post(
                Urls.MSG_CHECK_FILE_URL, params,
                new SudyJsonHttpResponseHandler() {

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        listener.doUpload();
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    public void onFinish() {
                        super.onFinish();
                    }

                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        try {
                            if (response != null) {
                                String result = response.getString("result");
                                if (result.equals("1")) {
                                    String fileId = response.getString("data");
                                    if (fileId != null && fileId.length() > 0) {
                                        listener.doSecondUpload(fileId);
                                        return;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                        listener.doUpload();
                        super.onSuccess(statusCode, headers, response);
                    }

                });

    }

    /**
     * 获取属性处理
     *
     * @return
     */
    public static String getAttributePriviledge(ArrayList<AttributesItem> attributesItemList) {
        // Null or empty list and a single "p" item give the private label, a single "a" item the
        // public label, and anything else, e.g. two items, the half-public label.
        String attributePriviledge = "";
        if (attributesItemList == null || attributesItemList.size() == 0) {
            attributePriviledge = "(不公开)";
        } else if (attributesItemList.size() == 1 && "p".equals(attributesItemList.get(0).getId())) {
            attributePriviledge = "(不公开)";
        } else if (attributesItemList.size() == 1 && "a".equals(attributesItemList.get(0).getId())) {
            attributePriviledge = "(公开)";
        } else {
            attributePriviledge = "(半公开)";
        }
        return attributePriviledge;
    }

    /**
     * 检查上传文件是否存在于服务器
     *
     * @param pic
     */
    public static void checkFileExist(final AlbumPicture pic, final UploadFileListener listener) {

        // The shared boxId is set first because checkLimitAndSpace, called below, sends it as
        // toUserId.
        boxId = "b:" + pic.getBoxId();
        // The picture JSON must name a non-empty local path; otherwise nothing happens and the
        // listener is never called.
        final GroupPicture picture = ReflectUtil.fromJsonString(
                pic.getPicContent(), GroupPicture.class);
        if (picture != null && picture.getPic() != null && picture.getPic().getPath() != null && picture.getPic().getPath().length() > 0) {
            final File file = new File(picture.getPic().getPath());
            // The upload continues only after the server confirms limit and space for the file's
            // byte length.
            SeuMobileUtil.checkLimitAndSpace(file.length(), new CheckLimitSpaceListener() {

                @Override
                public void checkFail() {
                    try {
                        // 更新图片状态为上传失败
                        Dao<AlbumPicture, String> dao = DBHelper.getInstance(
                                context).getAlbumPictureDao();
                        // On refusal every picture of the same album and box still in state 1 or 2
                        // is set to 3, the same state the upload failure handlers use.
                        dao.executeRaw(
                                "update t_m_albumpicture set state=3 where albumId=? and boxId=? and (state=1 or state=2)",
                                pic.getAlbumId(), pic.getBoxId());
                    } catch (SQLException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }

                @Override
                public void checkDone() {
                    // Continues with the duplicate check under the photo ID, which also keys the
                    // request handle and progress entries.
                    checkFileExist(pic.getPhotoId(), "b:" + pic.getBoxId(), file, listener);
                }
            });

        }
    }

    /**
     * Duplicate check for album pictures: a file already on the server leads to
     * secondUploadToServer, anything else, including an HTTP failure or bad JSON, to a full
     * uploadToServer.
     */
    public static void checkFileExist(final String id, final String toUserId, final File file, final UploadFileListener listener) {

        RequestParams params = new RequestParams();

        String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
        String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
        String tailMd5 = FileMetaUtil.getFileMeta(file).getTail();


        params.put("fullMD5", fullMd5);
        params.put("headMD5", headMd5);
        params.put("tailMD5", tailMd5);
        RequestHandle httpHandleForUpload = SeuHttpClient.getClient().post(
                Urls.MSG_CHECK_FILE_URL, params,
                new SudyJsonHttpResponseHandler() {

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        uploadToServer(id, toUserId, file, listener);
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                    }

                    public void onFinish() {
                        super.onFinish();
                    }

                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        try {
                            if (response != null) {
                                String result = response.getString("result");
                                if (result.equals("1")) {
                                    String fileId = response.getString("data");
                                    if (fileId != null && fileId.length() > 0) {
                                        secondUploadToServer(id, file, listener);
                                        return;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                        uploadToServer(id, toUserId, file, listener);

                        super.onSuccess(statusCode, headers, response);
                    }

                });
        // The request handle is registered under id so FileDownMngr can reach it, e.g. to cancel;
        // the upload step then registers its own handle under the same id.
        FileDownMngr.getInstance().uploadTask(id, httpHandleForUpload);
    }

    /**
     * Full upload: sends a base64 JPEG thumbnail with its width and height, the file itself, its
     * extension and name, and the sender and target IDs.
     */
    private static void uploadToServer(final String id, String toUserId, File file, final UploadFileListener listener) {
        RequestParams params = new RequestParams();

        try {
            Bitmap bitmap = ImageUtil.readBitmapAutoSize(file.getAbsolutePath());
            params.put("thumb", ImageUtil.imgToBase64(bitmap));
            params.put("thumbFormat", "jpg");
            params.put("thumbWidth", bitmap.getWidth());
            params.put("thumbHeight", bitmap.getHeight());
            // A FileNotFoundException while adding the file is logged, and the request is still
            // sent without the parts that follow it.
            params.put("upload", file,
                    "application/octet-stream");
            // The extension is taken after the last dot, e.g. "photo.jpg" gives "jpg"; a name
            // without a dot gives "".
            int index = file.getName().lastIndexOf(".");
            if (index != -1) {
                params.put("format", file.getName().substring(index + 1));
            } else {
                params.put("format", "");
            }
            params.put("fileName", file.getName());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        params.put("toUserId", toUserId);
        params.put("fromUserId", "u:" +
                getCurrentUserId());

        RequestHandle httpHandleForUpload = SeuHttpClient.getClient().post(Urls.MSG_FILE_UPLOAD_URL,
                params, new SudyJsonHttpResponseHandler() {

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        // Failure sets the stored picture to state 3, calls uploadDone with empty
                        // IDs and posts upload_failure; if the picture row no longer exists, the
                        // early return skips both the listener and the event.
                        try {
                            // 更新图片状态为上传失败
                            Dao<AlbumPicture, String> dao = DBHelper.getInstance(getContext())
                                    .getAlbumPictureDao();
                            AlbumPicture pic = dao.queryForId(id);
                            if (pic == null) {
                                return;
                            }
                            pic.setState(3);
                            dao.createOrUpdate(pic);
                            listener.uploadDone("","");
                        } catch (SQLException e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                        BusProvider.getInstance().post(new NetWorkEvent(id, "upload_failure"));
                    }

                    public void onCancel() {
                        super.onCancel();
                        // Cancellation is handled exactly like failure, so a cancelled picture
                        // also ends in state 3.
                        try {
                            // 更新图片状态为上传失败
                            Dao<AlbumPicture, String> dao = DBHelper.getInstance(getContext())
                                    .getAlbumPictureDao();
                            AlbumPicture pic = dao.queryForId(id);
                            if (pic == null) {
                                return;
                            }
                            pic.setState(3);
                            dao.createOrUpdate(pic);
                            listener.uploadDone("","");
                        } catch (SQLException e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                        BusProvider.getInstance().post(new NetWorkEvent(id, "upload_failure"));
                    }

                    public void onProgress(int totalProgress, int targetProgress) {
                        super.onProgress(totalProgress, targetProgress);

                        // Percentage of bytes sent, e.g. 512 of 2048 gives 25; it is stored in
                        // SettingManager.FILE_PROCESS under id, and a ProgressEvent for id is
                        // posted.
                        int p = totalProgress * 100 / targetProgress;
                        if (id.length() > 0) {
                            SettingManager.FILE_PROCESS.put(id, p);
                            BusProvider.getInstance().post(new ProgressEvent(id, 0));
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        // The progress entry is removed as soon as the server answers.
                        if (id.length() > 0 && SettingManager.FILE_PROCESS.containsKey(id)) {
                            SettingManager.FILE_PROCESS.remove(id);
                        }
                        String resId = "";
                        String thumbResId = "";
                        if (response != null) {
                            try {
                                String result = response.getString("result");

                                if (result.equals("1")) {
                                    // On result "1" the data object carries the server resource ID
                                    // and thumbnail ID; any other result logs the reason and
                                    // leaves both empty.
                                    JSONObject data = response.getJSONObject("data");
                                    resId = data.getString("resId");
                                    thumbResId = data.getString("thumbId");
                                    Log.e("onSuccess", resId + "\n" + thumbResId);

                                } else {
                                    SeuLogUtil.error(toString(), response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        // uploadDone runs on every successful HTTP answer, with empty IDs when
                        // result is not "1" or the data cannot be parsed.
                        listener.uploadDone(resId, thumbResId);
                        super.onSuccess(statusCode, headers, response);
                    }

                    public void onFinish() {
                        super.onFinish();
                    }

                });
        FileDownMngr.getInstance().uploadTask(id, httpHandleForUpload);
    }

    /**
     * MD5-only upload: the server already holds the content, so only the file signature and an
     * empty thumbnail object are sent.
     */
    private static void secondUploadToServer(final String id, File file, final UploadFileListener listener) {
        RequestParams params = new RequestParams();

        String fullMd5 = FileMetaUtil.getFileMeta(file).getMd5();
        String headMd5 = FileMetaUtil.getFileMeta(file).getHeader();
        String tailMd5 = FileMetaUtil.getFileMeta(file).getTail();
        JSONObject data = new JSONObject();
        try {
            data.put("fullMD5", fullMd5);
            data.put("headMD5", headMd5);
            data.put("tailMD5", tailMd5);

            int index = file.getName().lastIndexOf(".");
            if (index != -1) {
                // Here the format keeps the dot, e.g. "photo.jpg" gives ".jpg", unlike the
                // extension sent by uploadToServer.
                data.put("format", file.getName().substring(index));
            } else {
                data.put("format", "");
            }
            data.put("name", file.getName());
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // The signature goes as one JSON string parameter with the three MD5 values, format and
        // name.
        params.put("fileSign", data.toString());
        params.put("thumb", "{}");
        RequestHandle httpHandleForSecondUpload = SeuHttpClient.getClient().post(
                Urls.MSG_FILE_SECOND_UPLOAD_URL, params,
                new SudyJsonHttpResponseHandler() {

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        // Failure sets state 3 and posts upload_failure but, unlike
                        // uploadToServer, does not call the listener.
                        try {
                            // 更新图片状态为上传失败
                            Dao<AlbumPicture, String> dao = DBHelper.getInstance(getContext())
                                    .getAlbumPictureDao();
                            AlbumPicture pic = dao.queryForId(id);
                            if (pic == null) {
                                return;
                            }
                            pic.setState(3);
                            dao.createOrUpdate(pic);
                        } catch (SQLException e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                        BusProvider.getInstance().post(new NetWorkEvent(id, "upload_failure"));
                    }

                    public void onProgress(int totalProgress, int targetProgress) {
                        super.onProgress(totalProgress, targetProgress);
                        // Same percentage calculation and progress event as in uploadToServer.
                        int p = totalProgress * 100 / targetProgress;
                        if (id.length() > 0) {
                            SettingManager.FILE_PROCESS.put(id, p);
                            BusProvider.getInstance().post(new ProgressEvent(id, 0));
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (id.length() > 0 && SettingManager.FILE_PROCESS.containsKey(id)) {
                            SettingManager.FILE_PROCESS.remove(id);
                        }
                        if (response != null) {
                            try {
                                String result = response.getString("result");

                                // The listener is called only when result is "1"; any other result
                                // or a parse error only logs.
                                if (result.equals("1")) {
                                    JSONObject data = response.getJSONObject("data");
                                    String resId = data.getString("resId");
                                    String thumbResId = data.getString("thumbId");
                                    Log.e("onSuccess", "-------" + resId + "\n" + thumbResId);
                                    listener.uploadDone(resId, thumbResId);
                                } else {
                                    SeuLogUtil.error(toString(), response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                    public void onFinish() {
                        super.onFinish();
                    }

                });
        FileDownMngr.getInstance().uploadTask(id, httpHandleForSecondUpload);
    }

    /**
     * 创建/编辑相册
     */
    public static void createAlbum(final GroupAlbum album) {

        // Sends subject, remark (empty for null), box and the cover picture JSON, or "{}" when
        // there is no cover picture.
        RequestParams params = new RequestParams();
        params.put("subject", album.getSubject());
        params.put("remark", album.getRemark() == null ? "" : album.getRemark());
        params.put("boxId", album.getBoxId());
        if (album.getCoverPicture() != null && album.getCoverPicture().getPicture() != null) {
            params.put("picture", ReflectUtil.toJsonString(album.getCoverPicture()
                    .getPicture()));
        } else {
            params.put("picture", "{}");
        }
        String url = Urls.GROUP_CREATE_ALBUM_URL;
        // A non-empty album ID switches to the edit URL and adds albumId; otherwise a new album is
        // created.
        if (album.getAlbumId() != null && album.getAlbumId().length() != 0) {
            url = Urls.GROUP_EDIT_ALBUM_URL;
            params.put("albumId", album.getAlbumId());
        }
        SeuHttpClient.getClient().post(url, params,
                new SudyJsonHttpResponseHandler() {

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);

                    }

                    public void onFinish() {
                        super.onFinish();
                    }

                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");

                                if (result.equals("1")) {
                                    // The cover photo ID before the call is kept to decide below
                                    // whether the cover is new.
                                    String oriPhotoId = album.getCoverPicture().getPhotoId();
                                    String photoId = "";
                                    // Edit returns the cover photo ID directly as data; create
                                    // returns an object with the new albumId and photoId, both
                                    // written back to the album before picContent is rebuilt.
                                    if (album.getAlbumId() != null && album.getAlbumId().length() != 0) {
                                        photoId = response.getString("data");
                                        album.getCoverPicture().setPhotoId(photoId);
                                        album.setPicContent(album.getCoverPicture() == null ? "{}"
                                                : ReflectUtil.toJsonString(album.getCoverPicture()));
                                    } else {


                                        JSONObject data = response.getJSONObject("data");
                                        String id = data.getString("albumId");
                                        photoId = data.getString("photoId");
                                        album.getCoverPicture().setPhotoId(photoId);
                                        album.setAlbumId(id);
                                        album.setPicContent(album.getCoverPicture() == null ? "{}"
                                                : ReflectUtil.toJsonString(album.getCoverPicture()));
                                    }
                                    // Subscribers get the updated album before the cover picture
                                    // is stored locally.
                                    BusProvider.getInstance().post(new NetWorkEvent(album));
                                    AlbumPicture pic = album.getCoverPicture();

                                    // The cover is saved as a local picture with state 0 and
                                    // isCover 0 only when it has an uploaded resId and had no
                                    // photo ID before the call.
                                    if (pic.getPicture() != null && pic.getPicture().getPic().getResId().length() > 0 && (oriPhotoId == null || oriPhotoId.length() == 0)) {
                                        pic.setAlbumId(album.getAlbumId());
                                        pic.setBoxId(album.getBoxId());
                                        pic.setCreaterId((getCurrentUserId()) + "");
                                        pic.setPhotoId(photoId);
                                        pic.setCreaterName(getCurrentUser().getUserName());
                                        pic.setCreateTime(System.currentTimeMillis() + "");
                                        pic.setIsCover(0);
                                        pic.setRemark("");
                                        pic.setState(0);
                                        pic.setSubCreateTime(DateUtil.getSubTime(System.currentTimeMillis()));
                                        pic.setPicContent(ReflectUtil.toJsonString(pic.getPicture()));
                                        try {
                                            Dao<AlbumPicture, String> picDao = DBHelper.getInstance(
                                                    getContext()).getAlbumPictureDao();
                                            picDao.createOrUpdate(pic);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                            SeuLogUtil.error(e);
                                        }
                                    }

                                } else {
                                    SeuLogUtil.error(toString(), response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                });
    }

    /**
     * 删除相册
     */
    public static void deleteAlbum(final GroupAlbum album) {

        RequestParams params = new RequestParams();
        // Only the album and box IDs are needed to delete on the server; no local rows are changed
        // here.
        params.put("albumId", album.getAlbumId());
        params.put("boxId", album.getBoxId());

        SeuHttpClient.getClient().post(Urls.GROUP_DELETE_ALBUM_URL, params, new SudyJsonHttpResponseHandler(){

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);

                    }

                    public void onFinish() {
                        super.onFinish();
                    }

                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");

                                if (result.equals("1")) {
                                    // The "success" event is posted only for result "1"; other
                                    // results and parse errors are logged, and an HTTP failure
                                    // posts nothing.
                                    BusProvider.getInstance().post(new NetWorkEvent("success"));
                                } else {
                                    SeuLogUtil.error(toString(), response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                });
    }

    /**
     * 获取首页推荐应用验证码
     * @param microApp
     */
    public static void getAppValidCode(final MicroApp microApp, final IndexRecyclerAdapter.OnGetAppValidateCodeSuccess listener) {
        // Requests a validation code for a micro app on behalf of the logged-in user; without a
        // user the listener gets false at once and no request is sent.
        RequestParams params = new RequestParams();
        User user = getCurrentUser();
        if (user == null) {
            listener.onSucess(false);
            return;
        }

        final Context mCtx = context;
        params.put("id", microApp.getAppId());
        params.put("userId", user.getId());
        params.put("uxid", user.getUxid());
        params.put("group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
        params.put("device", getUserSerialNoMd5(mCtx));
        params.put("ip", SeuUtil.getIp(mCtx));
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.Get_App_Valid_Code, params, new SudyJsonHttpResponseHandler() {

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        listener.onSucess(false);
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);

                    }

                    public void onFinish() {
                        super.onFinish();
                    }

                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        // A null response leaves the listener uncalled.
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equals("1")) {
                                    String t = response.getString("data");
                                    // A data value of "0" uninstalls the app locally and reports
                                    // false; otherwise data is an object cached under appId +
                                    // "_code_" + userId, e.g. "12_code_7", before true is
                                    // reported.
                                    if(t != null && t.equals("0")){
                                        AppOperationUtil.uninstallApp(microApp, mCtx);
                                        listener.onSucess(false);
                                    }else{
                                        JSONObject data = response.getJSONObject("data");
                                        User user = getCurrentUser();
                                        // If the user was logged out while the request ran, an
                                        // empty User stands in so the cache key can still be built
                                        // from its default ID.
                                        if(user == null){
                                            user = new User();
                                        }
                                        PreferenceUtil.getInstance(mCtx).saveCacheSys(microApp.getAppId() + "_code_" + user.getId(), data.toString());
                                        listener.onSucess(true);
                                    }
                                } else {
                                    SeuLogUtil.error(LoginActivity.class.getName(), response.getString("reason"));
                                    listener.onSucess(false);
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
                                listener.onSucess(false);
                            }
                        }

                        super.onSuccess(statusCode, headers, response);
                    }

                });
    }
    /**
     * 获取首页推荐应用验证码
     * @param microApp
     */
    public static void getAppValidCode(final MicroApp microApp, final IndexDefaultHeaderRecyAdapter.OnGetAppValidateCodeSuccess listener) {
        // Same request, caching and results as the overload above, for the other adapter's
        // listener type.
        RequestParams params = new RequestParams();
        User user = getCurrentUser();
        if (user == null) {
            listener.onSucess(false);
            return;
        }

        final Context mCtx = context;
        params.put("id", microApp.getAppId());
        params.put("userId", user.getId());
        params.put("uxid", user.getUxid());
        params.put("group", SystemConfigUtil.getInstance(mCtx).getAppOpenType());
        params.put("device", getUserSerialNoMd5(mCtx));
        params.put("ip", SeuUtil.getIp(mCtx));
        params.setNeedLogin(true);

        SeuHttpClient.getClient().post(Urls.Get_App_Valid_Code, params, new SudyJsonHttpResponseHandler() {

            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                listener.onSucess(false);
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);

            }

            public void onFinish() {
                super.onFinish();
            }

            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");
                        if (result.equals("1")) {
                            String t = response.getString("data");
                            if(t != null && t.equals("0")){
                                AppOperationUtil.uninstallApp(microApp, mCtx);
                                listener.onSucess(false);
                            }else{
                                JSONObject data = response.getJSONObject("data");
                                User user = getCurrentUser();
                                if(user == null){
                                    user = new User();
                                }
                                PreferenceUtil.getInstance(mCtx).saveCacheSys(microApp.getAppId() + "_code_" + user.getId(), data.toString());
                                listener.onSucess(true);
                            }
                        } else {
                            SeuLogUtil.error(LoginActivity.class.getName(), response.getString("reason"));
                            listener.onSucess(false);
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                        listener.onSucess(false);
                    }
                }

                super.onSuccess(statusCode, headers, response);
            }

        });
    }
    /**
     * 上传照片到相册
     *
     * @param pic
     * @param listener
     */
    public static void uploadAlbumPicture(final AlbumPicture pic, final UploadFileListener listener) {

        // Registers an already uploaded picture in an album; the picture's photoId is still the
        // local ID until the server returns the real one.
        RequestParams params = new RequestParams();
        params.put("albumId", pic.getAlbumId());
        params.put("boxId", pic.getBoxId());
        params.put("isCover", 0);
        params.put("remark", pic.getRemark());
        // The picture JSON, or "{}" when absent, carries the uploaded resource details.
        params.put("picture", pic.getPicture() == null ? "{}" : ReflectUtil.toJsonString(pic.getPicture()));
        RequestHandle httpHandleForUpload = SeuHttpClient.getClient().post(
                Urls.GROUP_CREATE_ALBUM_PHOTO_URL, params, new SudyJsonHttpResponseHandler() {

            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable,
                        errorResponse);

                // Failure stores state 3, calls uploadDone with empty IDs and posts upload_failure
                // keyed by the local photo ID.
                try {
                    pic.setState(3);
                    Dao<AlbumPicture, String> picDao = (Dao<AlbumPicture, String>) DBHelper
                            .getInstance(getContext()).getAlbumPictureDao();
                    picDao.createOrUpdate(pic);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                listener.uploadDone("","");
                BusProvider.getInstance().post(new NetWorkEvent(pic.getPhotoId(), "upload_failure"));
            }

            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");

                        if (result.equals("1")) {
                            String id = response.getString("data");
                            try {
                                // 更新照片状态到数据库中
                                Dao<AlbumPicture, String> dao = DBHelper.getInstance(getContext())
                                        .getAlbumPictureDao();
                                // One statement replaces the row's local photo ID with the server
                                // ID and sets state 0.
                                dao.executeRaw(
                                        "update t_m_albumpicture set photoId=?, state=0 where photoId=?",
                                        id, pic.getPhotoId());
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                            // The event carries the old ID because it is posted before setPhotoId,
                            // so subscribers can still match the local entry; a result other than
                            // "1" only logs and calls no listener.
                            BusProvider.getInstance().post(new NetWorkEvent(pic.getPhotoId(), "upload_success"));
                            pic.setPhotoId(id);
                            listener.uploadDone("","");
                        } else {
                            SeuLogUtil.error(toString(), response.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }
                }
                super.onSuccess(statusCode, headers, response);
            }

        });
        // The handle is keyed by the local photo ID, the same key the earlier upload steps use.
        FileDownMngr.getInstance().uploadTask(pic.getPhotoId(), httpHandleForUpload);
    }

    /**
     * 处理客户端配置信息
     *
     * @param data
     */


    public static void analyzeClientConfig(Context context, JSONObject data) {
        try {
            // Copies the server's client configuration into persistent preferences and then
            // reloads Urls. host, im_host, im_server, mi_host, redirectUrl, appUrl and loginType
            // are required: a missing one throws, skips every later step including Urls.init, and
            // is only logged.
            JSONObject config = data.getJSONObject("config");
            PreferenceUtil.getInstance(context)
                    .savePersistSys("host", config.getString("host"));
            PreferenceUtil.getInstance(context)
                    .savePersistSys("im_host", config.getString("im_host"));
            PreferenceUtil.getInstance(context)
                    .savePersistSys("im_server", config.getString("im_server"));
            PreferenceUtil.getInstance(context)
                    .savePersistSys("mi_host", config.getString("mi_host"));
            PreferenceUtil.getInstance(context)
                    .savePersistSys("loginUrlPrefix", config.getString("redirectUrl"));
            // Optional keys such as mi_sll, ucp_host and publishServerUrl are saved as "" when
            // absent, and maxAttrNumber as "0", so an old value is always replaced.
            PreferenceUtil.getInstance(context)
                    .savePersistSys("mi_sll", config.has("mi_sll") ? config.getString("mi_sll") : "");
            PreferenceUtil.getInstance(context).savePersistSys(
                    "app_url", config.getString("appUrl"));

            PreferenceUtil.getInstance(context).savePersistSys(
                    "ucp_url", config.has("ucp_host") ? config.getString("ucp_host") : "");

            PreferenceUtil.getInstance(context).savePersistSys(
                    "publishServerUrl", config.has("publishServerUrl") ? config.getString("publishServerUrl") : "");
            PreferenceUtil.getInstance(context).savePersistSys(
                    "loginType", config.getString("loginType"));
            //保存限制参数
            PreferenceUtil.getInstance(context).savePersistSys(
                    "maxAttrNumber", config.has("maxAttrNumber") ? config.getString("maxAttrNumber") : "0");
            JSONArray arr = null;
            if (config.has("snsConfig")) {
                arr = config.getJSONArray("snsConfig");
            }
            // snsConfig is cleared first, so a config without it leaves no stale value.
            PreferenceUtil.getInstance(context).savePersistSys("snsConfig", "");
            if (arr != null) {
                // Builds a comma-wrapped list of the known IDs 1 to 4, e.g. entries 1 and 3 give
                // ",1,3,"; other IDs are skipped but their style and time fields are still read.
                String id = ",";
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonObject = arr.getJSONObject(i);
                    if (jsonObject.get("id").toString().equals("1")) {
                        id += jsonObject.get("id").toString() + ",";
                        // Only entry 1 also stores receScope, which defaults to "1".
                        PreferenceUtil.getInstance(context).savePersistSys("receScope",
                                jsonObject.has("receScope") ? jsonObject.getString("receScope") : "1");
                    } else if (jsonObject.get("id").toString().equals("2")) {
                        id += jsonObject.get("id").toString() + ",";
                    } else if (jsonObject.get("id").toString().equals("3")) {
                        id += jsonObject.get("id").toString() + ",";
                    } else if (jsonObject.get("id").toString().equals("4")) {
                        id += jsonObject.get("id").toString() + ",";
                    }
                    if (jsonObject.has("style")) {
                        // A style equal to the string "0" turns the style switch on and any other
                        // value off; when several entries carry style, beginTime or endTime, the
                        // last one processed decides.
                        if (jsonObject.get("style").equals("0")) {
                            PreferenceUtil.getInstance(context).savePersistSys(isSpecificStyle, true);
                        } else {
                            PreferenceUtil.getInstance(context).savePersistSys(isSpecificStyle, false);
                        }
                    }
                    if (jsonObject.has("beginTime")) {
                        JSONObject beginTime=jsonObject.getJSONObject("beginTime");
                        if (beginTime.has("time")) {
                            String becinTime=beginTime.getString("time");
                            PreferenceUtil.getInstance(context).savePersistSys(specificStyleBeginTime, becinTime);
                        }
                    }
                    if (jsonObject.has("endTime")) {
                        JSONObject endTime=jsonObject.getJSONObject("endTime");
                        if (endTime.has("time")) {
                            String eTime=endTime.getString("time");
                            PreferenceUtil.getInstance(context).savePersistSys(specificStyleendTime, eTime);
                        }

                    }

                }
                PreferenceUtil.getInstance(context).savePersistSys("snsConfig", id);
            }

            // indexAppRows is written only when nothing is stored yet, so a value already saved
            // survives later configs; the default is "2".
            String rowNumber = PreferenceUtil.getInstance(context).queryPersistSysString("indexAppRows");
            if(rowNumber == null || rowNumber.length() == 0){
                Log.e("rowsNum", "保存rowsNum到本地");
                PreferenceUtil.getInstance(context).savePersistSys("indexAppRows",
                        config.has("indexAppRows") ? config.getString("indexAppRows") : "2");
            }else{
                Log.e("rowsNum", "这里不需要保存了rowsNum:" + rowNumber);
            }


            //今日推荐、便捷入口显示类型
            if (config.has("appListType")) {
                // appListType and appDisplayType default to "1" and appTopDisplayType to "scroll"
                // when absent, so each call rewrites all three.
                String appListType = config.getString("appListType");
                PreferenceUtil.getInstance(context).savePersistSys("appListType", appListType);
            }else{
                PreferenceUtil.getInstance(context).savePersistSys("appListType", "1");
            }
            //应用显示样式
            if (config.has("appDisplayType")) {
                String appDisplayType = config.getString("appDisplayType");
                PreferenceUtil.getInstance(context).savePersistSys("appDisplayType", appDisplayType);
            }else{
                PreferenceUtil.getInstance(context).savePersistSys("appDisplayType", "1");
            }
            //今日推荐显示类型
            if (config.has("appTopDisplayType")) {
                String appTopDisplayType = config.getString("appTopDisplayType");
                PreferenceUtil.getInstance(context).savePersistSys("appTopDisplayType", appTopDisplayType);
            }else{
                PreferenceUtil.getInstance(context).savePersistSys("appTopDisplayType", "scroll");
            }
            //视频服务地址
            if (config.has("ucpsrv_host")) {
                String ucpServerUrl = config.getString("ucpsrv_host");
                if (ucpServerUrl != null && ucpServerUrl.length() > 0) {
                    PreferenceUtil.getInstance(context)
                            .savePersistSys("ucp_server_url", ucpServerUrl);
                }
            }
            //视频列表滚动时间
            if (config.has("scrollTime")) {
                String scrollTime = config.getString("scrollTime");
                if (scrollTime != null && scrollTime.length() > 0) {
                    PreferenceUtil.getInstance(context)
                            .savePersistSys("scrollTime", scrollTime);
                }
            }

            //es集群
            if (config.has("clusterIsOpen")) {
                String clusterIsOpen = config.getString("clusterIsOpen");
                if (clusterIsOpen != null && clusterIsOpen.length() > 0) {
                    PreferenceUtil.getInstance(context)
                            .savePersistSys("clusterIsOpen", clusterIsOpen);
                }
            }
            //是否开启视频
            if (config.has("videoIsOpen")) {
                String videoIsOpen = config.getString("videoIsOpen");
                if (videoIsOpen != null && videoIsOpen.length() > 0) {
                    PreferenceUtil.getInstance(context)
                            .savePersistSys("videoIsOpen", videoIsOpen);
                }
            }
            //版本信息
            if (data.has("version")) {
                JSONObject version = data.getJSONObject("version");
                // The whole version object is stored as JSON text for a later upgrade check.
                PreferenceUtil.getInstance(context)
                        .savePersistSys("upgrade_json28", version.toString());
            }

            //首页应用显示行数
            if (data.has("defaultAppLineNumber") ){
                // defaultAppLineNumber and isPagination come from the top level of data, not from
                // config; their defaults are "2" and true.
                String defaultAppLineNumber = data.getString("defaultAppLineNumber");
                PreferenceUtil.getInstance(context).savePersistSys(SP_CollectLines, defaultAppLineNumber);
            }else{
                PreferenceUtil.getInstance(context).savePersistSys(SP_CollectLines, "2");
            }

            //是否显示轮播图
            if (data.has("isPagination")) {
                Boolean isPagination = data.getBoolean("isPagination");
                PreferenceUtil.getInstance(context).savePersistSys(SP_CollectIsBanner, isPagination.booleanValue());
            }else{
                PreferenceUtil.getInstance(context).savePersistSys(SP_CollectIsBanner, true);
            }

            // Both values are read back from storage, so the count below always matches what was
            // just saved.
            String collectLine = PreferenceUtil.getInstance(context).queryPersistSysString(SP_CollectLines);
            boolean collectIsBanner = PreferenceUtil.getInstance(context).queryPersistSysBoolean(SP_CollectIsBanner);

            if(collectLine.equals(CollectLine_Single)){
                //当设置为显示一行
                if(collectIsBanner){
                    PreferenceUtil.getInstance(context).savePersistSys(SP_IndexCanAddCollectCount, "7");
                }else{
                    PreferenceUtil.getInstance(context).savePersistSys(SP_IndexCanAddCollectCount, "3");
                }
            }else if(collectLine.equals(CollectLine_Two)){
                //当设置为显示两行
                if(collectIsBanner){
                    PreferenceUtil.getInstance(context).savePersistSys(SP_IndexCanAddCollectCount, "15");
                }else{
                    PreferenceUtil.getInstance(context).savePersistSys(SP_IndexCanAddCollectCount, "7");
                }
            }else if(collectLine.equals(CollectLine_Three)){
                //当设置为显示三行
                if(collectIsBanner){
                    PreferenceUtil.getInstance(context).savePersistSys(SP_IndexCanAddCollectCount, "23");
                }else{
                    if(Urls.indexUiType == 1){
                        PreferenceUtil.getInstance(context).savePersistSys(SP_IndexCanAddCollectCount, "12");
                    }else{
                        PreferenceUtil.getInstance(context).savePersistSys(SP_IndexCanAddCollectCount, "11");
                    }
                }
            }

            if(data.has("popupBox")) {
                // The popup box object is stored as JSON text only when present; without it the
                // previous value stays.
                JSONObject ad_json = data.getJSONObject("popupBox");
                PreferenceUtil.getInstance(context).savePersistSys("ad_json", ad_json.toString());
            }
            // Urls.init runs only after every value above has been saved.
            Urls.init();
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    /**
     * 家长版判断
     * 0x80 位选中为家长版，反之为学生版
     * @param isBridge
     * @return
     */
    public static boolean isNanwaiParent(int isBridge){
        // True only when Urls.NanWaiTeacher is 1 and bit 0x80 is set, e.g. 0x81 gives true and
        // 0x01 gives false.
        if(com.minonix.iportal.util.Urls.NanWaiTeacher == 1 && (isBridge & 0x80) == 0x80){
            return true;
        }
        return false;
    }

    /**
     * 从本地获取消息内容
     * @param receiver
     * @return
     */
    public static String queryLastContent(Context context, String receiver){

        // Draft keys combine sender and receiver, e.g. "EDIT_CONTENT_u:42_" plus the receiver, so
        // each user keeps a separate draft per chat.
        String sender = "u:" + getCurrentUserId();
        return PreferenceUtil.getInstance(context).queryPersistSysString("EDIT_CONTENT_" + sender + "_" + receiver);
    }

    /**
     * Time the draft was last saved, read from the matching BACK_TIME_ key built the same way.
     */
    public static long queryLastTime(Context context, String receiver){
        String sender = "u:" + getCurrentUserId();
        return PreferenceUtil.getInstance(context).queryPersistSysLong("BACK_TIME_" + sender + "_" + receiver);
    }

    public static void saveLastMsg(Context context, String receiver, String content){
        String currentContent = queryLastContent(context, receiver);
        // Nothing is written when the stored draft is null or already equals content, so the
        // timestamp changes only when the text does.
        if(currentContent == null || currentContent.equals(content)){
            return;
        }
        String sender = "u:" + getCurrentUserId();
        long currentTime = System.currentTimeMillis();
        PreferenceUtil.getInstance(context).savePersistSys("BACK_TIME_" + sender + "_" + receiver, currentTime);
        PreferenceUtil.getInstance(context).savePersistSys("EDIT_CONTENT_" + sender + "_" + receiver, content);
    }

    /**
     * Asks the server whether the user may send size bytes to the shared boxId. checkDone follows
     * result "1" and checkFail any other result; an HTTP failure, a null response or unparsable
     * JSON calls neither.
     */
    public static void checkLimitAndSpace(final long size, final CheckLimitSpaceListener listener) {
        RequestParams params = new RequestParams();

        params.put("fromUserId", "u:" +
                getCurrentUserId());
        params.put("toUserId", boxId);
        params.put("size", size);
        SeuHttpClient.getClient().post(Urls.MSG_CHECK_FILE_LIMIT_URL,
                params, new SudyJsonHttpResponseHandler() {

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable,
                                errorResponse);
                        SeuLogUtil.error(SeuUtil.SUDY_TAG, "检查文件是否有权限和空间 fail:" + statusCode + ";"
                                + errorResponse);
                    }

                    public void onFinish() {
                        super.onFinish();
                    }

                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        if (response != null) {
                            try {
                                String result = response.getString("result");
                                if (result.equals("1")) {
                                    listener.checkDone();
                                } else {
                                    listener.checkFail();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }
                        }
                        super.onSuccess(statusCode, headers, response);
                    }

                });

    }

    /**
     * 注册apns key
     */
    public static void regApns() {
        Log.e("regApns", "regApns");

        PreferenceUtil PreferenceUtil = com.minonix.iportal.util.PreferenceUtil.getInstance(context);

        // The cached REG_STATE_JPUSH flag limits registration to once; it is set only after the
        // server accepts the key, so a failed attempt runs again on the next call.
        boolean isReged = PreferenceUtil.queryCacheSysBoolean(REG_STATE_JPUSH);
        if (isReged) {
            return;
        }
        Log.e("regApns", "regApns1");
        RequestParams params = new RequestParams();
        params.put("serialNo", com.minonix.iportal.util.SeuMobileUtil.getUserSerialNoMd5(context));
        String jpushId = getJpushId();
        Log.e("regApns", "pushId:" + jpushId);
        // Returns without sending when no push ID is available yet; the flag stays unset, so a
        // later call tries again.
        if (jpushId == null || jpushId.length() == 0) {
            return;
        }
        // The Xiaomi branch only logs the MiPush ID; the JPush ID is what gets registered here.
        if (com.minonix.iportal.util.Urls.TargetType != 901) {
            if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                String mipushId = MiPushClient.getRegId(context);
                Log.e("regApns", "miApnsKey:" + mipushId);
            }

        }
        params.put("apnsKey", jpushId);
        params.put("appName", "teacher");
        SeuHttpClient.getClient()
                .post(com.minonix.iportal.util.Urls.REG_APNSKEY_URL,
                        params, new AsyncHttpResponseHandler() {

                            public void onFailure(int errorCode,
                                                  Header[] headers, byte[] errorResponse, Throwable e) {
                            }

                            public void onFinish() {
                                super.onFinish();
                            }

                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] response) {
                                com.minonix.iportal.util.PreferenceUtil PreferenceUtil = com.minonix.iportal.util.PreferenceUtil.getInstance(context);
                                PreferenceUtil.saveCacheSys(REG_STATE_JPUSH, true);
                                Log.e("regApns", "regApns2");
                            }

                        });

    }

    /**
     * 注册小米apns key
     */
    public static void regMiApns() {
        Log.e("regMiApns", "regMiApns");

        PreferenceUtil PreferenceUtil = com.minonix.iportal.util.PreferenceUtil.getInstance(context);

        // Same once-only pattern as regApns with its own flag, registering the MiPush ID instead
        // of the JPush ID.
        boolean isReged = PreferenceUtil.queryCacheSysBoolean(REG_STATE_MIPUSH);
        if (isReged) {
            return;
        }
        Log.e("regMiApns", "regMiApns1");
        RequestParams params = new RequestParams();
        params.put("serialNo", com.minonix.iportal.util.SeuMobileUtil.getUserSerialNoMd5(context));
        String mipushId = MiPushClient.getRegId(context);
        if (mipushId == null || mipushId.length() == 0) {
            return;
        }
        params.put("apnsKey", mipushId);
        params.put("appName", "teacher");
        SeuHttpClient.getClient()
                .post(com.minonix.iportal.util.Urls.REG_APNSKEY_URL,
                        params, new AsyncHttpResponseHandler() {

                            public void onFailure(int errorCode,
                                                  Header[] headers, byte[] errorResponse, Throwable e) {
                            }

                            public void onFinish() {
                                super.onFinish();
                            }

                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] response) {
                                com.minonix.iportal.util.PreferenceUtil PreferenceUtil = com.minonix.iportal.util.PreferenceUtil.getInstance(context);
                                PreferenceUtil.saveCacheSys(REG_STATE_MIPUSH, true);
                                Log.e("regMiApns", "regMiApns2");
                            }

                        });

    }

    /**
     *
     * 底部导航栏占用高度
     */


    private static boolean checkDeviceHasNavigationBar(Context context) {
        boolean hasNavigationBar = false;

        Resources rs = context.getResources();

        // Starts from the framework's config_showNavigationBar resource; a missing resource leaves
        // the result false.
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");

        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }

        try {
            @SuppressWarnings("rawtypes")
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            @SuppressWarnings("unchecked")
            Method m = systemPropertiesClass.getMethod("get", String.class);
            // The qemu.hw.mainkeys system property, read by reflection on the hidden
            // SystemProperties class, overrides it: "1" means no bar and "0" forces one. Any
            // reflection error keeps the resource result.
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;
    }

    private static boolean isNavigationBarShowing(Context context) {
        boolean show;

        // Below API 17 or without a bar the result is false. Each brand has its own
        // Settings.Global key; a value of 0, also the default for a missing key, counts as the bar
        // showing, and brands not listed use navigationbar_is_min.
        if (checkDeviceHasNavigationBar(context) && Build.VERSION.SDK_INT >= 17) {
            String brand = Build.BRAND;

            String navigationBarIsMin = "navigationbar_is_min";

            if (brand.equalsIgnoreCase("HUAWEI")) {
                navigationBarIsMin = "navigationbar_is_min";
            } else if (brand.equalsIgnoreCase("XIAOMI")) {
                navigationBarIsMin = "force_fsg_nav_bar";
            } else if (brand.equalsIgnoreCase("VIVO")) {
                navigationBarIsMin = "navigation_gesture_on";
            } else if (brand.equalsIgnoreCase("OPPO")) {
                navigationBarIsMin = "navigation_gesture_on";
            }

            show = Settings.Global.getInt(context.getContentResolver(), navigationBarIsMin, 0) == 0;
        } else {
            show = false;
        }

        return show;
    }

    public static int getNavHeight(Context context) {
        Resources resources = context.getResources();
        // Returns the framework navigation_bar_height in pixels only when that resource exists and
        // the bar is judged visible, otherwise 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0 && isNavigationBarShowing(context)) {
            // 获取NavigationBar的高度
            return resources.getDimensionPixelSize(resourceId);
        }

        return 0;
    }

    /**
     * 显示软键盘
     *
     * @param activity
     * @param mInputEdit
     */
    public static void showSoftInputFromWindow(Activity activity, EditText mInputEdit) {
        // The field is made focusable and focused first, then the window is asked to keep the soft
        // keyboard visible.
        mInputEdit.setFocusable(true);
        mInputEdit.setFocusableInTouchMode(true);
        mInputEdit.requestFocus();
        activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
    /**
     * 设置服务号模块和rssId的位置
     */
    public static void setNavigationRssSort(String catagoryId,int sort){
        try {
            // Sets the sort value on every NavigationRss whose id column equals catagoryId and
            // saves each row; no matching row means no change, and a database error is only
            // logged.
            navRssDao = SeuMobileUtil.getHelper().getNavRssDao();
            List<NavigationRss> navigationRsses = navRssDao.queryBuilder().where().eq("id",catagoryId).query();
            for (NavigationRss rss : navigationRsses){
                rss.setSort(sort);
                navRssDao.createOrUpdate(rss);
            }
        }catch (SQLException e){
            e.printStackTrace();
            SeuLogUtil.error(e);
        }


    }

    /**
     * 检测网络 比较文件大小
     */
    public static void checkNet(final SudyActivity activity, final CheckNetListener listener, String fileSize) {

        // Wi-Fi proceeds at once; any other network asks for confirmation showing the file size,
        // continuing on confirm and failing on cancel. With no active network only a toast appears
        // and the listener is never called.
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info != null) {
            if (info.getTypeName().equalsIgnoreCase("wifi")) {
                listener.checkDone();
            } else {
                AlertDialogConfirmListener alertListener = new AlertDialogConfirmListener() {

                    @Override
                    public void onConfirm() {
                        listener.checkDone();
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        listener.checkFail();
                    }
                };
                String content = "您当前没有连接WIFI,此操作会消耗流量,是否继续" + "(文件大小:" + fileSize + ")";
                AlertDialogUtil.confirm(activity, alertListener, new String[]{content, "", "继续"});
            }
        } else {
            ToastUtil.show("获取网络失败，请检查网络");
        }
    }


    /**
     * 记录用户操作
     */

    public static void postUserAction() {
        // One-way report with an empty module and end time and the current time as start; the
        // response is only logged and failures are ignored.
        RequestParams params = new RequestParams();
        params.put("module", "");
        params.put("startTimeStamp", System.currentTimeMillis());
        params.put("endTimeStamp", "");
        SeuHttpClient.getClient()
                .post(Urls.User_Action,
                        params, new AsyncHttpResponseHandler() {

                            public void onFailure(int errorCode,
                                                  Header[] headers, byte[] errorResponse, Throwable e) {
                            }

                            public void onFinish() {
                                super.onFinish();
                            }

                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] response) {

                                Log.e("User_Action", "User_Action");

                            }

                        });


    }

    /**
     * 获取用户操作模块
     */

    public static void updateMoudle() {
        // Sends the platform name and the current time as identityStrategy; the response is only
        // logged and failures are ignored.
        RequestParams params = new RequestParams();
        params.put("devicePlatform", "android");
        params.put("identityStrategy", System.currentTimeMillis());

        SeuHttpClient.getClient()
                .post(Urls.Update_Module,
                        params, new AsyncHttpResponseHandler() {

                            public void onFailure(int errorCode,
                                                  Header[] headers, byte[] errorResponse, Throwable e) {
                            }

                            public void onFinish() {
                                super.onFinish();
                            }

                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] response) {

                                Log.e("User_Action", "User_Action");

                            }

                        });


    }

    //根据保存的用户信息，判断是不是登录切换用户
    public static boolean compareName(Context ctx, String nowName) {
        // The stored value is split on "#" and only its first part is compared, e.g. stored
        // "abc#123" matches nowName "abc"; an empty first part returns false.
        String nameContent = PreferenceUtil.getInstance(ctx).queryPersistSysString(IS_FIRST_LOGIN);
        String nameString = nameContent.trim();
        String userName = nowName;
        Log.e("test", "=============  nameContent:" + nameContent);
        String[] nameArray = nameString.split("\\#");

        if (nameArray != null && nameArray.length > 0) {

            String name = nameArray[0];
            Log.e("test", "=============  nowName:" + name);
            if (name.equals("")) {
                return false;
            } else {
                if (name.equals(userName)) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }


    public static String getPushRegistrationID(Context ctx) {

        // Picks the ID source in the same manufacturer order as getPushType, returning "" for any
        // null or empty ID. On Huawei this is the token cached by toRegisterHMS, so it stays empty
        // until that background fetch finishes.
        String registrationID = "";
        //设备为华为手机，获取HMS Token
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            registrationID = getHMSToken();
            if (registrationID == null || registrationID.equals("")) {
                return "";
            }
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            registrationID = PushClient.getInstance(ctx).getRegId();
            if (registrationID == null || registrationID.equals("")) {
                return "";
            }
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            registrationID = PushManager.getInstance().getRegisterID();
            if (registrationID == null || registrationID.equals("")) {
                return "";
            }
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            registrationID = MiPushClient.getRegId(ctx);
            if (registrationID == null || registrationID.equals("")) {
                return "";
            }
        } else {
            registrationID = JPushInterface.getRegistrationID(ctx);
            if (registrationID == null || registrationID.equals("")) {
                return "";
            }
        }
        return registrationID;

    }


    /**
     * 华为推送Token
     */
    private static String HMSToken;

    /**
     * Written from the worker thread in toRegisterHMS; null before that fetch succeeds.
     */
    public static String getHMSToken() {
        return HMSToken;
    }


    //判断手机平台，执行推送SDK的不同register操作
    public static void toRegisterPush(Context ctx) {
        // Dispatches to the vendor registration that matches getPushType; the OPPO, vivo and
        // Huawei paths fall back to toRegisterJPush when their service is unsupported or fails,
        // the Xiaomi path does not.
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            //华为平台执行华为推送SDK的register操作
            toRegisterHMS(ctx);
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            toRegisterVPush(ctx);
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            toRegisterOPush(ctx);
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            toRegisterMiPush(ctx);
        } else {
            toRegisterJPush(ctx);
        }

    }

    // 注册JPush极光推送平台
    public static void toRegisterJPush(Context ctx) {

        //极光推送平台：注册与服务器连接
        JPushInterface.setDebugMode(true);
        // Initialises JPush with the stored context rather than ctx and uses the device serial MD5
        // as alias; the saved PUSH_ID is whatever registration ID the SDK reports at this moment.
        JPushInterface.init(context);
        String userSerialNo = getUserSerialNoMd5(ctx);
        JPushInterface.setAlias(context, userSerialNo, null);

        PreferenceUtil.getInstance(ctx).savePersistSys("PUSH_ID", JPushInterface.getRegistrationID(ctx));
        Log.e("JPush", "toRegisterJPush: 极光推送ID-->" + JPushInterface.getRegistrationID(ctx));
    }

    // 注册MiPush小米推送平台
    public static void toRegisterMiPush(Context ctx) {

        // Runs only in the main process. App ID and key come from manifest meta-data MIPUSH_APPID
        // and MIPUSH_APPKEY; a missing entry throws, the exception is printed and no other push
        // service is registered.
        if (shouldInit()) {

            try {
                ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    String appId = applicationInfo.metaData.get("MIPUSH_APPID").toString().trim();
                    String appKey = applicationInfo.metaData.get("MIPUSH_APPKEY").toString().trim();
                    MiPushClient.registerPush(ctx, appId, appKey);
                    MiPushClient.setAlias(ctx, getUserSerialNoMd5(ctx), null);
                    PreferenceUtil.getInstance(ctx).savePersistSys("PUSH_ID", MiPushClient.getRegId(ctx));
                    Log.e("MiPush", "toRegisterMiPush: 小米推送ID-->" + MiPushClient.getRegId(ctx));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 注册OPush的OPPO推送平台
    public static void toRegisterOPush(Context ctx) {
        // When the device supports OPPO push, key and secret come from manifest meta-data and
        // OPPOPushCallback receives the registration result; notification permission is requested
        // right after. Unsupported devices register with JPush instead.
        if (PushManager.isSupportPush(ctx)) {
            try {
                ApplicationInfo applicationInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
                if (applicationInfo != null) {
                    String oPushId = applicationInfo.metaData.get("OPUSH_APPID").toString().trim();
                    String oPushKey = applicationInfo.metaData.get("OPUSH_APPKEY").toString().trim();
                    String oPushSecret = applicationInfo.metaData.get("OPUSH_APPSECRET").toString().trim();
                    PushManager.getInstance().register(ctx, oPushKey, oPushSecret, new OPPOPushCallback());
                    PushManager.getInstance().requestNotificationPermission();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            SeuLogUtil.error("OPush", "该平台暂不支持OPush");
            toRegisterJPush(ctx);
        }
    }

    // 注册VPush的Vivo推送平台
    public static void toRegisterVPush(Context ctx) {
        // Initialises vivo push and turns it on, logging the returned state code; unsupported
        // devices register with JPush instead.
        if (PushClient.getInstance(ctx).isSupport()) {
            PushClient.getInstance(ctx).initialize();
            PushClient.getInstance(ctx).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    Log.e("VPush", "toRegisterVPush: VPush注册状态" + state);
                }
            });
        } else {
            SeuLogUtil.error("VPush", "该平台暂不支持VPush");
            toRegisterJPush(ctx);
        }
    }

    // 注册HMS的华为推送平台
    public static void toRegisterHMS(final Context ctx) {
        //注册HMS
        Task<Void> hmsTask = HmsMessaging.getInstance(ctx).turnOnPush();
        // turnOnPush completes asynchronously, and the token is fetched only after it succeeds; a
        // failed turnOnPush switches to JPush.
        hmsTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {

                if (task.isSuccessful()) {
                    // getToken blocks, so it runs on a new single-thread executor off the callback
                    // thread; the token is cached in HMSToken and saved as PUSH_ID, and an
                    // ApiException switches to JPush.
                    ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
                    mSingleThreadExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String appID = AGConnectServicesConfig.fromContext(ctx).getString("client/app_id");
                                String token = HmsInstanceId.getInstance(ctx).getToken(appID, "HCM");
                                HMSToken = token;
                                Log.e("HMS", "toRegisterHMS: HMS注册成功,Token-->" + getHMSToken());
                                PreferenceUtil.getInstance(ctx).savePersistSys("PUSH_ID", getHMSToken());
                            } catch (ApiException e) {
                                //获取Token失败时改用极光推送
                                e.printStackTrace();
                                Log.e("HMS", "toRegisterHMS: HMS获取Token失败");
                                toRegisterJPush(ctx);
                            }
                        }
                    });
                } else {
                    //注册失败时改用极光推送
                    Log.e("HMS", "onComplete: 注册HMS失败");
                    toRegisterJPush(ctx);
                }
            }
        });

    }

    //注册华为apns key
    public static void regHMSApns(String token) {

        // Unlike regApns there is no once-only flag: every token passed in is posted, with an
        // empty appName, and the outcome is only logged.
        Log.e("regApns", "regHMSApns: onNewToken开始注册华为推送");
        RequestParams params = new RequestParams();
        params.put("serialNo", com.minonix.iportal.util.SeuMobileUtil.getUserSerialNoMd5(context));
        Log.e("regApns", "pushId:" + token);
        params.put("apnsKey", token);
        params.put("appName", "");
        SeuHttpClient.getClient()
                .post(com.minonix.iportal.util.Urls.REG_APNSKEY_URL,
                        params, new AsyncHttpResponseHandler() {

                            //成功注册
                            public void onSuccess(int statusCode,
                                                  Header[] headers, byte[] response) {
                                Log.e("regApns", "华为推送注册成功");
                            }

                            //失败注册
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                                Log.e("regApns", "华为推送注册失败");
                            }
                        });
    }

    /**
     * 获取推送平台类型
     */
    public static int getPushType() {
        Log.v("June", "PushType:" + android.os.Build.MANUFACTURER);
        // The manufacturer match ignores case; any manufacturer not listed gets JPUSH_TYPE.
        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("huawei")) {
            return HMSPUSH_TYPE;
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("vivo")) {
            return VPUSH_TYPE;
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("oppo")) {
            return OPUSH_TYPE;
        } else if (android.os.Build.MANUFACTURER.equalsIgnoreCase("xiaomi")) {
            return MIPUSH_TYPE;
        }
        return JPUSH_TYPE;
    }

    public static boolean isApplicationInBackground(final Context context) {
        // True only when the top activity of the most recent task belongs to another package; an
        // empty task list or a null top activity returns false.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (taskList != null && !taskList.isEmpty()) {
            ComponentName topActivity = taskList.get(0).topActivity;
            if (topActivity != null && !topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    public static String getPackageName() {
        return context.getPackageName();
    }

    /**
     * Called with empty strings on upload failure and cancel, and also by uploadAlbumPicture on
     * success, so empty IDs alone do not signal failure.
     */
    public interface UploadFileListener {

        public void uploadDone(String resId, String thumbResId);
    }

    /**
     * doSecondUpload receives the server ID of an identical file already stored; doUpload means a
     * full upload is needed.
     */
    public interface CheckFileExistListener {

        public void doSecondUpload(String fileId);

        public void doUpload();
    }

    /**
     * At most one method runs per check, and neither runs on HTTP or parse errors.
     */
    public interface CheckLimitSpaceListener {

        public void checkDone();

        public void checkFail();
    }

    /**
     * Neither method runs when there is no active network.
     */
    public interface CheckNetListener {

        public void checkDone();

        public void checkFail();
    }
}
