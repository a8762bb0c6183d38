/*
 * Extends the platform WebView into the app's page host. It configures settings and cookies,
 * decides per navigation whether a URL is loaded, run as a login redirect, handed to an installed
 * micro app or passed to another app, and after each page finishes it injects an app script and a
 * context object for the bundled bridge script. Downloads go through a confirmation dialog and a
 * background task that saves or opens the file. The window id set by loadUrl(url, windowId) is the
 * shared state: appInit uses it to pick the title and injected script, the URL scope check uses it
 * to find allowed prefixes, and the error handler uses it to choose an error page. It also offers
 * callbacks for closing, long-pressing images and vertical swipes, plus callJs, which returns
 * script results through numbered receivers on the JavaScript bridge.
 */
package com.minonix.iportal.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.PreViewPdfActivity;
import com.minonix.iportal.PreViewPhotoActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.WebloadCompleteEvent;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.js.FileChooseActivity;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.js.JsCompress;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.service.login.LoginRedirectHandler;
import com.minonix.iportal.stream.CountOutputStream;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.MdUtil;
import com.minonix.iportal.util.ParameterMap;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view is its own long-click listener: initSeu registers this, so onLongClick below runs for
 * every long press on the page.
 */
@SuppressLint("DefaultLocale")
public class SeuWebView extends WebView implements View.OnLongClickListener {

    public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30 iPortal/28";
    /**
     * Hosting activity. It is finished when the user cancels the download dialog and again just
     * before a downloaded file is opened; while it is null, both steps skip the finish.
     */
    private SudyActivity activity;
    /**
     * Set by the download listener on the manufacturers isHuawei lists. onReceivedError consumes
     * it exactly once, skipping the error page that follows a download start, and then clears it.
     */
    private boolean huaweiDownload;

