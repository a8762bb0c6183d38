/*
 * Hosts a web light app in an in-app web view and connects its toolbar to the page. onCreateView
 * reads the packageName argument, finds the matching CacheApp in the local database or fetches it
 * from the server, and passes it to OpenLightAppUtil. Display settings then arrive as a
 * LightAppFragmentEvent on the Otto bus; that event configures the toolbar and status bar and
 * loads the app URL. Back, close and right toolbar taps fire custom window events into the page,
 * which can claim them. Long-pressing an image decodes it in the background and offers to save it
 * or to open a recognized QR result.
 */
package com.minonix.iportal.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyFragment;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.HtmlTitleEvent;
import com.minonix.iportal.event.LightAppFragmentEvent;
import com.minonix.iportal.event.WebloadCompleteEvent;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.skin.StatusBarBackground;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.OpenLightAppUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CustomDialog;
import com.minonix.iportal.view.GifMovieView;
import com.minonix.iportal.view.SeuWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class LightAppFragment  extends SudyFragment{
    /**
     * Optional query parameters; when non-empty they are stored under the key "PARAMS_" plus the
     * app's package name before the app is opened.
     */
    private String urlParam;
    private String packageName;
    private String title;
    private Dao<CacheApp, Long> cappDao;
    private CacheApp app;
    private SeuWebView lightAppWebview;
    private LinearLayout backLayout,rightBtnLayout,loadingLayout;
    private ImageView backIv;
    private TextView mCloseTv,titleNameTv,rightTextView;
    private GifMovieView loadingView;
    private View view;
    /**
     * Set on the first back tap, so the close button is scheduled at most once per fragment
     * instance.
     */
    private boolean hasShow;
    private GifMovieView rightBtnGm;
    private Toolbar toolbar;
    /**
     * Each script dispatches a custom window event (here iPortalBack) whose cancelBehavior starts
     * false. A page listener sets it to true to take over the action, and the script returns the
     * string "true" or "false" to the JsReceiver.
     */
    private static String BACK_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalBack\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
    private static String CLOSE_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalClose\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
    private static String RIGHT_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalRight\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
    /**
     * These defaults are replaced by setLightAppResult when the bus event arrives.
     */
    public String mTitle,mAppID,mAppUrl, mAppName = "appName",mRightButtonType,mAppDisplayBar = "appDisplayBar",mHideStatusBar = "hideStatusBar",mHideBackButton = "hideBackButton",mOrientation;
    public String mNavBarColor;
    public int mHideCloseButton;
    private boolean mReceiverTag = false;
    private CustomDialog mCustomDialog;
    /**
     * URL of the last long-pressed image; written on the decode thread and read by SaveImage.
     */
    private String imgurl;
    private ArrayAdapter<String> adapter;
    /**
     * Message 0 means decoding of the long-pressed image finished. A QR entry is appended,
     * becoming list position 1, only when ImageUtil reports a QR code. This relies on showDialog
     * having created adapter before the message is handled.
     */
    private  Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (ImageUtil.isQR) {
                    adapter.add("识别二维码");
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    public static LightAppFragment newInstance() {
        return new LightAppFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_light_app, container, false);
        // Registered before the app is opened below; onResume registers again and onPause
        // unregisters.
        BusProvider.getInstance().register(this);

        packageName = (String) getArguments().get("packageName");
        Log.e("zjj", "onCreateView: "+packageName );
        title= (String) getArguments().get("title");
        toolbar= (Toolbar) view.findViewById(R.id.toolbar_light_app);
        titleNameTv= (TextView) view.findViewById(R.id.title_name);
        backLayout= (LinearLayout) view.findViewById(R.id.back_linear);
        backIv= (ImageView) view.findViewById(R.id.back);
        mCloseTv= (TextView) view.findViewById(R.id.close_btn);
        rightBtnLayout= (LinearLayout) view.findViewById(R.id.right_actionbar_base);
        rightBtnGm= (GifMovieView) view.findViewById(R.id.right_btn);
        rightTextView= (TextView) view.findViewById(R.id.right_actionbar_text_base);
        loadingView= (GifMovieView) view.findViewById(R.id.empty_gif_view);
        loadingView.setMovieResource(com.minonix.iportal.R.drawable.loading);
        loadingLayout= (LinearLayout) view.findViewById(R.id.empty_layout);
        lightAppWebview= (SeuWebView) view.findViewById(R.id.light_app_webview);
        // The loading animation stays in front until a WebloadCompleteEvent swaps it for the web
        // view.
        loadingLayout.setVisibility(View.VISIBLE);
        lightAppWebview.setVisibility(View.GONE);
        rightBtnLayout.setOnClickListener(rightListener);
        OpenLightAppUtil.isOpening = false;

        lightAppWebview.setmCallBack(new SeuWebView.LongClickCallBack() {
            @Override
            public void onLongClickCallBack(final String imgUrl) {

                // Decoding runs on a separate thread, and completion is reported through handler
                // message 0 so the list update runs on the handler's thread.
                new Thread() {
                    public void run() {

                        imgurl = imgUrl;
                        ImageUtil.decodeImage(imgurl);


                        handler.sendEmptyMessage(0);
                    }

                }.start();

                // The dialog opens at once with only the save entry; the QR entry may be appended
                // afterwards by handler.
                showDialog();
            }

        });

        // Local cache first: the first row matching packageName is opened directly. No row, or any
        // database exception, falls back to queryApp over the network.
        if (packageName != null) {
            try {
                cappDao = DBHelper.getInstance(getContext()).getCacheAppDao();
                List<CacheApp> capps = cappDao.queryForEq("packageName", packageName);
                if (capps != null && capps.size() > 0) {
                    app = capps.get(0);
                    if (urlParam != null && urlParam.length() > 0) {
                        PreferenceUtil.getInstance(getContext()).saveCacheSys("PARAMS_" + app.getPackageName(), urlParam);
                    }
                    open(getContext(), app);
                } else {
                    queryApp(getContext(), packageName, urlParam);
                }
            } catch (Exception e1) {
                SeuLogUtil.error(e1);
                queryApp(getContext(), packageName, urlParam);
            }
        }


        return view;
    }
    @Subscribe
    public void onReciveChat(LightAppFragmentEvent event) {
        // Events whose mRNFlag is "1" are ignored here; any other value configures this fragment.
        if(!event.mRNFlag.equals("1")) {
            setLightAppResult(event);
        }
    }
    @Subscribe
    public void onReciveChat(HtmlTitleEvent event) {
        if(event.htmlTitle != null && event.htmlTitle.length() > 0 && Urls.TargetType == 901) {
            titleNameTv.setText(event.htmlTitle);
        }else{
            titleNameTv.setText(event.htmlTitle);
        }
    }
    @Subscribe
    public void onReciveChat(WebloadCompleteEvent event) {
        loadingLayout.setVisibility(View.GONE);
        lightAppWebview.setVisibility(View.VISIBLE);
    }
    /**
     * Copies the event's settings into fields, then applies them in order: fullscreen, toolbar or
     * status colour, title wiring, and finally URL loading. For example, an event with a null
     * title and app name "Mail" gives mTitle "Mail"; a null or empty orientation becomes
     * "portrait".
     */
    private void setLightAppResult(LightAppFragmentEvent e){
        mTitle = e.getmTitle() == null ? e.getmAppName() : e.getmTitle();
        mAppID = e.getmAppID();
        mAppUrl = e.getmAppUrl();
        mAppName = e.getmAppName();
        mAppDisplayBar = e.getmAppDisplayBar();
        mHideStatusBar = e.getmHideStatusBar();
        mHideCloseButton= e.getmHideCloseButton();
        mHideBackButton= e.getmHideBackButton();
        mRightButtonType= e.getmRightButtonType();
        mOrientation =  e.getmOrientation()!= null && !e.getmOrientation().equals("")? e.getmOrientation(): "portrait";
        mNavBarColor = e.getmNavBarColor();

        // The value "1" sets FLAG_FULLSCREEN on the host activity's window, which hides the system
        // status bar.
        if(mHideStatusBar.equals("1")){
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // The value "1" hides the native toolbar. Tinting is then applied only for target type 901
        // with a colour that is not the literal "navBarColor", not empty and not white. Any other
        // value builds and tints the toolbar.
        if(mAppDisplayBar.equals("1")){
            toolbar.setVisibility(View.GONE);
            if(Urls.TargetType == 901 && !mNavBarColor.equals("navBarColor") && mNavBarColor.length() > 0 && !mNavBarColor.equalsIgnoreCase("#ffffff") ) {
                setStatusColor();
            }
        }else{
            loadToolbar();
            setStatusColor();
        }
        // The web view updates titleNameTv itself and uses mTitle as the fallback.
        lightAppWebview.setTitleView(titleNameTv);
        lightAppWebview.setDefaultTitle(mTitle);
        if (mAppUrl != null) {
            // Without an app id the URL loads plainly. With an id, a JSAddress built from "a" and
            // that id is passed along with the URL.
            if (mAppID == null) {
                lightAppWebview.loadUrl(mAppUrl);
            } else {
                JSAddress js = new JSAddress("a", mAppID);
                lightAppWebview.loadUrl(mAppUrl, js.toString());
            }
        }
    }
    /**
     * 加载toolbar
     */
    private void loadToolbar(){
        // The three known types select a built-in icon. Any other non-empty value, such as "Save",
        // is shown as black label text on a plain background. A null or empty type leaves the
        // right button unconfigured.
        if(mRightButtonType != null && !mRightButtonType.equals("")){
            if(mRightButtonType.equals("addButton")){

                rightBtnGm.setBackground(getResources().getDrawable(R.drawable.app_html_addbutton));
                rightBtnGm.setOnClickListener(rightListener);
            }else if(mRightButtonType.equals("settingButton")){

                rightBtnGm.setBackground(getResources().getDrawable(R.drawable.app_html_settingbutton));
                rightBtnGm.setOnClickListener(rightListener);
            }else if(mRightButtonType.equals("moreButton")){

                rightBtnGm.setBackground(getResources().getDrawable(R.drawable.app_html_morebutton));
                rightBtnGm.setOnClickListener(rightListener);
            }else{

                rightBtnGm.setBackground(getResources().getDrawable(R.drawable.app_bg));
                rightBtnGm.setOnClickListener(rightListener);
                rightTextView.setText(mRightButtonType);
                rightTextView.setTextColor(getResources().getColor(R.color.black_bg));
            }
        }
        // The back area is shown and wired unless hideBackButton is "1".
        if(!mHideBackButton.equals("1")){
            backLayout.setVisibility(View.VISIBLE);

            backLayout.setOnClickListener(backListener);

        }
        titleNameTv.setText(mTitle);
    }
    private void setStatusColor(){
        // Applies only on KitKat or later, for target 901, with a non-empty, non-white colour. For
        // example, "#3366CC" tints the status bar and toolbar and turns the title and right text
        // white. Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        if(Urls.TargetType == 901 && mNavBarColor != null && mNavBarColor.length() > 0 && !mNavBarColor.equalsIgnoreCase("#ffffff")  ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                StatusBarBackground bar = new StatusBarBackground(getActivity(),Color.parseColor("" + mNavBarColor));
                bar.setStatusBarbackColor();
                toolbar.setBackgroundColor(Color.parseColor(mNavBarColor));
                titleNameTv.setTextColor(Color.WHITE);
                rightTextView.setTextColor(Color.WHITE);
            }
        }
    }
    /*
      * 右边按钮点击监听事件
      */
    private View.OnClickListener rightListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The page receives iPortalRight; no native action follows either result.
            lightAppWebview.callJs(RIGHT_EVENT_JS, new JsInterface.JsReceiver() {
                public void onResult(String result) {
                    if (!"true".equals(result)) {

                    }
                }
            });

        }
    };
    /*
      * 返回按钮点击监听事件
      */
    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Unless mHideCloseButton is 1, the first back tap reveals a white "关闭" close button
            // 500 ms later. The null check covers the view being gone by then.
            if(mHideCloseButton != 1 && !hasShow){
                hasShow = true;//保证只显示一次
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if(mCloseTv == null){
                            return;
                        }
                        mCloseTv.setVisibility(View.VISIBLE);
                        mCloseTv.setText("关闭");
                        mCloseTv.setTextColor(getResources().getColor(com.minonix.iportal.R.color.white_bg));
                        mCloseTv.setOnClickListener(closeListener);
                    }
                }, 500);
            }
            // The page sees the back event first. The web view navigates back only when no
            // listener set cancelBehavior to true.
            lightAppWebview.callJs(BACK_EVENT_JS, new JsInterface.JsReceiver() {
                public void onResult(String result) {
                    if (!"true".equals(result)) {
                        goBack();
                    }
                }
            });
        }
    };
    /*
      * 关闭按钮点击监听事件
      */
    private View.OnClickListener closeListener = new View.OnClickListener() {
        public void onClick(View v) {
            lightAppWebview.callJs(CLOSE_EVENT_JS, new JsInterface.JsReceiver() {
                public void onResult(String result) {
                    if (!"true".equals(result)) {

                    }
                }
            });
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering stops bus delivery while paused; onResume registers again.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Posts packageName to the app-details endpoint. A reply with result "1" becomes a CacheApp,
     * which is stored with createOrUpdate so a later visit finds it locally; the parameters are
     * then saved and the app is opened. Any other result logs the server's reason. JSON or
     * database exceptions are logged, and the app is not opened.
     */
    private void queryApp(final Context context, String packageName, final String urlParam) {
        RequestParams params = new RequestParams();
        params.put("packageName", packageName);
        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                if (response != null) {
                    try {

                        final String result = response.getString("result");

                        if (result.equals("1")) {
                            JSONObject data = response.getJSONObject("data");
                            cappDao = DBHelper.getInstance(context).getCacheAppDao();
                            app = new CacheApp();
                            JSONObjectUtil.setApp(data,app);
                            cappDao.createOrUpdate(app);
                            if (urlParam != null && urlParam.length() > 0) {
                                PreferenceUtil.getInstance(context).saveCacheSys("PARAMS_" + app.getPackageName(), urlParam);
                            }
                            open(context, app);

                        } else {
                            SeuLogUtil.error("LightAppFragment", response.getString("reason"));
                        }
                    } catch (Exception e) {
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
    /**
     * The context must be an Activity; otherwise the cast throws ClassCastException.
     */
    private void open(Context context, CacheApp capp) {
        OpenLightAppUtil.getInstance((Activity)context).open(capp);
    }
    /**
     * A null URL means nothing has loaded, so nothing happens. On the bundled error page the view
     * steps back two history entries, skipping the entry just before the error page as well.
     * Elsewhere it goes back one entry when history allows.
     */
    private void goBack(){
        String url = lightAppWebview.getUrl();
        if (url == null) return;
        if(url.startsWith("file:///android_asset/www/error_app.html")){
            if(lightAppWebview.canGoBackOrForward(-2)){
                lightAppWebview.goBackOrForward(-2);
            }
        }else{
            if(lightAppWebview.canGoBack()){
                lightAppWebview.goBack();
            }
        }
    }
        /*
    保存长按的图片到本地
     */

    public class SaveImage extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {


            try {

                File fileDir = new File(FileUtil.WEBVIEW_PICTURE_SOURCE);
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                File file = new File(FileUtil.WEBVIEW_PICTURE_SOURCE + "/" + (new Date().getTime()) + ".jpg");

                URL url = new URL(imgurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                //设置连接超时为20秒
                conn.setRequestMethod("GET");
                // Only the connect phase is bounded, at 20 000 ms.
                conn.setConnectTimeout(20000);
                InputStream is = null;
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                }
                //创建缓冲区
                byte[] bs = new byte[1024 * 4];
                int len;
                FileOutputStream os = new FileOutputStream(file);
                //写数据
                while ((len = is.read(bs)) != -1) {
                    os.write(bs, 0, len);
                }
                //完成后关闭流
                os.close();

            } catch (Exception e) {
                SeuLogUtil.error(e);
            }

            return null;


        }

        protected void onPostExecute(String url) {

        }

    }

    /**
     * Builds a fresh adapter on each call, with the save entry at position 0. Position 1 exists
     * only after handler adds the QR entry, which is why the switch cases match those positions.
     */
    private void showDialog() {
        adapter = new ArrayAdapter<String>(getContext(), R.layout.item_dialog1);
        adapter.add("保存图片");

        mCustomDialog = new CustomDialog(getContext(), R.layout.custom_dialog) {
            @Override
            public void initViews() {
                ListView lv = (ListView) findViewById(R.id.lv_dialog);
                lv.setAdapter(adapter);
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:

                                // Saving runs in the background; the toast and the dismissal
                                // happen at once, without waiting for the download.
                                new SaveImage().execute();
                                ToastUtil.show("图片已保存到手机");
                                closeDialog();

                                break;

                            case 1:

                                // Opens the decoded QR text as a URI with ACTION_VIEW. When no
                                // activity can handle it, the text itself is shown in a toast
                                // instead.
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(ImageUtil.result.toString()));
                                try {
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    ToastUtil.show(ImageUtil.result.toString());
                                }

                                closeDialog();

                                break;
                        }
                    }
                });
            }
        };

        mCustomDialog.show();
    }
}
