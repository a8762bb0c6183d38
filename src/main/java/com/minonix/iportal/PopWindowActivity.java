/*
 * Shows a popup screen whose content is read from persisted settings stored under a popup id, then
 * hands off to the main screen through InitUtil. onCreate loads those settings, updates the
 * remaining-shows and shown-so-far counters, and picks either the web view or the icon layout.
 * initTitle then either starts a once-per-second countdown or leaves the screen waiting for a tap.
 * The countdown runnable and the click listener share the handler and the time field. Event bus
 * registration and image loading follow onResume and onPause.
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.otto.Subscribe;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.skin.StatusBarUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

public class PopWindowActivity extends SudyActivity {

    private String id;
    private String url;
    private String iconUrl;
    private String type;
    private String time;
    private String title;
    private String count;
    private ImageView botImageview;
    private LinearLayout leftLayout;
    private TextView passView;
    private TextView clickClose;
    private ImageView topImageView;
    private LinearLayout iconStyleLayout;

    private SeuWebView webView;
    private DisplayImageOptions options;
    /**
     * Created with the activity on the main thread, so runnables posted here run there and may
     * update passView.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when the base class onCreate
        // runs.
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        StatusBarUtil.setTranslucent(this);
        setContentView(R.layout.activity_pop_window);
        options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .cacheInMemory(true)
                .build();
        //onCreate的时候拿到数据
        id = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_ID");
        // Every per-popup key ends with the id read just above; the icon key joins the id with no
        // underscore, so the lookups must match these exact spellings.
        url = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_URL_" + id);
        iconUrl = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_ICON_URL" + id);
        type = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_TYPE_" + id);
        time = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_TIME_" + id);
        count = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_COUNT_" + id);
        title = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_TITLE_" + id);
        int ptCount = Integer.parseInt(count);
        //如果count不等于零,开始减一
        if (ptCount != 0) {
            // Remaining shows drop by one each time the screen opens, and reaching zero stores an
            // empty string instead of "0": "2" is saved as "1", "1" is saved as "". A stored "0"
            // is left untouched.
            ptCount--;
            if (ptCount == 0)
                PreferenceUtil.getInstance(this).savePersistSys("POPUP_WINDOW_COUNT_" + id, "");
            else
                PreferenceUtil.getInstance(this).savePersistSys("POPUP_WINDOW_COUNT_" + id, ptCount + "");
        }
        String alreadyCount = PreferenceUtil.getInstance(this).queryPersistSysString("POPUP_WINDOW_ALREADY_COUNT_" + id);
        // An absent counter reads as empty and counts as 0, so the first showing saves "1" and a
        // stored "4" becomes "5".
        alreadyCount=alreadyCount.length() == 0 ?"0":alreadyCount;
        int plueTime =  Integer.parseInt(alreadyCount)+1;
        PreferenceUtil.getInstance(this).savePersistSys("POPUP_WINDOW_ALREADY_COUNT_" + id, plueTime+"");
        iconStyleLayout=(LinearLayout)findViewById(R.id.iconStyle_layout);
        topImageView=(ImageView)findViewById(R.id.top);
        webView = (SeuWebView) findViewById(R.id.pop_window_webview);
        passView = (TextView) findViewById(R.id.pop_window_left_text);
        leftLayout = (LinearLayout) findViewById(R.id.pop_window_left_layout);
        botImageview = (ImageView) findViewById(R.id.bot_img);
        clickClose = (TextView) findViewById(R.id.click_close);
        leftLayout.setOnClickListener(rightListener);
        // The bottom image depends on the build target: 901 sizes it to its content and 281 hides
        // it.
        if (Urls.TargetType == 901) {
            LinearLayout.LayoutParams imgPara = (LinearLayout.LayoutParams) botImageview.getLayoutParams();
            imgPara.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            botImageview.setLayoutParams(imgPara);
        }
        if(Urls.TargetType==281){
            botImageview.setVisibility(View.GONE);
        }
        // A non-empty icon URL shows the icon layout in place of the web view.
        if (iconUrl != null && iconUrl.length() > 0) {
            webView.setVisibility(View.GONE);
            iconStyleLayout.setVisibility(View.VISIBLE);
        } else {
            webView.setVisibility(View.VISIBLE);
            iconStyleLayout.setVisibility(View.GONE);
        }
        // The URL is loaded whenever it is present, even when the icon layout has hidden the web
        // view above.
        if (url != null && url.length() > 0) {
            webView.loadUrl(url);
        }
        // Called last because it uses passView, leftLayout and topImageView, which are found
        // above.
        initTitle();
    }

    private void initTitle() {
        // With type "auto" the label starts at the stored seconds and the first tick comes one
        // second later; any other type shows a tap-to-close prompt instead.
        if (type.equals("auto")) {
            passView.setText(time);
            handler.postDelayed(countDownRunnable, 1000);

        } else {
            clickClose.setText("点击消失");
            leftLayout.setOnClickListener(rightListener);
        }
        if(iconUrl!=null&&!iconUrl.equals("")) {
            // The icon path is relative and is appended to the app store base URL; options caches
            // it on disk and in memory.
            ImageLoader.getInstance().displayImage(Urls.URL_APP_STORE + iconUrl, topImageView, options);
        }
    }

    private View.OnClickListener rightListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Pending countdown ticks are removed first so the runnable cannot call
            // passToMainActivity a second time after the tap.
            handler.removeCallbacks(countDownRunnable);
            InitUtil init = new InitUtil(PopWindowActivity.this);
            init.passToMainActivity();
        }
    };

    /**
     * Ticks once per second: with time "3" the label reads 2, then 1, and the third tick leaves.
     * The chain keeps running after the activity pauses; a tap ends it.
     */
    Runnable countDownRunnable = new Runnable() {


        @Override
        public void run() {
            // time holds the seconds left as text; each tick parses it and writes back the smaller
            // value, so the next tick continues from there.
            int second = Integer.parseInt(time);
            --second;
            if (second > 0) {
                time = second + "";
                passView.setText(time);
                handler.postDelayed(countDownRunnable, 1000);
            } else {
                InitUtil initUtil = new InitUtil(PopWindowActivity.this);
                initUtil.passToMainActivity();
            }
        }
    };

    @Subscribe
    public void onReciveChat(String event) {
        event.equalsIgnoreCase("webviewfinish");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so this subscriber only receives bus events while the
        // screen is in the foreground.
        BusProvider.getInstance().register(this);
        ImageLoader.getInstance().resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        // Image loading is paused while this screen is hidden and resumed in onResume.
        ImageLoader.getInstance().pause();
    }
}