    /**
     * Each of the three constructors calls initSeu, so every creation path, whether from code or
     * from a layout, gets the same settings and clients.
     */
    public SeuWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSeu(this);
    }

    public SeuWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSeu(this);
    }

    public SeuWebView(Context context) {
        super(context);
        initSeu(this);
    }

    /**
     * 是否正在处理登录跳转，防止页面多次加载的标志
     */
    private boolean isloading;

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * A title view set here is updated by onReceivedTitle only while defaultTitle is null.
     */
    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * With no progress bar set, onProgressChanged just passes progress to the base class and posts
     * no load-complete event.
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    private TextView titleView;
    private ProgressBar progressBar;

    public void setActivity(SudyActivity activity) {
        this.activity = activity;
    }

    /**
     * Any non-null value, even an empty string, stops page titles from overwriting titleView.
     */
    private String defaultTitle;

    public String getDefaultTitle() {
        return defaultTitle;
    }

    public void setDefaultTitle(String defaultTitle) {
        this.defaultTitle = defaultTitle;
    }

    /**
     * Adds one item in group 1 at order 0 with the given id and label; its click listener returns
     * false, so the click is left to the menu's normal handling.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo, final int itemId, String description) {
        menu.add(1, itemId, 0, description).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId1 = item.getItemId();
                        return false;
                    }
                });
    }

    public void enablecrossdomain() {
        try {
            Field field = WebView.class.getDeclaredField("mWebViewCore");
            field.setAccessible(true);
            Object mWebViewCore = field.get(this);

            Method method;

            method = mWebViewCore.getClass().getDeclaredMethod(
                    "nativeRegisterURLSchemeAsLocal", String.class);
            method.setAccessible(true);
            method.invoke(mWebViewCore, "http");
            method.invoke(mWebViewCore, "https");
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }

    public void enablecrossdomain41() {
        try {
            Field webViewField = WebView.class.getDeclaredField("mProvider");
            webViewField.setAccessible(true);
            Object webViewInstance = webViewField.get(this);
            Field webViewCoreField = webViewInstance.getClass()
                    .getDeclaredField("mWebViewCore");
            webViewCoreField.setAccessible(true);
            Object webViewCore = webViewCoreField.get(webViewInstance);

            Field mNativeClass = webViewInstance.getClass()
                    .getDeclaredField("mNativeClass");
            mNativeClass.setAccessible(true);
            Object mNativeClassinstance = mNativeClass.get(webViewInstance);
            Method nativeRegisterURLSchemeAsLocal;

            nativeRegisterURLSchemeAsLocal = webViewCore
                    .getClass()
                    .getDeclaredMethod("nativeRegisterURLSchemeAsLocal",
                            int.class, String.class);

            nativeRegisterURLSchemeAsLocal.setAccessible(true);
            nativeRegisterURLSchemeAsLocal.invoke(webViewCore,
                    mNativeClassinstance, "http");
            nativeRegisterURLSchemeAsLocal.invoke(webViewCore,
                    mNativeClassinstance, "https");
        } catch (Exception e) {
            // 当前系统的WebView不支持该反射方式，忽略
        }

    }


    /**
     * Runs once per instance from the constructors. It applies cookie, script, storage, zoom and
     * file-access settings, extends the user agent, prepares storage directories, and installs the
     * navigation client, the chrome client, the download listener and the _suAndroidCall bridge,
     * in that order.
     */
    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    private void initSeu(final WebView webView) {
        // Third-party cookie acceptance is per WebView and the method exists only from API 21,
        // hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            SeuMobileUtil.getCookieManager().setAcceptThirdPartyCookies(webView, true);
        }
        // Removes these three interface names, so the only bridge this method adds to the page is
        // _suAndroidCall at the end.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        WebSettings websettings = webView.getSettings();
        websettings.setJavaScriptEnabled(true);
        websettings.setSavePassword(false);
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);
        websettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        websettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        websettings.setDomStorageEnabled(true);
        websettings.setDatabaseEnabled(true);
        websettings.setSupportZoom(true);
        websettings.setBuiltInZoomControls(true);
        websettings.setUseWideViewPort(true);
        websettings.setLoadWithOverviewMode(true);
        websettings.setDisplayZoomControls(false);
        websettings.setSavePassword(false);
        if (Build.VERSION.SDK_INT >= 21) {
            // From API 21, an https page may not load http subresources in this view.
            websettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        setOnLongClickListener(this);
        // Appends " iPortal/28" to the platform's default agent; the USER_AGENT constant above is
        // not what gets applied here.
        webView.getSettings()
                .setUserAgentString(
                        websettings.getUserAgentString() + " iPortal/28");
        // getDir with mode 0 returns app-private directories. The exists checks and mkdirs cover a
        // directory that is still missing before the paths are handed to the settings below.
        File dir = webView.getContext().getDir("dom-storage", 0);
        File dir1 = webView.getContext().getDir("geolocation", 0);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!dir1.exists()) {
            dir1.mkdirs();
        }
        websettings.setDatabasePath(dir.getAbsolutePath());
        websettings.setNeedInitialFocus(false);
        websettings.setAllowFileAccess(false);
        websettings.setGeolocationEnabled(true);
        websettings.setGeolocationDatabasePath(dir1.getAbsolutePath());
        // The file-URL access setters exist only from API 16. Each branch also calls the
        // reflection helper matched to that version; the helpers log or ignore their own failures.
        if (Build.VERSION.SDK_INT >= 16) {
            websettings.setAllowFileAccessFromFileURLs(false);
            websettings.setAllowUniversalAccessFromFileURLs(false);
            websettings.setAllowContentAccess(true);
            enablecrossdomain41();
        } else {
            enablecrossdomain();
        }
        WebViewDatabase.getInstance(webView.getContext());
        // One client per view. Its fields keep the cached URL scopes and the login-redirect
        // throttle for the whole life of the view.
        webView.setWebViewClient(new WebViewClient() {
            private LoginService preLogin = LoginService.getInstance();

            // Loaded lazily by the first checkPermisson call and never cleared afterwards, so a
            // later change of curWindowId does not change the allowed prefixes of this view.
            private String[] urlScopes;

            // time holds the end of the current 60-second window; redrectCount counts login URLs
            // seen in that window.
            private int redrectCount = 0;
            private long time = 0;

            private static final int MAX_COUNT = 5;
            private static final int MAX_TIME = 60 * 1000;

            // Returning true means this client handled the URL and the WebView will not load it
            // itself. The scope check runs before any scheme-specific handling.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.e("jyang ", "webviewUrl:" + url);
                String scheme = url.substring(0, url.indexOf(":")).toLowerCase();
                // A URL outside the app's scope is logged and dropped; returning true stops the
                // load with no page shown.
                if (!checkPermisson(url)) {
                    SeuLogUtil.error("View",
                            "the current url is not in permission, load failed.");
                    return true;
                }
                // These six schemes stay inside the app; any other scheme falls to the
                // external-intent branch at the bottom.
                if ("http".equals(scheme) || "https".equals(scheme)
                        || "javascript".equals(scheme) || "data".equals(scheme)
                        || "file".equals(scheme) || "iportal-app".equals(scheme)) {
                    // The custom scheme opens an installed micro app. For
                    // "iportal-app:com.a.b?x=1", packageId is "com.a.b" and params is "x=1",
                    // cached under "PARAMS_com.a.b" for the app to read. The URL must contain a
                    // '?', or the substring call throws.
                    if (scheme.equals("iportal-app")) {
                        String packageId = url.substring(url.indexOf(":") + 1,
                                url.indexOf("?"));
                        String params = url.substring(url.indexOf("?") + 1);
                        PreferenceUtil.getInstance(getContext()).saveCacheSys(
                                "PARAMS_" + packageId, params);
                        // Only the first app found for the package is used; if none is found, a
                        // toast says the app is not installed and the navigation is consumed.
                        MicroApp app = null;
                        List<MicroApp> appList = AppOperationUtil
                        .listEqPackage(packageId);
                        if(appList != null && appList.size() > 0){
                            app = appList.get(0);
                        }
                        if (app == null) {
                            ToastUtil.show("应用未安装");
                            return true;
                        }
                        // The context is cast to Activity, so this view must be hosted directly in
                        // an Activity for this scheme to work.
                        AppOperationUtil appOperation = AppOperationUtil
                                .getInstance((Activity) getContext());
                        final MicroApp microapp = app;
                        // If opening fails, the app record is uninstalled through
                        // AppOperationUtil; onDelete does nothing.
                        appOperation.setOpenListener(new AppOpenListener() {

                            @Override
                            public void onOpenFailure() {
                                AppOperationUtil.uninstallApp(microapp,
                                        getContext());
                            }

                            @Override
                            public void onDelete() {

                            }

                        });
                        appOperation.openAppMethod(app);
                        return true;
                    }
                    // Login URLs are throttled and resolved in the background instead of being
                    // loaded directly.
                    if (preLogin.isLoginUrl(url)) {
                        // Throttle trace: the first login URL at time t sets the window end to
                        // t+60000 and the count to 1. The sixth within that minute makes the count
                        // 6, which exceeds 5, and is dropped. The first one after t+60000 resets
                        // the count to 0 before it is incremented.
                        long now = System.currentTimeMillis();
                        if (now > time) {
                            redrectCount = 0;
                            time = now + MAX_TIME;
                        }
                        redrectCount++;
                        if (redrectCount > MAX_COUNT) {
                            return true;
                        }
                        // Only one login resolution runs at a time; isloading is reset in the
                        // finally block of the background runnable, even when it throws.
                        if (isloading) {
                            return true;
                        }
                        isloading = true;
                        // In the background, checkCookie may return a URI to load instead.
                        // Otherwise a serial login is tried; any result other than "200" swaps in
                        // a local error page, with type=nologin when there is no current user. On
                        // "200" the original URL is loaded again.
                        AsyncUtil.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    String u = url;
                                    URI uri = LoginRedirectHandler
                                            .checkCookie(new URI(url));
                                    if (uri != null) {
                                        u = uri.toURL().toString();
                                    } else {
                                        String result = preLogin
                                                .tryLoginWithSerial(false);
                                        if (!"200".equals(result)) {
                                            if (SeuMobileUtil.getCurrentUser() == null) {
                                                u = "file:///android_asset/www/loginerror.html?type=nologin";
                                            } else {
                                                u = "file:///android_asset/www/loginerror.html";
                                            }
                                        }
                                    }
                                    loadUrl(u);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    SeuLogUtil.error(e);
                                } finally {
                                    isloading = false;
                                }
                            }

                            // WebView calls must run on the UI thread, so the chosen URL is posted
                            // to the main thread rather than loaded from the worker.
                            private void loadUrl(final String u) {
                                AsyncUtil.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        view.loadUrl(u);
                                    }
                                });
                            }
                        });
                        // Consumed because the real load happens later, after the background step.
                        return true;
                    }
                    // Any other allowed URL is loaded by the WebView as usual.
                    return false;
                } else {
                    // Other schemes go to whatever app handles ACTION_VIEW. A missing handler is
                    // only logged, and the navigation is consumed either way.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        SeuLogUtil.error(e);
                    }
                    return true;
                }
            }

            private boolean checkPermisson(String url) {
                String scheme = url.substring(0, url.indexOf(":")).toLowerCase();
                if ("data".equals(scheme) || "javascript".equals(scheme)
                        || "about".equals(scheme)) {
                    return true;
                }
                if (urlScopes == null) {
                    Dao<MicroApp, Long> dao = null;
                    Dao<Component, Long> comDao = null;
                    try {
                        dao = DBHelper.getInstance(getContext()).getMicroAppDao();
                        comDao = DBHelper.getInstance(getContext())
                                .getComponentDao();
                        JSAddress jsAddress = new JSAddress(curWindowId);
                        String protocol = jsAddress.getProtocol();
                        MicroApp microApp = null;
                        if (protocol.equals("a") || protocol.equals("m")) {
                            microApp = dao.queryForId(Long.parseLong(jsAddress
                                    .getPath()));
                        } else if (protocol.equals("w")) {
                            Component component = comDao.queryForId(Long
                                    .parseLong(jsAddress.getPath()));
                            // A missing component allows the URL without caching anything, so the
                            // database lookup runs again on the next call.
                            if (component == null) {
                                return true;
                            }
                            List<MicroApp> apps = dao.queryForEq("orginAppId",
                                    component.getAppId());
                            if (apps == null || apps.size() == 0) {
                                microApp = null;
                            } else {
                                microApp = apps.get(0);
                            }
                        }
                        // The scope is split on commas without trimming, so "a, b" yields a second
                        // prefix that starts with a space.
                        if (microApp == null || microApp.getUrlScope() == null
                                || microApp.getUrlScope().length() == 0) {
                            urlScopes = new String[0];
                        } else {
                            urlScopes = microApp.getUrlScope().split(",");
                        }
                    } catch (Exception e) {
                        SeuLogUtil.error(e);
                    }
                    // After any lookup failure, such as a non-numeric id making parseLong throw,
                    // an empty array is cached, and every later URL of this view is allowed.
                    if (urlScopes == null)
                        urlScopes = new String[0];
                }
                if (urlScopes == null || urlScopes.length == 0)
                    return true;
                // Plain case-sensitive prefix match against each scope entry.
                for (String urlScope : urlScopes) {
                    if (url.startsWith(urlScope))
                        return true;
                }
                return false;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                if (!permission(url)) {
                    throw new RuntimeException("not permition this url! " + url);
                }
                super.onLoadResource(view, url);
            }

            private boolean permission(String url) {

                return true;
            }

            // After each page except about: pages, the app's own script runs first, then the
            // context object and the bundled bridge script, and then two load events go out on the
            // bus.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webView.addJavascriptInterface(jsInterface, "_suAndroidCall");
                if (url.startsWith("about:")) {
                    return;
                }
                if (injectJs != null && injectJs.trim().length() > 0) {
                    view.loadUrl("javascript:" + injectJs);
                }

                // The context the bridge script reads: where to load cordova.js from the local
                // HTTP port, the current window id, the view size in pixels, and the extras built
                // by loadUrl(url, windowId).
                JSONObject obj = new JSONObject();
                try {
                    obj.put("libPath", "http://localhost:" + Urls.HTTPPORT
                            + "/www/cordova.js");
                    obj.put("windowId", getCurWindowId());
                    obj.put("windowWidth", view.getWidth());
                    obj.put("windowHeight", view.getHeight());
                    obj.put("extras", extras);
                    view.loadUrl("javascript:" + buildJs(obj));
                } catch (Exception e) {
                    SeuLogUtil.error(e);
                }
                // Posts the string "webviewfinish" and then a WebloadCompleteEvent.
                // onProgressChanged also posts that event at 100%, so subscribers can see it more
                // than once per page.
                BusProvider.getInstance().post("webviewfinish");
                WebloadCompleteEvent loadCompleteEvent = new WebloadCompleteEvent();
                BusProvider.getInstance().post(loadCompleteEvent);


            }

            // Builds a self-running function that does nothing unless window.iPortal exists,
            // returns at once if window.iPortal.isReady is already set, and otherwise assigns the
            // context and runs the bundled script text inline.
            private String buildJs(JSONObject obj) {
                StringBuilder builder = new StringBuilder();
                builder.append("(function(){");
                builder.append("if(window.iPortal){");
                builder.append("if(window.iPortal.isReady){");
                builder.append("return true");
                builder.append("}");

                builder.append("window.iPortal.context = ");
                builder.append(obj.toString());
                builder.append(";");

                builder.append(getJsFile());
                builder.append(" return true;"); // js执行返回true表示完全执行成功
                builder.append("}");
                builder.append("})();");
                return builder.toString();
            }

            // Cached after the first successful read. A failed read returns "" without caching, so
            // the next finished page tries again.
            private String jsFile;

            // Reads the asset in 1 KB chunks into a buffer that starts at 10 KB and grows as
            // needed, decodes it as UTF-8, and compresses it with JsCompress before caching.
            private String getJsFile() {
                if (jsFile != null)
                    return jsFile;
                InputStream stream = null;
                try {
                    stream = new BufferedInputStream(SeuMobileUtil.getContext()
                            .getAssets().open("www/cordova-src.js"));
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream(
                            10 * 1024);
                    byte[] bufer = new byte[1024];
                    int len = 0;
                    while ((len = stream.read(bufer)) != -1) {
                        buffer.write(bufer, 0, len);
                    }
                    jsFile = new String(buffer.toByteArray(), "UTF-8");
                    JsCompress jsCompress = new JsCompress();
                    jsFile = jsCompress.compress(jsFile);
                    return jsFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            SeuLogUtil.error(e);
                        }
                    }
                }
                return "";
            }

            // On the listed manufacturers, the first error after a download start is skipped and
            // the flag is cleared. Otherwise the error page depends on the window protocol: "a"
            // gets error_app and "w" gets error_widget, both through loadUrl(url, windowId), which
            // reruns appInit. Any other protocol gets error_app through plain loadUrl, leaving the
            // window id as it was.
            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (isHuawei()) {
                    if (huaweiDownload) {
                        huaweiDownload = false;
                        return;
                    }
                }
                String protocol = new JSAddress(curWindowId).getProtocol();
                if (protocol.equals("a")) {
                    loadUrl("file:///android_asset/www/error_app.html",
                            curWindowId);
                } else if (protocol.equals("w")) {
                    loadUrl("file:///android_asset/www/error_widget.html",
                            curWindowId);
                } else {
                    loadUrl("file:///android_asset/www/error_app.html");
                }
                WebloadCompleteEvent loadCompleteEvent = new WebloadCompleteEvent();
                BusProvider.getInstance().post(loadCompleteEvent);
            }

        });
        webView.setWebChromeClient(new Chrome());
        // URLs that do not start with "http" (which also covers "https"), and any mimetype
        // containing "mpegurl", are handed to an external viewer. Everything else gets a
        // confirmation dialog.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(final String url, final String ua,
                                        final String contentDisposition, final String mimetype,
                                        long contentLength) {
                if (isHuawei()) {
                    huaweiDownload = true;
                }
                String tmu = url.toLowerCase();
                if ((!tmu.startsWith("http") && !tmu.startsWith("https"))
                        || mimetype.indexOf("mpegurl") != -1) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        webView.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        SeuLogUtil.error(e);
                    }
                } else {
                    // Dialog buttons: the negative one closes the dialog and finishes the hosting
                    // activity, the neutral one depends on the file type, and the positive one
                    // downloads.
                    AlertDialog alertDialog = new AlertDialog.Builder(
                            webView.getContext()).create();
                    alertDialog.setTitle("提示");
                    alertDialog.setMessage("是否下载此文件");
                    // One task is shared by the "open" and "download" buttons; startDownload fills
                    // its progress dialog each time it runs.
                    final DownloadTask task = new DownloadTask(url, ua, contentDisposition,
                            mimetype, contentLength);

                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (activity != null) {
                                        activity.finish();
                                    }
                                }
                            });
                    // The suffix test applies to the whole Content-Disposition string, which must
                    // be non-null here. "attachment; filename=a.pdf" ends with ".pdf" and gets the
                    // PDF preview, while a quoted filename="a.pdf" ends with a quote and falls
                    // through to the generic "open" button.
                    if (contentDisposition.endsWith(".pdf")) {
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "浏览",
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(webView.getContext(), PreViewPdfActivity.class);
                                        intent.putExtra("pdfUrl", url);
                                        webView.getContext().startActivity(intent);
                                    }
                                });
                    } else if (contentDisposition.endsWith(".png") ||
                            contentDisposition.endsWith(".jpg") ||
                            contentDisposition.endsWith(".jpeg") ||
                            contentDisposition.endsWith(".PNG") ||
                            contentDisposition.endsWith(".JPG") ||
                            contentDisposition.endsWith(".JPEG")
                            ) {
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "浏览",
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(webView.getContext(), PreViewPhotoActivity.class);
                                        intent.putExtra("url", url);
                                        webView.getContext().startActivity(intent);
                                    }
                                });
                    } else {
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "打开",
                                new android.content.DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Opening downloads into the temp folder (or reuses a file
                                        // already there) and then launches a viewer for it.
                                        task.startDownload(DownloadTask.OPTION_OPEN);
                                        dialog.dismiss();
                                    }
                                });
                    }
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "下载",
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    task.startDownload(DownloadTask.OPTION_DOWN);
                                    dialog.dismiss();
                                }
                            });
                    alertDialog.show();
                }
            }
        });
        // The bridge object is created once per view; onPageFinished adds the same object again
        // after every page.
        jsInterface = new JsInterface(webView);
        webView.addJavascriptInterface(jsInterface, "_suAndroidCall");
    }

    private JsInterface jsInterface;

    /**
     * Returns true for any of seven lower-cased manufacturer names, not for a single one; an empty
     * or null manufacturer gives false.
     */
    private boolean isHuawei() {
        String manu = android.os.Build.MANUFACTURER;
        if (manu != null && manu.length() > 0) {
            manu = manu.toLowerCase();
            Log.i("manufacturer", "initView: " + manu);
            if (manu.equals("huawei") || manu.equals("samsung")
                    || manu.equals("oppo") || manu.equals("vivo")
                    || manu.equals("sony") || manu.equals("meizu")
                    || manu.equals("xiaomi")) {
                return true;
            }
        }
        return false;
    }

    class Chrome extends WebChromeClient {

        public void openFileChooser(ValueCallback<Uri> uploadMsgAbove5) {
            startFileChooseActivity(uploadMsgAbove5);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsgAbove5,
                                    String acceptType) {
            startFileChooseActivity(uploadMsgAbove5);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsgAbove5,
                                    String acceptType, String capture) {
            startFileChooseActivity(uploadMsgAbove5);
        }

        @SuppressLint("NewApi")
        @Override
        public boolean onShowFileChooser(WebView webView,
                                         ValueCallback<Uri[]> uploadMsgAboveL,
                                         FileChooserParams fileChooserParams) {
            // Returning true keeps the callback pending, so whoever takes it from ParameterPipe
            // must complete it.
            startFileChooseActivity5(uploadMsgAboveL);
            return true;
        }

        /**
         * A callback object cannot travel in an Intent, so it is stored under a key and only the
         * key is sent. The extra name ("UploadCallbackKey" here, "UploadMessageAboveLKey" below)
         * tells the activity which callback type it will get back.
         */
        private void startFileChooseActivity(ValueCallback<Uri> uploadMsgAbove5) {
            final String key = ParameterPipe.putParam(uploadMsgAbove5);
            Intent intent = new Intent(getContext(), FileChooseActivity.class);
            intent.putExtra("UploadCallbackKey", key);
            getContext().startActivity(intent);
        }

        private void startFileChooseActivity5(
                ValueCallback<Uri[]> uploadMsgAboveL) {
            final String key = ParameterPipe.putParam(uploadMsgAboveL);
            Intent intent = new Intent(getContext(), FileChooseActivity.class);
            intent.putExtra("UploadMessageAboveLKey", key);
            getContext().startActivity(intent);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message,
                                  String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        /**
         * At 100 the bar is hidden and a load-complete event is posted; below 100 it is shown and
         * set to the new value. When Urls.TargetType is 316, a new clip drawable in
         * progressBarColor replaces the progress drawable on every update.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (progressBar == null) {
                super.onProgressChanged(view, newProgress);
                return;
            }
            if (newProgress == 100) {
                progressBar.setVisibility(View.GONE);
                WebloadCompleteEvent loadCompleteEvent = new WebloadCompleteEvent();
                BusProvider.getInstance().post(loadCompleteEvent);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                if (Urls.TargetType == 316) {
                    ClipDrawable d = new ClipDrawable(new ColorDrawable(getResources().getColor(R.color.progressBarColor)),
                            Gravity.LEFT, ClipDrawable.HORIZONTAL);
                    progressBar.setProgressDrawable(d);
                }
                progressBar.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }

        /**
         * The page title is shown only when a title view exists, no default title is set, and the
         * title is non-null.
         */
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if (titleView != null && defaultTitle == null && title != null) {
                titleView.setText(title);
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            super.onGeolocationPermissionsHidePrompt();
        }

        /**
         * The dialog cannot be dismissed, so the page only continues once the user picks. Passing
         * false as the last argument means the choice is not kept, and the next request from the
         * origin asks again.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,
                                                       final GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            new AlertDialog.Builder(getContext())
                    .setTitle("提示")
                    .setMessage(origin + " 请求获取您的位置信息")
                    .setCancelable(false)
                    .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, true, false);
                        }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callback.invoke(origin, false, false);
                        }
                    })
                    .show();
        }

    }

    /** 执行js，并将结果通过receiver回调 **/
    public void callJs(String js, JsInterface.JsReceiver receiver) {
        // Each call gets a new id starting from 1. The script must be a single expression, because
        // it is placed after "a = "; a thrown error's message becomes the result. Example: with id
        // 3 and "document.title", the page evaluates the title and, 1 ms later, calls
        // _suAndroidCall.sendReuslt('3', title), which reaches the receiver stored under "3".
        receiverId++;
        jsInterface.addReceiver(String.valueOf(receiverId), receiver);
        loadUrl("javascript:(function(id){"
                + "var a = null; try{a = " + js + ";}catch(e){a = e.message;} "
                + "setTimeout(function(){_suAndroidCall.sendReuslt(id, a)},1);"
                + "})('" + receiverId + "');");
    }

    private int receiverId;

    /**
     * Read through JSAddress: its protocol ("a", "m" or "w") picks the table and its path is
     * parsed as a numeric id. The default "w:0" is used until a window id is set.
     */
    private String curWindowId = "w:0";

    @Override
    public void loadUrl(String url) {
        super.loadUrl(url);
    }

    /**
     * The window id is stored first, so appInit and later scope and error lookups use it. Extras
     * are rebuilt only when the URL has a query; without one, the previous extras stay. The parsed
     * query plus the appended _iporal.* values are copied into extras, one JSON array per name,
     * but the URL that is loaded is not changed.
     */
    public void loadUrl(String url, String windowId) {
        System.out.println(url);
        curWindowId = windowId;
        if (url.indexOf("?") != -1) {
            String params = url.substring(url.indexOf("?") + 1);
            ParameterMap pm = new ParameterMap("&");
            pm.parseParameters(params);
            pm.appendParameter("_iporal.platform", "Android "
                    + android.os.Build.VERSION.SDK_INT);
            User currentUser = SeuMobileUtil.getCurrentUser();
            pm.appendParameter("_iporal.uuid", currentUser == null ? "" : currentUser.getDevice());
            pm.appendParameter("_iporal.screenDpi",
                    SeuMobileUtil.getScreenDpi());
            pm.appendParameter("_iporal.iportalVersion", "28");
            extras = new JSONObject();
            Map<String, List<String>> paramMap = pm.getParameterMap();
            for (Map.Entry<String, List<String>> entry : paramMap.entrySet()) {
                try {
                    extras.put(entry.getKey(), new JSONArray(entry.getValue()));
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
            }
        }
        appInit();
        loadUrl(url);
    }

    /**
     * getTitle below overrides WebView.getTitle and returns this app or component name, not the
     * page title; it stays null until appInit finds a record.
     */
    private String mTitle;

    public String getTitle() {
        return mTitle;
    }

    /**
     * For "a" and "m", the title and the injected script come from the MicroApp record; a missing
     * record throws inside the try and is only logged. For "w", only the title is set. When
     * nothing new is read, injectJs keeps its earlier value. The database helper is closed after
     * every call.
     */
    private void appInit() {
        try {
            JSAddress address = new JSAddress(curWindowId);
            String protocol = address.getProtocol();
            if (protocol.equals("a") || protocol.equals("m")) {
                Dao<MicroApp, Long> microAppDao = DBHelper.getInstance(
                        getContext()).getMicroAppDao();
                MicroApp app = microAppDao.queryForId(Long.parseLong(address
                        .getPath()));
                mTitle = app.getAppName();
                injectJs = app.getInjectJs();
                if (injectJs != null && injectJs.trim().length() > 0) {
                    JsCompress compress = new JsCompress();
                    // The wrapper keeps an error in the app script from stopping later code:
                    // "foo()" becomes "try{foo()}catch(e){console.log(e);};" before compression.
                    injectJs = "try{" + injectJs + "}catch(e){console.log(e);};";
                    injectJs = compress.compress(injectJs);
                }
            } else if (protocol.equals("w")) {
                Component component = DBHelper.getInstance(getContext())
                        .getComponentDao()
                        .queryForId(Long.parseLong(address.getPath()));
                if (component != null) {
                    mTitle = component.getAppName();
                }
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
        } finally {
            DBHelper.getInstance(getContext()).close();
        }
    }

    /**
     * Run by onPageFinished on every non-about page while it is non-blank.
     */
    private String injectJs;

    public String getCurWindowId() {
        return curWindowId;
    }

    public void setCurWindowId(String curWindowId) {
        this.curWindowId = curWindowId;
    }

    /**
     * Sent to pages as context.extras; starts empty and is replaced by loadUrl(url, windowId)
     * whenever the URL carries a query.
     */
    private JSONObject extras = new JSONObject();

    public JSONObject getExtras() {
        return extras;
    }

    public void setExtras(JSONObject extras) {
        this.extras = extras;
    }

    public static abstract interface CloseListener {
        public boolean onClose(String key);
    }

    private List<CloseListener> closeListeners = new ArrayList<CloseListener>();

    public void addCloseListener(CloseListener closeListener) {
        closeListeners.add(closeListener);
    }

    public void removeCloseListener(CloseListener closeListener) {
        closeListeners.remove(closeListener);
    }

    /**
     * Asks the listeners in the order they were added; the first to return true ends the loop. An
     * empty list, or no listener returning true, gives false.
     */
    public boolean closeWebview(String key) {
        for (CloseListener closeListener : closeListeners) {
            if (closeListener.onClose(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds one download's request data. startDownload runs the transfer on an AsyncTask and
     * reports progress through progressDialog, which is created anew on each start.
     */
    class DownloadTask {
        String url;
        String userAgent;
        String contentDisposition;
        String mimetype;
        long contentLength;
        /**
         * OPTION_OPEN saves to a temp file named after the URL's MD5 and reuses it if it is
         * already there; OPTION_DOWN saves under Download with a free, numbered name.
         */
        static final int OPTION_OPEN = 0;
        static final int OPTION_DOWN = 1;
        ProgressDialog progressDialog;

        public DownloadTask(String url, String userAgent,
                            String contentDisposition, String mimetype, long contentLength) {
            this.url = url;
            this.userAgent = userAgent;
            this.contentDisposition = contentDisposition;
            this.mimetype = mimetype;
            this.contentLength = contentLength;
        }

        /**
         * 开始下载
         */
        public void startDownload(final int option) {
            final SeuWebView view = SeuWebView.this;
            // No storage path means a toast and no task at all.
            String path = SeuMobileUtil.getSDPath();
            if (path == null) {
                ToastUtil.show("找不到sd卡目录，下载失败");
                return;
            }
            final SeuWebView webView = SeuWebView.this;
            // The result is an array of {response, exception}; {null, null} means an existing temp
            // file is reused without any request.
            final AsyncTask asyncTask = new AsyncTask<Object, Long, Object[]>() {
                HttpGet get;
                File file;

                @Override
                protected Object[] doInBackground(Object... params) {
                    HttpResponse response = null;
                    try {
                        String path = (String) params[0];
                        // The file name is worked out before the bracket encoding below, so the
                        // temp name's MD5 comes from the URL as received.
                        file = createFile(path, option);
                        if (option == OPTION_OPEN && file.exists()) {
                            //preview the temp file
                            return new Object[]{null, null};
                        }
                        HttpClient client = new DefaultHttpClient();
                        // java.net.URI rejects raw square brackets, so they are percent-encoded
                        // before building HttpGet. This overwrites the task's url field, so later
                        // runs of the same task start from the encoded form.
                        url = url.replace("[", "%5B").replace("]", "%5D");
                        get = new HttpGet(url);
                        // Sends the WebView's cookies for this URL and the page's user agent, so
                        // the server sees the same session as the page.
                        String tmp = SeuMobileUtil.getCookieManager().getCookie(
                                url);
                        get.setHeader(new BasicHeader("User-Agent", userAgent));
                        get.setHeader(new BasicHeader("Cookie", tmp));
                        response = client.execute(get);
                        // Only a 200 body is written to disk; any other status is still returned,
                        // and onPostExecute treats it as a failure.
                        if (200 == response.getStatusLine().getStatusCode()) {
                            HttpEntity entity = response.getEntity();
                            writeToSDCard(file, entity);
                        }
                        return new Object[]{response, null};
                    } catch (Exception e) {
                        SeuLogUtil.error(e);
                        return new Object[]{response, e};
                    }
                }

                // Streams the body to disk through a counting stream. Progress is published after
                // every 8192 onWrite calls, counting calls rather than bytes, or when the written
                // count equals the declared length.
                private void writeToSDCard(File file, HttpEntity entity) throws IOException {
                    final long length = entity.getContentLength();
                    CountOutputStream.OnDataWrite onDataWrite = new CountOutputStream.OnDataWrite() {
                        private int bufer = 8192;
                        private int sum = 0;

                        @Override
                        public void onWrite(CountOutputStream stream) {
                            sum++;
                            long count = stream.getWriteCount();
                            if (sum >= bufer || count == length) {
                                sum = 0;
                                publishProgress(length, count);
                            }
                        }
                    };
                    CountOutputStream output = null;
                    try {
                        output = new CountOutputStream(new BufferedOutputStream(new FileOutputStream(file)), onDataWrite);
                        entity.writeTo(output);
                        output.flush();
                    } finally {
                        if (output != null) {
                            try {
                                output.close();
                            } catch (IOException e) {
                                SeuLogUtil.error(e);
                            }
                        }
                    }
                }

                // Aborts the request if it was started, and deletes a partly written file; a null
                // request means the task was cancelled before any network call.
                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    if (get != null && !get.isAborted()) {
                        get.abort();
                    }
                    if (get != null && file != null && file.exists()) {
                        file.delete();
                    }
                }

                // Failure means an exception, or a status other than 200 when a request was made.
                // For example, OPTION_DOWN with a 404 shows "download failed" and deletes the
                // file, while OPTION_OPEN reusing a cached temp file has a null response, skips
                // both the failure path and the "saved at" toast, and goes straight to opening.
                @Override
                protected void onPostExecute(Object[] result) {
                    super.onPostExecute(result);
                    HttpResponse response = (HttpResponse) result[0];
                    Throwable e = (Throwable) result[1];
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (e != null ||
                            (!(option == OPTION_OPEN && response == null) &&
                                    response.getStatusLine().getStatusCode() != 200)) {
                        SeuLogUtil.error("DOWNLOAD",
                                "DOWNLOAD FAILED" + (e == null ? "" : e.getMessage()));
                        ToastUtil.show("下载失败");
                        if (file.exists()) file.delete();
                        return;
                    }
                    // 打开已存在的临时文件时不提示保存路径
                    boolean tempFile = option == OPTION_OPEN && response == null;
                    if (!tempFile) {
                        ToastUtil.show("文件保存在:" + file.getAbsolutePath());
                    }
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri = null;
                    // From API 24, a content URI from FileProvider with read permission granted is
                    // used, and the authority packageName + ".fileprovider" must match the
                    // provider the app declares; earlier versions use a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//对目标应用临时授权该Uri所代表的文件
                        uri = FileProvider.getUriForFile(SeuWebView.this.getContext(), SeuWebView.this.getContext().getPackageName() + ".fileprovider", file);
                    } else {
                        uri = Uri.parse(file.toURI().toString());
                    }
                    i.setDataAndType(uri, mimetype == null ? "*/*" : mimetype);
                    if (tempFile) {
                        Log.e("mimetype", "mimetype:" + mimetype);
                    }
                    // Only when some app can view the file is the hosting activity finished and
                    // the viewer started; otherwise nothing follows the toast.
                    if (SeuMobileUtil.isIntentAvailable(webView.getContext(), i)) {
                        if (activity != null)
                            activity.finish();
                        webView.getContext().startActivity(i);
                    }
                }

                // The dialog's range is 0 to 1000. Example: a length of 2,000,000 with 500,000
                // written gives 250. A length of 0 pins the bar at 990, and a count equal to the
                // length gives 1000.
                @Override
                protected void onProgressUpdate(Long... values) {
                    super.onProgressUpdate(values);
                    long max = values[0];
                    long prog = values[1];
                    if (max == 0) {
                        progressDialog
                                .setProgress((int) (990));
                    } else {
                        if (max == prog) {
                            progressDialog.setProgress(1000);
                        } else {
                            progressDialog
                                    .setProgress((int) (prog * 1000d / max));
                        }
                    }
                }
            };
            // The task starts before the dialog exists. This works because startDownload runs on
            // the main thread, and the task's progress and result callbacks are posted to that
            // thread, so none can run until this method has assigned progressDialog.
            asyncTask.execute(path);
            progressDialog = CommonProgressDialog
                    .createDownloadProgressDialog(view.getContext(), null, "");
            progressDialog
                    .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog cancels the task with interruption, which
                            // leads to onCancelled aborting the request and deleting the partial
                            // file.
                            asyncTask.cancel(true);
                        }
                    });
            progressDialog.setMax(1000);
            progressDialog.show();
        }

        private String getExtension(File file) {
            String name = file.getName();
            int index = name.lastIndexOf(".");
            if (index > 0) {
                return name.substring(index + 1);
            }
            return "";
        }

        /**
         * Keeps only the part after the last '/' or '\'. For example, "../x/a.txt" gives "a.txt",
         * while "dir/.." and "." give "", which createFile then replaces with a timestamp.
         */
        private String lastNameComponent(String name) {
            int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
            String last = slash == -1 ? name : name.substring(slash + 1);
            if (".".equals(last) || "..".equals(last)) {
                return "";
            }
            return last;
        }

        /**
         * The name comes from the Content-Disposition filename parameter (matched
         * case-insensitively, surrounding quotes removed), or else from the URL's last path
         * segment, URL-decoded. It is then reduced to its last component, falls back to the
         * current time in milliseconds, and is split at its last dot. For example,
         * filename="r.v2.pdf" becomes "r.v2" with ext "pdf", and is saved as Download/r.v2.pdf, or
         * as r.v2_1.pdf if that exists.
         */
        private File createFile(String path, int type) {
            String filename = null;
            if (contentDisposition != null
                    && contentDisposition.indexOf(";") != -1) {
                ParameterMap p = new ParameterMap(";");
                p.setIgnoreNameCace(true);
                p.parseParameters(contentDisposition);
                filename = p.getParameterValue("filename");
                if (filename != null && filename.startsWith("\"")) {
                    filename = filename.substring(1);
                }
                if (filename != null && filename.endsWith("\"")) {
                    filename = filename.substring(0, filename.length() - 1);
                }
            }
            // A malformed URL leaves u null, so getPath throws and doInBackground reports the
            // download as failed.
            if (filename == null || filename.length() == 0) {
                URL u = null;
                try {
                    u = new URL(url);
                } catch (MalformedURLException e) {
                    SeuLogUtil.error(e);
                }
                int last = u.getPath().lastIndexOf("/");
                if (last != -1) {
                    filename = u.getPath().substring(last + 1);
                    try {
                        filename = URLDecoder.decode(filename, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        SeuLogUtil.error(e);
                    }
                }
            }
            if (filename != null) {
                filename = lastNameComponent(filename);
            }
            if (filename == null || filename.length() == 0) {
                filename = System.currentTimeMillis() + "";
            }
            String ext = null;
            int eindex = filename.lastIndexOf(".");
            if (eindex != -1) {
                ext = filename.substring(eindex + 1);
                filename = filename.substring(0, eindex);
            }
            File file = null;
            // The temp name depends only on the URL, so opening the same URL again finds and
            // reuses the earlier file.
            if (type == OPTION_OPEN) {
                //用户点击打开文件操作，存入临时文件夹
                file = new File(path + "/Download/temp/"
                        + MdUtil.MD5(url)
                        + (ext == null ? "" : "." + ext));
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
            } else {
                file = new File(path + "/Download/" + filename
                        + (ext == null ? "" : "." + ext));
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                int i = 1;
                // Tries _1, _2 and so on until it finds a name with no existing file.
                while (file.exists()) {
                    file = new File(path + "/Download/" + filename + "_" + i + (ext == null ? "" : "." + ext));
                    i++;
                }
            }
            return file;
        }
    }

    private LongClickCallBack mCallBack;

    /**
     * For image hits, the image URL from getExtra goes to the callback. Returning false lets the
     * WebView's default long-press handling continue.
     */
    @Override
    public boolean onLongClick(View v) {
        HitTestResult result = getHitTestResult();
        if (result.getType() == HitTestResult.IMAGE_TYPE
                || result.getType() == HitTestResult.IMAGE_ANCHOR_TYPE
                || result.getType() == HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            if (mCallBack != null)
                mCallBack.onLongClickCallBack(result.getExtra());
        }
        return false;
    }

    public static abstract interface LongClickCallBack {
        public void onLongClickCallBack(String url);
    }

    public void setmCallBack(LongClickCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    public static abstract interface OnScrollChangedCallback {
        void onScrollChangeDown();

        void onScrollChangeUp();
    }

    private OnScrollChangedCallback mOnScrollChangedCallback;

    public void setOnScrollChangedCallback(
            OnScrollChangedCallback mOnScrollChangedCallback) {
        this.mOnScrollChangedCallback = mOnScrollChangedCallback;
    }

    /**
     * Y positions at finger down and finger up only; movement in between is ignored.
     */
    float newY;
    float oldY;

    /**
     * Compares only the down and up positions, with a 5-pixel threshold. Down at 100 and up at 140
     * calls onScrollChangeDown, up at 60 calls onScrollChangeUp, and up at 103 calls neither.
     * Every event still goes to the base class, so scrolling is unaffected.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                oldY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                newY = event.getY();
                if (mOnScrollChangedCallback != null) {
                    if (newY - oldY > 5) {
                        mOnScrollChangedCallback.onScrollChangeDown();
                    } else if (oldY - newY > 5) {
                        mOnScrollChangedCallback.onScrollChangeUp();
                    }
                }
                break;
        }
        return super.onTouchEvent(event);
    }

}
