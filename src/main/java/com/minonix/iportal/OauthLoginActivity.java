/*
 * Signs the user in through an embedded web page, then hands control to the rest of the app.
 * onCreate picks one of two flows from the persisted "loginType". For "OAuth", the page calls back
 * through a JavaScript bridge (JsInterface.closeWindow), which copies cookies into the shared HTTP
 * client and then getLoginedUserFromNet fetches the user. Otherwise the SeuWebView close listener
 * receives a JSON message carrying the user, and the web view's cookies are mirrored into the
 * client. Both paths end in afterLogin, which sets refresh and push flags, starts background
 * config requests and routes to toClazz, MainActivity or back to the caller.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.net.WifiProcess;
import com.minonix.iportal.service.xmpp.ParameterMap;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OauthLoginActivity extends SudyActivity {
    /**
     * Read from the intent. It makes afterLogin offer gesture-password re-registration and makes
     * the back button open MainActivity.
     */
    private boolean isGestureLock;
    /**
     * When true and no toClazz is given, both afterLogin and the back button open MainActivity
     * with showType 2.
     */
    private boolean fromOffline;
    /**
     * Id of the user signed in before this screen opened, 0 when the extra is absent. It is
     * compared with userId so the gesture prompt appears only when the same user signs in again.
     */
    private long logBeforeUserId;
    /**
     * Filled in afterLogin from the current user, after both flows have stored the new user.
     */
    private long userId=0L;
    /**
     * Push registration ids, read once in onCreate. They are sent as query parameters and checked
     * again in afterLogin. The empty default means "not registered".
     */
    private String pushId = "";
    private String miApnsKey = "";
    /**
     * Target screen after login. It stays null when the "toClass" extra is missing or names no
     * loadable class, and afterLogin then uses its other branches.
     */
    private Class<?> toClazz = null;
    /**
     * Last URL reported by onPageStarted and read by the bridge. JavascriptInterface methods run
     * on a WebView background thread rather than the UI thread that writes this field, hence
     * volatile.
     */
    private volatile String currentPageUrl = null;

    /**
     * Looked up in onCreate. Only the OAuth flow configures it through initWebView.
     */
    private SeuWebView oauthLoginWebview;

    /**
     * Installs the layout that holds oauth_login_webview, which onCreate looks up after the base
     * setup.
     */
    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_oauth_login);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName(getResources().getString(R.string.login));
        setTitleBack(true, R.drawable.nav_back_white);
        setTitleNameColor(getResources().getColor(R.color.white));
        setToolBarColor(R.color.primaryColor);
    }

    /**
     * Reads the routing extras, clears cookies, collects device and push ids, and loads the login
     * page for the configured flow.
     */
    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=this.getIntent();

        Bundle bundle = intent.getExtras();
        // "toClass" must be a fully qualified class name, resolved by reflection. A
        // ClassNotFoundException is only logged, leaving toClazz null.
        if (bundle != null && bundle.getString("toClass") != null) {
            String className = bundle.getString("toClass");
            try {
                this.toClazz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                SeuLogUtil.error(e);
                e.printStackTrace();
            }
        }

        oauthLoginWebview = (SeuWebView) this.findViewById(R.id.oauth_login_webview);
        this.isGestureLock = intent.getBooleanExtra("isGestureLock", false);
        this.fromOffline = intent.getBooleanExtra("fromOffline", false);

        logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0L);

        // Runs before either page is loaded, so the cookie clearing is finished before the web
        // login starts.
        LoginService.getInstance().clearCookie();

        String loginType = PreferenceUtil.getInstance(getApplicationContext())
                .queryPersistSysString("loginType");
        pushId = SeuMobileUtil.getJpushId();
        miApnsKey = MiPushClient.getRegId(this);

        // Only the exact string "OAuth" selects the bridge flow. Null or any other value falls
        // through to the close-listener flow.
        if ("OAuth".equals(loginType)) {
            //MI登录
            initWebView();
            // MessageFormat fills {0} to {5} in order and does not URL-encode them. The phone
            // model is sent as both deviceName and name.
            String url = MessageFormat.format("{0}?serialNo={1}&os=android&deviceName={2}&name={3}&apnsKey={4}&miApnsKey={5}",
                    Urls.MI_Login_URL,
                    SeuMobileUtil.getUserSerialNo(this),
                    SeuMobileUtil.getPhoneModel(),
                    SeuMobileUtil.getPhoneModel(),
                    pushId,
                    miApnsKey);
            oauthLoginWebview.loadUrl(url);

        } else {

            // Same query as the OAuth URL plus a fixed _p value, passed through unchanged.
            String url = MessageFormat.format("{0}?serialNo={1}&os=android&deviceName={2}&name={3}&apnsKey={4}&miApnsKey={5}&_p={6}",
                    Urls.JluzhWeb_URL,
                    SeuMobileUtil.getUserSerialNo(this),
                    SeuMobileUtil.getPhoneModel(),
                    SeuMobileUtil.getPhoneModel(),
                    pushId,
                    miApnsKey,
                    "YXM9MTAwMDAwMCZwPTEmbT1OJg__");
            // The page closes with a JSON message. Only "result" equal to 1 signs in; anything
            // else shows a failure toast and closes.
            oauthLoginWebview.addCloseListener(new SeuWebView.CloseListener() {
                @Override
                public boolean onClose(String closeMsg) {

                    try {
                        // Any parse error or missing key ("result", "user.data", "userPwd") ends
                        // in the catch below, which logs and finishes without signing in.
                        JSONObject closeMsgJson=new JSONObject(closeMsg);
                        int result = closeMsgJson.getInt("result");
                        if(result==1){
                                    // flush persists the cookies the page just set before they are
                                    // read and copied into the HTTP client.
                                    CookieManager cookieManager=SeuMobileUtil.getCookieManager();
                                    cookieManager.flush();
                                    String cookieStr = cookieManager.getCookie(Urls.JluzhWeb_URL);
                                    setHttpCookies(cookieStr);
                                    Log.e("oauthdev","cookieStr received");
                                    JSONObject userobject= closeMsgJson.getJSONObject("user").getJSONObject("data");
                                    String userPwd=closeMsgJson.getString("userPwd");

                                    // The previous user is cleared before the new user JSON is
                                    // stored, so the current user reflects only this login.
                                    SeuMobileUtil.clearCurrentUser();
                                    SeuMobileUtil.updateUser(userobject.toString());

                                    // Asks other screens to reload owner data, news, contacts, the
                                    // inbox and the app list. The inbox flag goes to the cache
                                    // store, the rest to the persistent store.
                                    PreferenceUtil.getInstance(activity).savePersistSys(
                                            SeuMobileUtil.isRefreshOwner, true);
                                    PreferenceUtil.getInstance(activity).savePersistSys(
                                            SeuMobileUtil.isRefreshNews, true);// 刷新新闻
                                    PreferenceUtil.getInstance(activity).savePersistSys(
                                            SeuMobileUtil.isRefreshNWTContact, true);// 刷新通讯录
                                    PreferenceUtil.getInstance(activity).saveCacheSys(
                                            SeuMobileUtil.isChangeUser, true);// 重新加载收件箱
                                    PreferenceUtil.getInstance(activity).savePersistSys(
                                            SeuMobileUtil.isRefreshApp, true);// 刷新应用列表
                                    PreferenceUtil.getInstance(getApplicationContext()).savePersistSys(
                                            SeuMobileUtil.USER_PASSWORD, userPwd);//保存用户密码
                                    // Called before afterLogin, whose requests are marked
                                    // setNeedLogin(true).
                                    LoginService.getInstance().enableAuth();
                                    // Only when the app's package name equals this fixed value,
                                    // the user is asked about automatic campus-network login. Both
                                    // buttons reach afterLogin; confirming also stores
                                    // wifi_self_login and starts the WifiProcess service.
                                    if (getPackageName().equals("com.example.portal")) {
                                        AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("wifi_self_login", true);
                                                Intent intent = new Intent(OauthLoginActivity.this, WifiProcess.class);
                                                startService(intent);
                                                afterLogin();
                                            }

                                            @Override
                                            public void onCancel() {
                                                super.onCancel();
                                                afterLogin();
                                            }
                                        }, false, new String[]{"是否开启自动登录上网功能" +
                                                "\n友情提示:\n开启后,无需手动登陆，自动帮助您连接校园网络", "校园网络认证设置",
                                                "开启"});

                                    } else {
                                        afterLogin();
                                    }
                        }else{
                                    toast("登录失败。");
                                    finish();
                        }
                    } catch (Exception e) {
                        SeuLogUtil.error(e);
                        e.printStackTrace();
                        finish();
                    }
                    // Returns true whatever the outcome, including after finish() on failure.
                    return true;
                }
            });
            oauthLoginWebview.loadUrl(url);
        }
    }

    /**
     * Splits the web view's cookie header at ';' and then at the first '='. For example, "sid=abc;
     * t=x=y" gives sid=abc and t=x=y. A piece without '=' becomes a cookie with an empty value.
     * Names are trimmed; values are not. Every cookie gets the JluzhWeb_URL host as domain and "/"
     * as path.
     */
    private void setHttpCookies(String cookieStr) {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for(String str : cookieStr.split("\\;")){
            String[]  cookieStrs=str.split("\\=", 2);
            BasicClientCookie cookie=new BasicClientCookie(cookieStrs[0].trim(),cookieStrs.length > 1 ? cookieStrs[1] : "");
            cookie.setDomain(android.net.Uri.parse(Urls.JluzhWeb_URL).getHost());
            cookie.setPath("/");
            cookies.add(cookie);
        }

        // Cookies already in the client store have their secure flag cleared first. Each parsed
        // cookie is then added to the client store and written back to the web view in Set-Cookie
        // form.
        CookieStore cookieStore=SeuHttpClient.getClient().cookieStore();
        copyCookies(cookieStore);
        CookieManager cookieManager=SeuMobileUtil.getCookieManager();
        for (Cookie cookie : cookies) {
            cookieStore.addCookie(cookie);
            cookieManager.setCookie(Urls.JluzhWeb_URL,buildCookie(cookie));
        }
        CookieSyncManager.getInstance().sync();

    }

    /**
     * Formats a cookie as a Set-Cookie value; only version 1 quotes the value. For example, name
     * sid, value abc, domain h, path "/" and version 0 give "sid=abc; Domain=h; Path=/;
     * Version=0". Cookies built in setHttpCookies set no version here.
     */
    private String buildCookie(Cookie cookie) {
        final StringBuilder buffer = new StringBuilder();
        buffer.append(cookie.getName());
        buffer.append("=");
        if (cookie.getVersion() ==1) {
            buffer.append("\"");
            buffer.append(cookie.getValue());
            buffer.append("\"");
        } else {
            buffer.append(cookie.getValue());
        }
        buffer.append("; Domain=").append(cookie.getDomain());
        buffer.append("; Path=").append(cookie.getPath());
        buffer.append("; Version=").append(cookie.getVersion());
        return buffer.toString();
    }


    /**
     * Copies nothing. It clears the secure flag on every cookie already in the store, in place,
     * casting each one to BasicClientCookie.
     */
    private void copyCookies(CookieStore store) {

        final List<Cookie> cookies = store.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                BasicClientCookie newCookie =(BasicClientCookie)cookie;
                newCookie.setSecure(false);
            }
        }
    }

    /**
     * Registered as "myLoginJsCall". The login page calls closeWindow with a status and a
     * URL-encoded cookie string.
     */
    class JsInterface {
        @JavascriptInterface
        public void closeWindow(String status, String cookiesStr) {
            // Calls made while a page on another protocol or host is shown return without effect.
            if (!isLoginPage(currentPageUrl)) {
                return;
            }
            // Only status "1" continues. Any other status does nothing and the screen stays open.
            if ("1".equals(status)) {
                CookieManager cookieManager=SeuMobileUtil.getCookieManager();
                // First cookie source: what the web view holds for MI_Login_URL. It is split on
                // ';' by ParameterMap and added to the client store with the login host as domain
                // and "/" as path.
                String cookieStr=cookieManager.getCookie(Urls.MI_Login_URL);
                ParameterMap parameterCookies = new ParameterMap(";");
                parameterCookies.parseParameters(cookieStr);
                Set<String> parameterNames = parameterCookies.getAllNames();
                List<Cookie> cookies = new ArrayList<Cookie>();
                CookieStore cookieStore=SeuHttpClient.getClient().cookieStore();
                URL url= null;
                try {
                    url = new URL(Urls.MI_Login_URL);
                } catch (MalformedURLException e) {
                    SeuLogUtil.error(e);
                }
                for (String name : parameterNames) {
                    BasicClientCookie cookie=new BasicClientCookie(name,parameterCookies.getParameterValue(name));
                    cookie.setPath("/");
                    cookie.setDomain(url.getHost());
                    cookieStore.addCookie(cookie);
                }

                // Second source: the argument, URL-decoded as UTF-8 and parsed by
                // LoginService.parseCookie. If decoding fails, the empty list is passed to
                // setCookies.
                String cookiesTemp;
                try {
                    cookiesTemp = URLDecoder.decode(cookiesStr, "UTF-8");
                    cookies=LoginService.getInstance().parseCookie(cookiesTemp, url.getHost());
                } catch (UnsupportedEncodingException e) {
                    SeuLogUtil.error(e);
                }

                // Auth is enabled before the user is fetched; a successful fetch then calls
                // afterLogin.
                LoginService.getInstance().setCookies(cookies);
                LoginService.getInstance().enableAuth();
                getLoginedUserFromNet();
            }
        }
    }

    /**
     * Matches only protocol and host, ignoring letter case. Path, query and port are not compared.
     * A null or malformed URL gives false.
     */
    private boolean isLoginPage(String pageUrl) {
        if (pageUrl == null) {
            return false;
        }
        try {
            URL page = new URL(pageUrl);
            URL login = new URL(Urls.MI_Login_URL);
            return page.getProtocol().equalsIgnoreCase(login.getProtocol())
                    && page.getHost().equalsIgnoreCase(login.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Enables JavaScript, registers the bridge, keeps all navigation inside the view and records
     * each page start for isLoginPage.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {

        WebSettings settings = oauthLoginWebview.getSettings();
        // 支持JavaScript
        settings.setJavaScriptEnabled(true);
        // JS调用Android
        oauthLoginWebview.addJavascriptInterface(new JsInterface(), "myLoginJsCall");
        // The alert override only delegates to the default handling.
        oauthLoginWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message,
                                     JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // 所有链接在当前WebView内打开
        oauthLoginWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads every link in this view and returns true so the system does not hand it to
                // another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Set when navigation starts, including redirects, so the bridge checks the page
                // that is now loading.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
            }
        });

    }

    /**
     * Shared end of both flows, called after the new user is stored. It records push state,
     * restarts XMPP, starts three asynchronous requests, resets per-user timers, then routes and
     * finishes.
     */
    public void afterLogin() {

        // Marks push registration as done only for non-empty ids from onCreate.
        if (pushId != null && pushId.length() > 0) {
            PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
                    SeuMobileUtil.REG_STATE_JPUSH, true);
        }

        if (miApnsKey != null && miApnsKey.length() > 0) {
            PreferenceUtil.getInstance(getApplicationContext()).saveCacheSys(
                    SeuMobileUtil.REG_STATE_MIPUSH, true);
        }

        // Resets the per-user navigation column time to 0 in the cache store.
        PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(
                SeuMobileUtil.Navigation_Rss_Column_Time, 0L);

        // XMPP重新登陆
        XMPPManager.getInstance().start();

        // Read here, after updateUser, so it is the new user's id; it is used in the checks below.
        userId=SeuMobileUtil.getCurrentUserId();

        // The three requests are asynchronous; the routing below does not wait for their
        // responses.
        getMsgVoiceConfig();
        getGmsgConfig();
        saveUserMobile();

        PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time,0L);

        //之前登陆的用户与本次登陆的用户不相同时，清空新应用
        if(PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysLong("Last_Login_User_Id") != userId){
            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_NAMES", "");
            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_TIME", 0L);
            PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_IDS", "");
        }

        MainActivity.isLogin = true;

        //跳回

        if (this.toClazz != null) {

            // The gesture prompt shows only for a gesture-lock entry by the same user as before.
            // Confirm opens LockRegisterActivity with request code 3044; cancel opens toClazz with
            // RESULT_OK.
            if (this.isGestureLock && logBeforeUserId ==userId) {
                AlertDialogUtil.confirm(this.activity, new AlertDialogConfirmListener() {
                    @Override
                    public void onConfirm() {
                        Intent intent = new Intent(activity, LockRegisterActivity.class);
                        intent.putExtra("isGestureLock", isGestureLock);
                        startActivityForResult(intent, 3044);
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        super.onCancel();
                        Intent intent = new Intent(activity, toClazz);
                        startActivity(intent);
                        setResult(RESULT_OK);
                        finish();
                    }
                }, false, new String[]{"旧的手势密码已被清除，是否重新设置？"});
            } else {
                Intent intent = new Intent(this, toClazz);
                this.startActivity(intent);
                this.setResult(RESULT_OK);
                finish();
            }
        } else if (this.fromOffline) {

            Intent intent = new Intent(activity, MainActivity.class);
            // showType is a static on MainActivity and is set before the activity starts.
            MainActivity.showType = 2;
            startActivity(intent);
            finish();
        } else {
            this.setResult(RESULT_OK);
            finish();
        }
    }
    /**
     * super.onBackPressed already finishes this screen. exitActivity then may open MainActivity
     * and calls finish again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.exitActivity();
    }

    /**
     * 关闭Activity，当需要手势密码设置时转回设置首页
     */
    private void exitActivity() {
        // For gesture-lock or offline entry, back opens MainActivity; showType 2 is set only for
        // offline entry.
        if (this.isGestureLock||fromOffline) { // 手势密码登录，直接点击返回按钮
            if(fromOffline){
                MainActivity.showType=2;
            }
            // Intent，转到首页
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Posts with login required. On result "1", data.voiceWarn is stored per user as
     * "msgVoiceConfig". A failure goes only to the base handler.
     */
    private void getMsgVoiceConfig() {
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GET_EMAIL_WARN_URL,
                params, new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        super.onFailure(statusCode, headers, throwable, response);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            if (response != null && response.getString("result").equals("1")) {
                                String voiceWarn = response.getJSONObject("data").getString("voiceWarn");
                                PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("msgVoiceConfig",voiceWarn);
                            }
                        } catch (JSONException e) {
                            SeuLogUtil.error(e);
                        }
                        super.onSuccess(statusCode, headers, response);
                    }
                });
    }

    /**
     * Sends the current user id and the MD5 form of the device serial number. The response is
     * passed to the base handler only.
     */
    private void saveUserMobile() {
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        params.put("userId", SeuMobileUtil.getCurrentUserId());
        params.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));
        SeuHttpClient.getClient().post(Urls.Save_User_Mobile_URL,
                params, new SudyJsonHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        super.onFailure(statusCode, headers, throwable, response);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                    }
                });
    }

    /**
     * For each group in data, upserts a Cluster keyed by groupId whose msgToggle is 1 only when
     * isEnableGroupNotice is "1". For example, groupId g1 with "0" stores toggle 0. A JSON error
     * stops the loop, keeping rows already written. A failed request shows a network-error toast.
     */
    private void getGmsgConfig() {
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GROUP_GET_MSG_CONFIG, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                toast(getString(R.string.networkerror));
                super.onFailure(statusCode, headers, throwable, response);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getString("result").equals("1")) {
                            JSONArray data = response.getJSONArray("data");
                            if (data == null) {
                                return;
                            }

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = (JSONObject) data.get(i);
                                String gmsgId = obj.getString("groupId");
                                String stateFlag = obj.getJSONObject("config").getString("isEnableGroupNotice");

                                Cluster cluster = new Cluster();
                                cluster.setBoxId(gmsgId);
                                cluster.setMsgToggle(stateFlag.equals("1") ? 1 : 0);
                                // A SQLException on one group is logged and the loop continues
                                // with the next group.
                                try {
                                    DBHelper.getInstance(getApplicationContext()).getClusterDao().createOrUpdate(cluster);
                                } catch (SQLException e) {
                                    SeuLogUtil.error(e);
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Any result other than "1" only logs the server's reason.
                            SeuLogUtil.error(TAG, response.getString("reason"));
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
     * Not marked setNeedLogin; it relies on the cookies just installed by closeWindow. On result
     * "1" with a device value, it stores the user, sets NEED_REFRESH_INDEX and calls afterLogin.
     */
    private void getLoginedUserFromNet() {

        RequestParams params = new RequestParams();
        SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, params,
                new SudyJsonHttpResponseHandler() {

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject response) {
                        super.onFailure(statusCode, headers, throwable, response);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            try {
                                if (response.getString("result").equals("1")) {
                                    JSONObject data = response.getJSONObject("data");
                                    User user = SeuMobileUtil.parseUser(data.toString());
                                    // A user without a device value is logged with the response
                                    // headers and JSON and shown a toast. afterLogin is not
                                    // reached and the screen stays open.
                                    if (user.getDevice()==null||user.getDevice().isEmpty()) {
                                        String msg = MessageFormat.format("login header[{0}] \n get user [{1}], userjson[{2}]", Arrays.toString(headers), Arrays.toString(headers), data.toString());
                                        SeuLogUtil.error("loginuserError", msg);
                                        toast("获取不到用户的设备号");
                                        return;
                                    }
                                    SeuMobileUtil.clearCurrentUser();
                                    SeuMobileUtil.updateUser(data.toString());
                                    PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEED_REFRESH_INDEX", true);
                                    afterLogin();
                                } else {
                                    SeuLogUtil.error(TAG, response.getString("reason"));
                                }
                            } catch (JSONException e) {
                                SeuLogUtil.error(e);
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
}
