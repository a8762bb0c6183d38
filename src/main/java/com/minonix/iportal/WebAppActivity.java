/*
 * Hosts a web app in a SeuWebView under a native toolbar whose look and behaviour come from static
 * configuration fields. It either loads a URL directly or, when started with a CacheApp extra,
 * opens that cached app through AppCollectUtil, first fetching its details from the server when
 * its test-version JSON holds an id. The toolbar's back, close and right buttons dispatch
 * cancellable DOM events into the page, and native navigation or finishing follows only when the
 * page does not cancel. Otto bus events start view setup, set the title and hide the loading
 * overlay. A long press on an image offers saving it or opening a decoded QR result, and debug
 * mode adds a draggable overlay button that shows the current URL and the cached console log.
 */
package com.minonix.iportal;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.DeleteComponentEvent;
import com.minonix.iportal.event.HtmlTitleEvent;
import com.minonix.iportal.event.InitHtmlViewEvent;
import com.minonix.iportal.event.WebloadCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.js.ErrorLogCall;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.skin.StatusBarBackground;
import com.minonix.iportal.util.AndroidBottomVirtualNav;
import com.minonix.iportal.util.AndroidBug5497Workaround;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CustomDialog;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppActivity extends SudyActivity {
    /**
     * Action of the broadcast that finishes every open instance; closeAll is registered for it in
     * onCreate and unregistered in onDestroy.
     */
    public static String CLOSE_ACTIVITY = WebAppActivity.class.getName() + "_close";

    public static int HideCloseButton = 0;//是否隐藏关闭页面的按钮 1：隐藏 ； 0：显示
    /**
     * Static, so one value is shared by every instance; initViews falls back to AppName when it is
     * null, and it is used as both the toolbar text and the web view's default title.
     */
    public static String Title;
    public static String RightButtonType;
    /**
     * Defaults to the literal "url"; onCreate replaces it with the intent extra when that extra is
     * non-empty, and because the field is static the new value remains for later instances.
     */
    public static String AppUrl = "url";
    public static String AppName = "appName";
    public static String Orientation;
    public static String APP_ID;
    /**
     * These flags count only when they equal "1"; their default strings never do, so by default
     * the toolbar, status bar and back button all stay visible.
     */
    public static String AppDisplayBar = "appDisplayBar";
    public static String HideStatusBar = "hideStatusBar";
    public static String HideBackButton = "hideBackButton";
    /**
     * Passed to Color.parseColor, so it must be a colour string that parser accepts; "#ffffff" in
     * any letter case is treated as no custom colour.
     */
    public static String NavBarColor;
    public static String AppIntentUrl;
    /**
     * Script that dispatches an "iPortalBack" event on window and returns the string "true" if a
     * page listener set event.cancelBehavior, otherwise "false"; a dispatch exception is
     * swallowed, so a result string is always returned. The right and close scripts below follow
     * the same pattern with their own event names.
     */
    private static String BACK_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalBack\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
    private static String RIGHT_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalRight\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
    private static String CLOSE_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalClose\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
    protected SeuWebView webView;
    private ProgressBar progressBar;
    private TextView centerTextView;
    private ImageView backIv;
    private LinearLayout backLinear;
    private TextView closeTv;
    private ImageView rightBtn;
    private LinearLayout rightBaseLayout;
    private LinearLayout emptyLayout;
    private GifMovieView emptyView;
    private CacheApp cacheApp;
    private Dao<CacheApp, Long> cappDao = null;
    private DBHelper dbHelper = null;
    /**
     * Record loaded from the database, or newly created, in getDataFromNet; its onDelete callback
     * reads it later.
     */
    private CacheApp testapp;
    /**
     * Parsed from the cached app's test-version JSON; it is sent as the POST parameter and also
     * used as the database key in getDataFromNet.
     */
    private long id;

    /**
     * Ensures unregisterReceiver runs at most once and only after a successful register.
     */
    private boolean mReceiverTag = false;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams wmParams;
    private Button debugBtn;
    /**
     * Screen size captured in createFloatView; mTouchListener uses it to turn raw touch
     * coordinates into offsets from the bottom-right corner.
     */
    private int widthPixels;
    private int heightPixels;
    /**
     * Created on the thread that builds the activity, so handleMessage runs there. The
     * image-decode thread sends message 0 once ImageUtil.decodeImage has finished, so the dialog
     * list can change safely.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (ImageUtil.isQR) {
                        // Appended after "保存图片", so it sits at position 1, which the dialog's
                        // click handler maps to opening ImageUtil.result.
                        adapter.add("识别二维码");
                    }

                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Any broadcast carrying CLOSE_ACTIVITY finishes this instance.
     */
    private BroadcastReceiver closeAll = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    /**
     * Sends the page the "iPortalRight" event; nothing native happens after it, whatever the page
     * answers.
     */
    private View.OnClickListener rightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.callJs(RIGHT_EVENT_JS, new JsInterface.JsReceiver() {
                @Override
                public void onResult(String result) {
                    if ("true".equals(result)) {
                        return;
                    }
                }
            });
        }
    };

    /**
     * Finishes the activity unless the page cancels the "iPortalClose" event.
     */
    private View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            webView.callJs(CLOSE_EVENT_JS, new JsInterface.JsReceiver() {
                @Override
                public void onResult(String result) {
                    if ("true".equals(result)) {
                        return;
                    }
                    finish();
                }
            });
        }
    };

    private FrameLayout mContainer;

    /**
     * Fetches the shared DBHelper on first use and keeps it for later calls.
     */
    private DBHelper getHelper() {
        if (dbHelper == null) {
            dbHelper = (DBHelper) DBHelper.getInstance(this);
        }
        return dbHelper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The presence of this extra decides which of the two start-up paths below runs.
        cacheApp = (CacheApp) intent.getSerializableExtra("app");
        setContentView(R.layout.activity_web_app);

        //虚拟导航栏背景替换
        AndroidBottomVirtualNav.assistActivity(findViewById(android.R.id.content), this);
        //解决listview输入框上弹
        AndroidBug5497Workaround.assistActivity(this);
        nativeBackTv = findViewById(R.id.native_text);
        emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        emptyView = (GifMovieView) findViewById(R.id.empty_gif_view);
        emptyView.setMovieResource(R.drawable.loading);

        // The loading overlay stays up until a WebloadCompleteEvent hides it.
        emptyLayout.setVisibility(View.VISIBLE);
        centerTextView = (TextView) findViewById(R.id.html_title);
        webView = (SeuWebView) findViewById(R.id.app_html_webview);
        progressBar = (ProgressBar) findViewById(R.id.webview_progressbar);
        backIv = (ImageView) findViewById(R.id.back);
        backLinear = (LinearLayout) findViewById(R.id.back_linear);
        closeTv = (TextView) findViewById(R.id.close_btn);
        rightBtn = (ImageView) findViewById(R.id.right_btn);
        rightBaseLayout = (LinearLayout) findViewById(R.id.right_actionbar_base);
        right_actionbar_text_base=(TextView)findViewById(R.id.right_actionbar_text_base);
        mContainer = findViewById(R.id.container);

        rightBaseLayout.setOnClickListener(rightListener);
        IntentFilter filter = new IntentFilter(CLOSE_ACTIVITY);
        // Set before registering, so onDestroy unregisters only what was registered here.
        mReceiverTag = true;
        registerReceiver(closeAll, filter);

        // On an image long press, decoding runs on a background thread while the dialog opens at
        // once with only the save option; the QR option is added later through handler message 0.
        // imgurl_tag is written on that thread and read later by SaveImage.
        webView.setmCallBack(new SeuWebView.LongClickCallBack() {
            @Override
            public void onLongClickCallBack(String imgurl) {
                new Thread() {
                    @Override
                    public void run() {
                        imgurl_tag = imgurl;
                        ImageUtil.decodeImage(imgurl_tag);
                        handler.sendEmptyMessage(0);
                    }
                }.start();
                showDialog();
            }
        });
        BusProvider.getInstance().register(this);
        // Without a cached app the toolbar is built here and the URL loads at once; the full
        // initViews runs only when an InitHtmlViewEvent with initView "1" arrives.
        if (cacheApp == null) {

            loadToolbar();
            if (null != intent.getStringExtra(AppIntentUrl) && intent.getStringExtra(AppIntentUrl).length() > 0) {
                AppUrl = intent.getStringExtra(AppIntentUrl);
            }
            webView.loadUrl(AppUrl);
        } else {
            AppCollectUtil.isOpening = false;
            // The isOpening flag is cleared before opening, so AppCollectUtil sees no open already
            // in progress.
            openCollectApp();
        }
    }

    private TextView nativeBackTv;
    private TextView right_actionbar_text_base;

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // The bottom margin equals the navigation bar height from SeuMobileUtil, which keeps page
        // content clear of the virtual buttons; it is reapplied on every resume.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, SeuMobileUtil.getNavHeight(WebAppActivity.this));

        webView.setLayoutParams(layoutParams);

        // "sensor" leaves orientation alone, "landscape" forces landscape, and any other value,
        // including null, forces portrait; the request is made only if it differs, so no needless
        // orientation change is triggered.
        if ("sensor".equals(Orientation)) {
            // keep the current orientation
        } else if ("landscape".equals(Orientation)) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Subscribe
    public void onReciveChat(InitHtmlViewEvent event) {
        // Otto delivers events on the posting thread, so view setup is moved onto the UI thread;
        // events with any other initView value are ignored.
        if (event.initView.equals("1"))
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initViews();

                }
            });
    }

    @Subscribe
    public void onReciveChat(WebloadCompleteEvent event) {
        emptyLayout.setVisibility(View.GONE);

    }

    @Subscribe
    public void onReciveChat(HtmlTitleEvent event) {
        if (event.htmlTitle != null && event.htmlTitle.length() > 0) {
            if (Urls.TargetType == 901) {
                centerTextView.setText(event.htmlTitle);
            } else {
                centerTextView.setText(event.htmlTitle);
            }
        } else {
            centerTextView.setText(event.htmlTitle);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register in onResume; the debug overlay button is also removed so it
        // does not stay over other screens while paused.
        BusProvider.getInstance().unregister(this);
        if (null != mWindowManager && null != debugBtn && debugBtn.isAttachedToWindow())
            mWindowManager.removeView(debugBtn);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mReceiverTag) {
            mReceiverTag = false;
            unregisterReceiver(closeAll);
        }
        if (null != mWindowManager && null != debugBtn && debugBtn.isAttachedToWindow())
            mWindowManager.removeView(debugBtn);
    }

    /**
     * Runs the debug overlay setup first, then fills in defaults, then configures the window and
     * toolbar, and loads the URL last so the progress bar and title view are attached before
     * loading starts.
     */
    private void initViews() {
        // From Android M onward an overlay needs user permission, so the settings screen is opened
        // with request code 100, and onActivityResult creates the button if permission is then
        // granted.
        if (PreferenceUtil.getInstance(this).queryPersistSysBoolean("CLIENT_IN_DEBUG_MODEL")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getApplicationContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, 100);
                } else {
                    createFloatView();
                }
            } else {
                createFloatView();
            }
        }
        // A null or empty orientation becomes "portrait", which matches what onResume already does
        // for unknown values.
        if (Orientation == null || Orientation.equals("")) {
            Orientation = "portrait";
        }
        if (Title == null) {
            Title = AppName;
        }

        // Full-screen mode is applied only when the flag is exactly "1".
        if (HideStatusBar.equals("1")) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//隐藏状态栏
        }
        // 判断是否隐藏顶部header
        if (AppDisplayBar.equals("1")) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.html_toolbar);
            toolbar.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // With the toolbar hidden, the container is pushed down by the status bar height so
            // page content does not sit under the status bar.
            layoutParams.setMargins(0, getStatusBarHeight(), 0, 0);
            mContainer.setLayoutParams(layoutParams);
            // A status bar colour is applied only when the value is not the literal placeholder,
            // is non-empty and is not white, and only on KitKat or newer.
            if (!NavBarColor.equals("navBarColor") && NavBarColor.length() > 0 && !NavBarColor.equalsIgnoreCase("#ffffff")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    StatusBarBackground statusBarBackground = new StatusBarBackground(this, Color.parseColor(NavBarColor));
                    statusBarBackground.setStatusBarbackColor();


                }
            }


        } else {
            loadToolbar();
            setStatusColor();
        }


        // The web view gets these views so it can update page-load progress and the title itself.
        webView.setProgressBar(progressBar);
        webView.setTitleView(centerTextView);
        webView.setDefaultTitle(Title);// 如果返回的Title为空，默认显示给定的Title


        if (AppUrl != null) {

            // Without APP_ID the page loads plainly; otherwise a JSAddress built from "a" and
            // APP_ID is passed as the second loadUrl argument.
            if (APP_ID == null) {
                webView.loadUrl(AppUrl);
            } else {
                JSAddress js = new JSAddress("a", APP_ID);
                webView.loadUrl(AppUrl, js.toString());
            }
        }
    }

    /**
     * The right button takes one of three known icons; any other non-empty value is shown as text
     * on a plain background. All of them use rightListener.
     */
    private void loadToolbar() {
        if (RightButtonType != null && !RightButtonType.equals("")) {
            if (RightButtonType.equals("addButton")) {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_html_addbutton));
                rightBtn.setOnClickListener(rightListener);

            } else if (RightButtonType.equals("settingButton")) {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_html_settingbutton));
                rightBtn.setOnClickListener(rightListener);
            } else if (RightButtonType.equals("moreButton")) {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_html_morebutton));
                rightBtn.setOnClickListener(rightListener);
            } else {
                rightBtn.setBackground(getResources().getDrawable(R.drawable.app_bg));
                rightBtn.setOnClickListener(rightListener);
                right_actionbar_text_base.setText(RightButtonType);
                right_actionbar_text_base.setTextColor(getResources().getColor(R.color.black_bg));
            }

        }
        // The back button is shown, and given backListener, unless HideBackButton is "1"; its icon
        // colour follows SeuMobileUtil.isBlackBack.
        if (!HideBackButton.equals("1")) {
            backIv.setVisibility(View.VISIBLE);
            backLinear.setVisibility(View.VISIBLE);
            if (SeuMobileUtil.isBlackBack) {
                backIv.setImageResource(R.drawable.nav_back_black);
            } else {
                backIv.setImageResource(R.drawable.nav_back_white);
            }
            backLinear.setOnClickListener(backListener);
        }
        centerTextView.setText(Title);

    }

    /**
     * Creates the overlay button if the overlay permission check passes, otherwise opens a
     * settings screen where the user can grant it.
     */
    public void requestPermission() {
        if (isFloatWindowOpAllowed(this)) {
            createFloatView();
        } else {
            openSetting();
        }
    }

    /**
     * API 19 is KitKat. Below it the check tests bit 27 of the application flags: 1 << 27 equals
     * 134217728, so the equality holds exactly when that bit is set.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isFloatWindowOpAllowed(Context context) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 19) {
            return checkOp(context, 24); // AppOpsManager.OP_SYSTEM_ALERT_WINDOW = 24
        } else {
            return (context.getApplicationInfo().flags & 1 << 27) == 134217728;
        }
    }

    /**
     * Tries a vendor-specific permission editor first and falls back to the standard app details
     * screen when that activity is missing. Both use request code 11, which onActivityResult does
     * not handle.
     */
    public void openSetting() {
        try {
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.setClassName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
            intent.putExtra("extra_pkgname", getPackageName());
            startActivityForResult(intent, 11);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivityForResult(intent, 11);
        }
    }

    /**
     * Calls AppOpsManager's checkOp(int, int, String) through reflection. It returns true only
     * when the result is MODE_ALLOWED, and false on any reflection failure or below API 19.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkOp(Context context, int op) {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 19) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class c = manager.getClass();
                Method m = c.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                return AppOpsManager.MODE_ALLOWED == (int) m.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            Log.e("jay", "Below API 19 cannot invoke!");
        }
        return false;
    }

    /**
     * An empty test-version string is treated as "{}". An "id" in it triggers a server lookup;
     * otherwise the cached app is opened as it is.
     */
    private void openCollectApp() {
        if (cacheApp == null) return;

        try {
            JSONObject jsonObj = new JSONObject(TextUtils.isEmpty(cacheApp.getTestVersion()) ? "{}" : cacheApp.getTestVersion());
            if (jsonObj.has("id")) {
                // The id is read as a string and parsed; a non-numeric value throws
                // NumberFormatException, which the outer catch logs, and nothing is opened.
                id = Long.parseLong(jsonObj.getString("id"));
                getDataFromNet();
            } else {
                AppCollectUtil instance = AppCollectUtil.getInstance(WebAppActivity.this);
                instance.setOpenListener(new AppOpenListener() {
                    @Override
                    public void onOpenFailure() {

                    }

                    @Override
                    public void onDelete() {
                        // Deleting removes the user component and the cached app, tells bus
                        // subscribers through DeleteComponentEvent, and closes this screen.
                        AppOperationUtil.onlyDeleteUserCom(cacheApp.getAppId());
                        AppCollectUtil.delete(cacheApp);
                        DeleteComponentEvent deleteComponentEvent = new DeleteComponentEvent();
                        BusProvider.getInstance().post(deleteComponentEvent);
                        finish();
                    }
                });

                instance.open(cacheApp);

            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
    }


    /**
     * Posts the id to the app-details URL. On a "1" result it merges the returned data into the
     * stored CacheApp, or a new one, and opens it through AppCollectUtil with the same delete
     * handling as openCollectApp.
     */
    private void getDataFromNet() {
        RequestParams params = new RequestParams();
        params.put("id", id);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response != null) {
                    try {
                        String result = response.getString("result");

                        // Any result other than "1" only logs the server's "reason", and nothing
                        // is opened.
                        if (result.equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            try {
                                // If the database lookup fails, the error is logged and testapp
                                // keeps its earlier value; a null value is replaced by a new
                                // CacheApp just below.
                                dbHelper = getHelper();
                                cappDao = dbHelper.getCacheAppDao();
                                testapp = cappDao.queryForId(id);
                            } catch (SQLException e) {
                                e.printStackTrace();
                                SeuLogUtil.error(e);
                            }

                            if (testapp == null) {
                                testapp = new CacheApp();
                            }

                            // Copies the server fields into the record, so a stored app is updated
                            // in memory rather than replaced.
                            JSONObjectUtil.setApp(data, testapp);

                            AppCollectUtil instance = AppCollectUtil.getInstance(WebAppActivity.this);
                            instance.setOpenListener(new AppOpenListener() {
                                @Override
                                public void onOpenFailure() {

                                }

                                @Override
                                public void onDelete() {
                                    AppOperationUtil.onlyDeleteUserCom(testapp.getAppId());
                                    AppCollectUtil.delete(testapp);
                                    DeleteComponentEvent deleteComponentEvent = new DeleteComponentEvent();
                                    BusProvider.getInstance().post(deleteComponentEvent);
                                    finish();
                                }
                            });

                            instance.open(testapp);

                        } else {
                            SeuLogUtil.error(WebAppActivity.this.TAG, response.getString("reason"));
                        }

                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }

                }
                // Runs on every success callback, including a null response or a JSON error.
                super.onSuccess(statusCode, headers, response);
            }

        });


    }


    /**
     * On a coloured, non-white toolbar, the back icon and all toolbar text switch to white.
     */
    private void setStatusColor() {
        if (NavBarColor != null && NavBarColor.length() > 0 && !NavBarColor.equalsIgnoreCase("#ffffff")) {

            backIv.setImageResource(R.drawable.nav_back_white);
            Toolbar toolbar = (Toolbar) findViewById(R.id.html_toolbar);
            toolbar.setBackgroundColor(Color.parseColor(NavBarColor));
            nativeBackTv.setTextColor(Color.WHITE);
            centerTextView.setTextColor(Color.WHITE);
            closeTv.setTextColor(Color.WHITE);
            right_actionbar_text_base.setTextColor(Color.WHITE);
        }
    }

    private Dialog dialog;

    //toolbar返回按钮监听事件
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The first back press schedules the close button to appear after 500 ms. hasShow
            // keeps this to once per activity, and HideCloseButton equal to 1 prevents it.
            if (HideCloseButton != 1 && !hasShow) {
                hasShow = true;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (closeTv != null) {
                            closeTv.setVisibility(View.VISIBLE);
                            closeTv.setText("关闭");
                            closeTv.setOnClickListener(closeListener);
                        }
                    }
                }, 500);
            }


            // The page receives "iPortalBack" first; native back navigation happens only when it
            // does not cancel the event.
            webView.callJs(BACK_EVENT_JS, new JsInterface.JsReceiver() {

                @Override
                public void onResult(String result) {
                    if ("true".equals(result)) {
                        return;
                    }
                    goBack();
                }
            });
        }

    };
    /**
     * Set on the first back press, so the close button is scheduled only once.
     */
    private boolean hasShow = false;

    /**
     * Builds a new adapter each time with only the save option; the decode thread's handler
     * message may add the QR option while the dialog is showing.
     */
    private void showDialog() {
        adapter = new ArrayAdapter<String>(this, R.layout.item_dialog1);
        adapter.add("保存图片");

        mCustomDialog = new CustomDialog(this, R.layout.custom_dialog) {
            @Override
            public void initViews() {
                ListView lv = (ListView) findViewById(R.id.lv_dialog);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                        switch (position) {
                            case 0:
                                //保存图片
                                new SaveImage().execute();

                                // The toast shows as soon as the task starts, before the download
                                // has finished or even succeeded.
                                ToastUtil.show("图片已保存到手机");
                                closeDialog();
                                break;
                            case 1:
                                // Position 1 exists only when the handler added the QR option; it
                                // opens ImageUtil.result as a URI with ACTION_VIEW and logs the
                                // error if no app handles it.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(ImageUtil.result.toString()));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    SeuLogUtil.error(e);
                                }
                                closeDialog();

                                break;
                            default:
                                break;

                        }
                    }
                });

            }
        };

        mCustomDialog.show();

    }

    /**
     * Downloads imgurl_tag into FileUtil.WEBVIEW_PICTURE_SOURCE in 4 KB chunks, naming the file by
     * the current time in milliseconds plus ".jpg". Errors are only logged, and the result is
     * always null.
     */
    public class SaveImage extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            try {

                File dir = new File(FileUtil.WEBVIEW_PICTURE_SOURCE);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                Date date = new Date();
                // Two saves in the same millisecond would get the same name, and the second would
                // overwrite the first.
                File file = new File(FileUtil.WEBVIEW_PICTURE_SOURCE + "/" + date.getTime() + ".jpg");

                URL imageUrl = new URL(imgurl_tag);

                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                conn.setRequestMethod("GET");
                // 20000 ms applies only to connecting; no read timeout is set.
                conn.setConnectTimeout(20000);
                InputStream inputStream = null;

                // Only HTTP 200 yields a stream to copy from.
                if (conn.getResponseCode() == 200) {
                    inputStream = conn.getInputStream();
                }
                //文件输出流
                byte[] b = new byte[4 * 1024];
                FileOutputStream outStream = new FileOutputStream(file);
                int len;
                while ((len = inputStream.read(b)) != -1) {
                    outStream.write(b, 0, len);
                }
                outStream.close();

            } catch (Exception e) {
                SeuLogUtil.error(e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String string) {

        }
    }


    private CustomDialog mCustomDialog;

    private ArrayAdapter<String> adapter;

    private String imgurl_tag;

    private TextView urlTv;


    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the overlay-permission request from initViews; permission is checked again
        // here because the user may have refused it.
        if (requestCode == 100 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                //ACTION_MANAGE_OVERLAY_PERMISSION 权限申请结果
                createFloatView();

            } else {
                Toast.makeText(this, "ACTION_MANAGE_OVERLAY_PERMISSION权限已被拒绝", Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Adds a "调试模式" button as a separate window through the application-wide WindowManager, so it
     * floats above the activity; onPause and onDestroy remove it.
     */
    private void createFloatView() {

        wmParams = new WindowManager.LayoutParams();
        //获取的是全局的WindowManager
        mWindowManager = (WindowManager) SeuMobileUtil.getContext().getSystemService(WINDOW_SERVICE);

        // 设置window type,悬浮窗层级
        //设置LayoutParams(全局变量）相关参数
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays; older
            // versions use TYPE_PHONE.
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        wmParams.format = 1;
        // Not focusable, so key events such as back still reach the activity rather than the
        // overlay.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;  //调整悬浮窗口至右下角

        widthPixels = this.getResources()
                .getDisplayMetrics().widthPixels;
        heightPixels = this.getResources()
                .getDisplayMetrics().heightPixels;
        //设置悬浮框位置
        wmParams.x = -widthPixels;
        // With right and bottom gravity, x and y are offsets from the right and bottom edges,
        // which mTouchListener also computes.
        wmParams.y = -heightPixels;

        //设置悬浮框大小
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        debugBtn = new Button(this);
        debugBtn.setText("调试模式");

        // Listeners are attached after addView; touches start reaching them once the button is
        // shown.
        mWindowManager.addView(debugBtn, wmParams);

        debugBtn.setOnTouchListener(mTouchListener);
        debugBtn.setOnClickListener(mOnClickListener);
    }

    /**
     * Drags the overlay with the finger and tells a tap from a drag, so onTouch's return value
     * lets a tap through to mOnClickListener.
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        private float downY;
        private float downX;
        private float upY;
        private float upX;
        private float downWmParamsX;
        private float downWmParamsY;
        private boolean isTouch;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downWmParamsX = wmParams.x;
                    downWmParamsY = wmParams.y;
                    downY = event.getY();
                    downX = event.getX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Worked example: width 1080, raw x 900 and button width 200 give x = 1080 -
                    // 900 - 100 = 80, which keeps the button centred under the finger as measured
                    // from the right edge; y also subtracts a further 25.
                    wmParams.x = widthPixels - (int) event.getRawX() - debugBtn.getMeasuredWidth() / 2;
                    wmParams.y = heightPixels - (int) event.getRawY() - debugBtn.getMeasuredHeight() / 2 - 25;
                    // The layout is refreshed only after the button has moved more than 20 px on
                    // both axes from where the touch began.
                    if (Math.abs(downWmParamsX - wmParams.x) > 20 &&
                            Math.abs(downWmParamsY - wmParams.y) > 20) {
                        mWindowManager.updateViewLayout(debugBtn, wmParams);// 刷新显示
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    upY = event.getY();
                    upX = event.getX();
                    // Movement under 3 px on both axes counts as a tap, so false is returned and
                    // the click fires; otherwise true consumes the event. isTouch keeps the last
                    // gesture's value for DOWN and MOVE events.
                    if ((Math.abs(downX - upX) < 3) && (Math.abs(downY - upY) < 3)) {
                        isTouch = false;
                    } else {
                        isTouch = true;
                    }
                    break;
            }
            return isTouch;
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only one info dialog is shown at a time; a click while it is showing does nothing.
            if (dialog == null || !dialog.isShowing()) {
                dialog = new Dialog(WebAppActivity.this, R.style.dialog);

                dialog.setContentView(R.layout.htmlactivity_dialog_layout);

                dialog.setCanceledOnTouchOutside(true);

                // The attributes are changed after show, since the dialog window exists by then,
                // and pin the dialog full-width at the bottom.
                dialog.show();
                android.view.WindowManager.LayoutParams lp = dialog
                        .getWindow().getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.onWindowAttributesChanged(lp);

                urlTv = (TextView) dialog.findViewById(R.id.url_tv);
                urlTv.setText(webView.getUrl());
                PreferenceUtil perf = PreferenceUtil.getInstance(activity);
                String consoleLog = perf.queryCacheSysString(ErrorLogCall.ConsoleLog);
                // Replaces the plain URL set just above with the URL followed by the cached
                // console log.
                urlTv.setText(webView.getUrl() + "-----ConsoleLog:" + consoleLog);

                urlTv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        //Ctrl+C
                        ClipboardManager cmb = (ClipboardManager) SeuMobileUtil.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        // 将文本内容放到系统剪贴板里。
                        cmb.setText(urlTv.getText().toString());
                        ToastUtil.show("地址已复制到剪切板，快去粘贴吧!");
                        // Returning false does not consume the long press, so other handling may
                        // still follow the copy.
                        return false;
                    }
                });
            }
        }
    };


    @Override
    public void onBackPressed() {
        // The hardware back key takes the same path as the toolbar back button, including the
        // page's chance to cancel; the view argument is not used.
        backListener.onClick(null);
    }

    /**
     * Steps back in web history when possible and finishes the activity when there is nowhere to
     * go or no URL is loaded.
     */
    private void goBack() {
        String url = webView.getUrl();
        if (url == null) {
            finish();
            return;
        }
        // On the bundled error page it goes two history entries back, past the error page and the
        // entry before it, or finishes if that is not possible.
        if (url.startsWith("file:///android_asset/www/error_app.html")) {
            if (webView.canGoBackOrForward(-2)) {
                webView.goBackOrForward(-2);
                return;
            } else {
                finish();
                return;
            }
        }
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        } else {
            finish();
        }
    }
}
