/*
 * Hosts one web app inside a SeuWebView, set up entirely from the Intent extras read in onCreate:
 * the URL, an optional app id, the title, bar visibility, the right-button style, the orientation
 * and the status bar color. The toolbar buttons and the hardware back key do not navigate
 * directly. They dispatch a DOM event into the page through callJs, and they fall back to history
 * navigation or finish() only when the page's script returns something other than "true". A long
 * press on an image starts decoding it on a worker thread and shows a dialog offering to save it,
 * plus a QR option once the handler learns the image holds a code. In debug mode a draggable
 * overlay button is added through WindowManager after overlay permission is checked; it opens a
 * dialog showing the current URL.
 */
package com.minonix.iportal;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.HtmlTitleEvent;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.js.JSAddress;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.skin.StatusBarBackground;
import com.minonix.iportal.util.AndroidBottomVirtualNav;
import com.minonix.iportal.util.AndroidBug5497Workaround;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CustomDialog;
import com.minonix.iportal.view.SeuWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Html类应用的Activity
 */
public class HtmlAppActivity extends SudyActivity {

	/**
	 * Keys for the Intent extras read in onCreate. The int extras AppDisplayBar, HideStatusBar,
	 * HideCloseButton and HideBackButton take effect only when they equal 1. Any other value,
	 * including a missing extra (read as 0), keeps the default behavior.
	 */
	public static final String AppName = "appName";
	public static final String AppUrl = "appUrl";
	public static final String APP_ID = "APP_ID";
	public static final String AppDisplayBar="appDisplayBar";
	public static final String HideStatusBar="hideStatusBar";
	public static final String HideCloseButton="hideCloseButton";
	public static final String HideBackButton="hideBackButton";
	public static final String RightButtonType="rightButtonType";
	public static final String Title="title";
	public static final String Orientation="orientation";
	public static final String NavBarColor = "navBarColor";

	protected SeuWebView webView;
	/**
	 * Broadcast action that every live instance listens for through closeAll, so a single
	 * broadcast finishes all open instances at once.
	 */
	public static final String CLOSE_ACTIVITY = HtmlAppActivity.class.getName()+"_close";

	private String appUrl, appName;
	private int appDisplayBar;

	private LinearLayout backLinear;
	private TextView closeTv;
	private ImageView backIv;
	/**
	 * Copied from the Intent; 1 means hide, any other value means show.
	 */
	private int hideStatusBar, hideCloseButton,hideBackButton;
	private String rightBtnType;
	private String title;
	private String orientation = "";
	private String navBarColor = "";
	private TextView centerTextView;
	private ImageView rightBtn;
	/**
	 * URL of the image that was last long-pressed. It is written on the decode thread and read
	 * later by SaveImage.
	 */
	private String imgurl;
	private FrameLayout mContainer;
	private CustomDialog mCustomDialog;
	private ArrayAdapter<String> adapter;
	/**
	 * Set on the first back click, so the close button is scheduled to appear at most once per
	 * activity.
	 */
	private boolean hasShow;
	private ProgressBar progressbar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cleared before super.onCreate runs; each branch below makes that call later.
		isNeedToolbar = false;
		Intent i = getIntent();
		appUrl = i.getStringExtra(AppUrl);
		appName = i.getStringExtra(AppName);
		appDisplayBar = i.getIntExtra(AppDisplayBar, 0);
		// This local shadows the constant of the same name. When it is present, the page is loaded
		// with a JSAddress built from it in addition to the URL.
		String APP_ID = i.getStringExtra(HtmlAppActivity.APP_ID);
		hideStatusBar = i.getIntExtra(HideStatusBar, 0);
		hideCloseButton = i.getIntExtra(HideCloseButton, 0);
		hideBackButton = i.getIntExtra(HideBackButton, 0);
		rightBtnType = i.getStringExtra(RightButtonType);
		title = i.getStringExtra(Title);
		orientation = i.getStringExtra(Orientation);
		navBarColor = i.getStringExtra(NavBarColor);

		// The overlay debug button exists only while the persisted CLIENT_IN_DEBUG_MODEL flag is
		// set. On API 23 and later without overlay permission, the settings screen opens with
		// request code 100, and onActivityResult creates the button if permission comes back
		// granted.
		if (PreferenceUtil.getInstance(this).queryPersistSysBoolean("CLIENT_IN_DEBUG_MODEL")) {
			// 6.0 或者更高
			if (Build.VERSION.SDK_INT >= 23) {
				if (!Settings.canDrawOverlays(getApplicationContext())) {
					Intent intent1 = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
					intent1.setData(Uri.parse("package:" + getPackageName()));
					startActivityForResult(intent1, 100);
				} else {
					// 创建浮动窗口
					createFloatView();
				}
			} else {
				// 创建浮动窗口
				createFloatView();
			}
		}

		// A missing or empty orientation becomes portrait; onResume acts on this value.
		if(orientation ==null || orientation.equals("")){
			orientation = "portrait";
		}



		// Paired with unregisterReceiver in onDestroy. Without this registration, that call would
		// throw.
		IntentFilter filter = new IntentFilter(CLOSE_ACTIVITY);   
        registerReceiver(closeAll, filter); 

		if(title==null)
			title=appName;

		// The fullscreen flag is set before setContentView, so the layout is built without the
		// status bar.
		if (hideStatusBar == 1) {
			getWindow().setFlags(
	                WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		// requestWindowFeature must run before setContentView, or Android throws. In this branch
		// the toolbar is hidden and initBar never runs, so centerTextView, closeTv and the button
		// fields stay null.
		if (appDisplayBar == 1) {
				this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				super.onCreate(savedInstanceState);
				setContentView(R.layout.activity_html_app);
				AndroidBottomVirtualNav.assistActivity(findViewById(android.R.id.content),this);
				AndroidBug5497Workaround.assistActivity(this);
				Toolbar htmlToolbar = (Toolbar) this.findViewById(R.id.html_toolbar);
				htmlToolbar.setVisibility(View.GONE);
			if(Urls.TargetType==901){
				// When TargetType is 901, a non-empty color other than white goes through
				// setStatusColor. Otherwise, on API 19 and later, a fixed gray is applied.
				if (navBarColor!=null && navBarColor.length()>0 && !navBarColor.equalsIgnoreCase("#ffffff")) {
					setStatusColor();
				}else if(android.os.Build.VERSION.SDK_INT >= 19){
					//4.4及以上改变 状态栏 颜色
					StatusBarBackground statusBarBackground = new StatusBarBackground(this,Color.parseColor("#ff676767"));
					statusBarBackground.setStatusBarbackColor();
				}
			}
		} else {
			// Default path: the toolbar stays visible, initBar wires up the buttons and title, and
			// then the status bar is colored from navBarColor.
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_html_app);
			AndroidBottomVirtualNav.assistActivity(findViewById(android.R.id.content),this);
			AndroidBug5497Workaround.assistActivity(this);
			initBar();
			setStatusColor();
		}
		progressbar = (ProgressBar)findViewById(R.id.webview_progressbar);
		progressbar.setProgress(0);
			webView = (SeuWebView) findViewById(R.id.app_html_webview);
            // The decode runs on a new thread, while showDialog runs at once on the UI thread with
            // only the save entry. Message 0 to handler arrives after decoding and may add the QR
            // entry.
            webView.setmCallBack(new SeuWebView.LongClickCallBack() {

                @Override
                public void onLongClickCallBack(final String imgUrl) {
                    new Thread(){
                        public void run() {
                            imgurl = imgUrl;
                            ImageUtil.decodeImage(imgurl);
                            handler.sendEmptyMessage(0);
                        };
                    }.start();
                    showDialog();
                }
            });

			webView.setProgressBar(progressbar);
			// centerTextView is still null here when appDisplayBar is 1, because initBar was
			// skipped.
			webView.setTitleView(centerTextView);
			webView.setDefaultTitle(title);
			// With no URL extra, the web view is left empty.
			if(appUrl!=null){

				if (APP_ID == null) {
					webView.loadUrl(appUrl);
				} else {

					JSAddress addr = new JSAddress("a", APP_ID);
					webView.loadUrl(appUrl,addr.toString());
				}
			}

	}

	/**
	 * Looks up the toolbar views and configures them from rightBtnType, hideBackButton and title.
	 * It is called only in the branch where appDisplayBar is not 1.
	 */
	private void initBar() {
		backIv = (ImageView) this.findViewById(R.id.back);
		backLinear = (LinearLayout) this.findViewById(R.id.back_linear);
		closeTv = (TextView) this.findViewById(R.id.close_btn);
		this.centerTextView = (TextView) this.findViewById(R.id.html_title);
		rightBtn = ((ImageView) this.findViewById(R.id.right_btn));
		TextView rightBtnText = ((TextView) this.findViewById(R.id.right_actionbar_text_base));


		// Three known names choose an icon. Any other non-empty string becomes the button's white
		// label over app_bg; for example, "Share" shows the text "Share". Every variant uses
		// rightListener. A null or empty value leaves the button unconfigured.
		if (rightBtnType != null && !rightBtnType.equals("")) {
			if(rightBtnType.equals("addButton")){
				rightBtn.setBackground(this.getResources().getDrawable(R.drawable.app_html_addbutton));
				rightBtn.setOnClickListener(rightListener);
			}
			else if(rightBtnType.equals("settingButton")){
				rightBtn.setBackground(this.getResources().getDrawable(R.drawable.app_html_settingbutton));
				rightBtn.setOnClickListener(rightListener);
			}
			else if(rightBtnType.equals("moreButton")){
				rightBtn.setBackground(this.getResources().getDrawable(R.drawable.app_html_morebutton));
				rightBtn.setOnClickListener(rightListener);
			}
			else{
				rightBtn.setBackground(this.getResources().getDrawable(R.drawable.app_bg));
				rightBtn.setOnClickListener(rightListener);
				rightBtnText.setText(rightBtnType);
				rightBtnText.setTextColor(this.getResources().getColor(R.color.white_bg));
			}
		}

		// The click handler goes on the wider backLinear rather than the icon. The icon color
		// follows SeuMobileUtil.isBlackBack.
		if (hideBackButton != 1) {
			backIv.setVisibility(View.VISIBLE);
			backLinear.setVisibility(View.VISIBLE);
			if(SeuMobileUtil.isBlackBack){
				backIv.setImageResource(R.drawable.nav_back_black);
			} else {
				backIv.setImageResource(R.drawable.nav_back_white);
			}
			backLinear.setOnClickListener(backListener);
		}
		// Shows the Intent title, or appName when no title extra was given.
		centerTextView.setText(title);
	}

	/**
	 * Colors the status bar only when all of these hold: TargetType is 901, navBarColor is
	 * non-empty and not "#ffffff" in any letter case, and the API level is 19 or higher.
	 * Color.parseColor throws IllegalArgumentException on a string it cannot parse.
	 */
	private void setStatusColor(){
			if(Urls.TargetType==901){
				if (navBarColor!=null && navBarColor.length()>0 && !navBarColor.equalsIgnoreCase("#ffffff")) {
					if(android.os.Build.VERSION.SDK_INT >= 19){//4.4及以上改变 状态栏 颜色
						StatusBarBackground statusBarBackground = new StatusBarBackground(this,Color.parseColor(""+navBarColor));
						statusBarBackground.setStatusBarbackColor();
					}

				}
			}
	}

	/**
	 * 返回触摸的bitmap
	 * @param view
	 * @return
	 */
	public static Bitmap getBitmapFromView(View view) {

		// The bitmap matches the view's current size and uses RGB_565, so it has no alpha. A view
		// of zero width or height makes createBitmap throw.
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(returnedBitmap);
		view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		Drawable bgDrawable =view.getBackground();
		// The background is painted first and the view is drawn over it. Solid red stands in when
		// the view has no background.
		if (bgDrawable!=null)
			bgDrawable.draw(canvas);
		else
			canvas.drawColor(Color.RED);
		view.draw(canvas);
		return returnedBitmap;
	}


	/**
	 * Removes every view from the decor, then finishes, and afterwards points the web view at
	 * about:blank. The web view object stays reachable through the field, so the last call is
	 * still valid.
	 */
	@Override
	public void finish() {
		((ViewGroup) this.getWindow().getDecorView()).removeAllViews();
		super.finish();
        webView.loadUrl("about:blank");


	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration lasts only from resume to pause, so HtmlTitleEvent updates arrive only
		// while the activity is in front.
		BusProvider.getInstance().register(this);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		// The bottom margin equals the navigation bar height, which keeps the page clear of
		// on-screen navigation keys.
		layout.setMargins(0,0,0,SeuMobileUtil.getNavHeight(this));
		webView.setLayoutParams(layout);

		// "sensor" leaves rotation free, "landscape" locks landscape, and any other value locks
		// portrait. The current request is compared first, so an orientation that is already set
		// is not requested again.
		if(!"sensor".equals(orientation)){
			if("landscape".equals(orientation)){
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			}else{
				//portrait
				if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
					 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				 }
			}
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(this);
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(closeAll);
		// The overlay belongs to WindowManager, not to this activity's window, so it must be
		// removed explicitly. The attach check skips the removal when the button was never added.
		if (mWindowManager!=null&&debugBtn!=null&&debugBtn.isAttachedToWindow()){
			mWindowManager.removeView(debugBtn);
		}
	}
	
	/**
	 * Finishing through here runs the finish override above.
	 */
	private BroadcastReceiver closeAll = new BroadcastReceiver(){   

        @Override   
        public void onReceive(Context context, Intent intent) {   
            finish();   
        }   
    }; 
	


	private View.OnClickListener backListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Unless the close button is hidden, the first click shows it 500 ms later. The null
			// check covers the layout where closeTv was never looked up.
			if(!(hideCloseButton==1) && !(hasShow)){
				hasShow= true;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if(closeTv == null){
							return;
						}
						closeTv.setVisibility(View.VISIBLE);
						closeTv.setText("关闭");
						closeTv.setTextColor(getResources().getColor(R.color.black_light));
						closeTv.setOnClickListener(closeListener);
					}
				}, 500);
			}
			// Same script as BACK_EVENT_JS. A page listener claims the back action by setting
			// event.cancelBehavior to true; the script then returns "true" and nothing happens
			// natively. Any other result runs goBack.
			webView.callJs("(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalBack\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()", new JsInterface.JsReceiver() {

                @Override
				public void onResult(String paramString) {
					if("true".equals(paramString)){
						return;
					}
					goBack();
				}
			});
		}
	};

	@Override
	public void onBackPressed() {
		// The hardware back key takes the same page-first path; onClick never reads the view, so
		// null is fine.
		backListener.onClick(null);
	}

	/**
	 * 根据后退页面的数量决定是点击导航条的返回键之后finish()页面还是页面平级返回
	 */
	private void goBack() {
		// A null URL finishes at once. On the two asset error pages, history steps back two
		// entries to skip the error page and the entry that led to it; for example, history A, B,
		// error returns to A. If that is impossible, the activity finishes.
		String currentURL = webView.getUrl();
		if(currentURL == null){
			finish();
			return;
		}
		if(currentURL.startsWith("file:///android_asset/www/error_app.html")) {  // 在error页，后退两步或关闭activity
     		if (webView.canGoBackOrForward(-2)) {
				webView.goBackOrForward(-2);
			}else{
				finish();
			}
		}else if (currentURL.startsWith("file:///android_asset/www/error_widget.html")){
			if (webView.canGoBackOrForward(-2)){
				webView.goBackOrForward(-2);
			}else {
				finish();
			}
		}else{
			// Ordinary pages go back one entry, and the activity finishes when there is no history
			// left.
			if (webView.canGoBack()) {
				webView.goBack();
			}else{
				finish();
			}
		}
	}

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches iPortalRight to the page. The result is ignored either way, so all
			// handling of the right button lives in the page.
			webView.callJs(RIGHT_EVENT_JS, new JsInterface.JsReceiver() {

                @Override
				public void onResult(String paramString) {
					if("true".equals(paramString)){
						return;
					}
				}
			});	
		}
	};

	/**
	 * Each event script creates a non-bubbling, non-cancelable HTMLEvents event and resets
	 * cancelBehavior to false. It dispatches the event on window, swallowing errors, and returns
	 * "true" or "false" as a string depending on whether a listener set cancelBehavior.
	 */
	private static final String RIGHT_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalRight\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";

	private View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The page can stop the close by setting cancelBehavior; otherwise the activity
			// finishes.
			webView.callJs(CLOSE_EVENT_JS, new JsInterface.JsReceiver() {

                @Override
				public void onResult(String paramString) {
					if("true".equals(paramString)){
						return;
					}
					finish();
				}
			});
		}
	};

	private static final String CLOSE_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalClose\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";
	private static final String BACK_EVENT_JS = "(function(){var event = document.createEvent('HTMLEvents');event.initEvent(\"iPortalBack\", false, false); event.cancelBehavior = false;try{window.dispatchEvent(event);}catch(e){} return event.cancelBehavior? \"true\":\"false\";})()";

	public static String setTitle;

	/**
	 * Otto delivers this only between onResume and onPause. Both branches set the title on the
	 * main thread, so the text always follows the event's htmlTitle.
	 */
	@Subscribe
	public void onReciveChat(final HtmlTitleEvent event) {
		if (event.htmlTitle != null && event.htmlTitle.length()>0 && Urls.TargetType == 901) {
			AsyncUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					centerTextView.setText(event.htmlTitle);
				}
			});

		} else {
			AsyncUtil.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					centerTextView.setText(event.htmlTitle);
				}
			});
		}
	}

	// 保存图片
	public class SaveImage extends AsyncTask<String, Void, String> {

		/**
		 * Downloads imgurl with a GET request and a 20-second connect timeout. The file goes into
		 * WEBVIEW_PICTURE_SOURCE and is named after the current time in milliseconds with a .jpg
		 * suffix. Exceptions are logged and swallowed, and the result is always null.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				File file = new File(FileUtil.WEBVIEW_PICTURE_SOURCE);
				if (!file.exists()) {
					file.mkdirs();
				}
				File outFile = new File(FileUtil.WEBVIEW_PICTURE_SOURCE + "/"
						+ new Date().getTime() + ".jpg");
				URL url = new URL(imgurl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(20000);
				InputStream inStream = null;
				if (conn.getResponseCode() == 200) {
					inStream = conn.getInputStream();
				}
				// Copies the body in 4 KB chunks until read returns -1.
				byte[] buffer = new byte[1024 * 4];
				int len = 0;
				FileOutputStream outStream = new FileOutputStream(outFile);
				while ((len = inStream.read(buffer)) != -1)
					outStream.write(buffer, 0, len);
				outStream.close();
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
		}

	}

	/**
	 * Created on the main thread, so handleMessage updates the dialog list safely from the decode
	 * thread's message. When ImageUtil.isQR is set, the QR entry is appended at position 1.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==0){
				if(ImageUtil.isQR){
					adapter.add("识别二维码");
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	private void showDialog() {
		// A fresh adapter is built on every long press. List position 0 is always save; position 1
		// exists only after the handler has added the QR entry.
		adapter = new ArrayAdapter<String>(this, R.layout.item_dialog1);
		adapter.add("保存图片");
		mCustomDialog = new CustomDialog(this, R.layout.custom_dialog) {
			@Override
			public void initViews() {
				ListView lv_dialog_li = (ListView) findViewById(R.id.lv_dialog);
				lv_dialog_li.setAdapter(adapter);
				lv_dialog_li.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case 0:// 保存图片
							// execute returns immediately, so the toast shows while the download
							// is still running in the background.
							new SaveImage().execute();
							ToastUtil.show("图片已保存到手机");
							closeDialog();
							break;
						case 1:// 识别二维码
							// Opens the decoded QR text as a URI. If no app handles it, the text
							// is shown in a toast instead.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(ImageUtil.result
									.toString()));
							try {
								HtmlAppActivity.this.startActivity(intent);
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
	/**
	 * Screen size captured in createFloatView, used to turn raw touch positions into offsets from
	 * the bottom-right corner.
	 */
	private int widthPixels,heightPixels;

    /**
     * 浮动窗口设置
     */
    private WindowManager.LayoutParams wmParams;
    private WindowManager mWindowManager;
    private Button debugBtn;
    /**
     * 显示全局浮动的调试按钮
     */
    private void createFloatView() {
        // On O and later the overlay uses TYPE_APPLICATION_OVERLAY, and earlier versions use
        // TYPE_SYSTEM_ALERT. FLAG_NOT_FOCUSABLE keeps key input with the activity. With
        // RIGHT|BOTTOM gravity, x and y count inward from the bottom-right corner.
        wmParams = new WindowManager.LayoutParams();
        mWindowManager = (WindowManager) getApplication().getSystemService(getApplication().WINDOW_SERVICE);
        Log.i(TAG, "mWindowManager--->" + mWindowManager);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        wmParams.format = PixelFormat.RGBA_8888;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        wmParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        widthPixels = getResources().getDisplayMetrics().widthPixels;
        heightPixels = getResources().getDisplayMetrics().heightPixels;
        wmParams.x = -widthPixels;
		wmParams.y = -heightPixels;
		wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        LayoutInflater.from(getApplication());

		debugBtn = new Button(this);
		debugBtn.setText("调试模式");
        // 添加调试按钮
        mWindowManager.addView(debugBtn, wmParams);
        // The touch listener decides whether a gesture counts as a drag or reaches the click
        // listener.
        debugBtn.setOnTouchListener(mTouchListener);
		debugBtn.setOnClickListener(mOnClickListener);
    }

    /**
     * 给浮动窗口添加触屏滑动监听
     */
    private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        // Touch state kept between events of one gesture; wmParams and debugBtn are shared with
        // createFloatView.
        private  float x1;
        private  float y1;
        private  float x;//这个变量是当手指按下时赋值的。
        private  float y;
        private float downWmParamsX,downWmParamsY;//手指按下时，浮动窗口的位置
        private boolean isTouch;

        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN://按下时 获取xy轴位置，抬起时判定是否为拖动而不是点击（误差为3px)
                    downWmParamsX = wmParams.x;
                    downWmParamsY = wmParams.y;
                    y=event.getY();
                    x=event.getX();
                    break;
                case MotionEvent.ACTION_MOVE://拖动时则回调updateViewLayout
                    // The offset is the screen size minus the raw finger position minus half the
                    // button, which keeps the button centered under the finger. Example: width
                    // 1080, rawX 800, button width 200 gives x = 1080 - 800 - 100 = 180. The
                    // window moves only when both axes have changed by more than 20 px since the
                    // press.
                    wmParams.x = widthPixels - (int) event.getRawX() - debugBtn.getMeasuredWidth()/2;
                    wmParams.y = heightPixels - (int) event.getRawY() - debugBtn.getMeasuredHeight()/2 - 25;//25是系统状态栏的高度
                    if (Math.abs(downWmParamsX-wmParams.x)>20.0f&&Math.abs(downWmParamsY-wmParams.y)>20.0f) {
						mWindowManager.updateViewLayout(debugBtn, wmParams);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    y1=event.getY();
                    x1=event.getX();
                    // If the finger moved less than 3 px on both axes, isTouch is false and the
                    // event passes on, so the click listener opens the dialog. A larger move
                    // returns true, which consumes the event so a drag does not click.
                    if(Math.abs(x-x1) < 3.0f && Math.abs(y-y1) < 3.0f) {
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
            // Opens a new dialog only when none is showing. Width and gravity are applied after
            // show through onWindowAttributesChanged, so the dialog spans the bottom edge.
            if (dialog==null||!dialog.isShowing()) {
                dialog = new Dialog(HtmlAppActivity.this,R.style.dialog);
                dialog.setContentView(R.layout.htmlactivity_dialog_layout);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                getResources().getDisplayMetrics();
                params.gravity = Gravity.BOTTOM;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.onWindowAttributesChanged(params);
                urlTv = (TextView)dialog.findViewById(R.id.url_tv);
                urlTv.setText(webView.getUrl());
                // A long press copies the displayed URL to the clipboard. Returning false leaves
                // the long press unconsumed.
                urlTv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ClipboardManager clipboardManager = (ClipboardManager) SeuMobileUtil.getContext().getSystemService(CLIPBOARD_SERVICE);
                        clipboardManager.setText(urlTv.getText().toString());
                        ToastUtil.show("地址已复制到剪切板，快去粘贴吧!");
                        return false;
                    }
                });
            }
        }

    };
    private Dialog dialog;
	private TextView urlTv;

	// 判定悬浮窗权限，有权限则创建浮动窗口，否则跳转设置界面
	public void requestPermission(){
		// Creates the overlay button when the overlay op is allowed; otherwise it opens a settings
		// screen.
		if (isFloatWindowOpAllowed(this)) {
			createFloatView();
		} else {
			openSetting();
		}
	}


	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isFloatWindowOpAllowed(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			return checkOp(context, 24); // AppOpsManager.OP_SYSTEM_ALERT_WINDOW
		} else {
			return  ((context.getApplicationInfo().flags & 1 << 27)
					== 1 << 27);
		}
	}

	// 跳转系统设置界面，开启权限
	public void openSetting() {
		// Tries a vendor permission editor component first and falls back to the app details
		// screen on ActivityNotFoundException. Both use request code 11, which onActivityResult
		// does not act on.
		try {
			Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
			ComponentName componentName = new ComponentName(
					"com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
			localIntent.setComponent(componentName);
			localIntent.putExtra("extra_pkgname", getPackageName());
			startActivityForResult(localIntent, 11);
		} catch (ActivityNotFoundException localActivityNotFoundException) {
			Intent localIntent = new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			localIntent.setData(Uri.fromParts("package", getPackageName(), null));
			startActivityForResult(localIntent, 11);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 100, sent from onCreate, is handled here. The overlay button is
		// created if permission is now granted, and a toast is shown if it is not.
		if (requestCode == 100) {
			if (Build.VERSION.SDK_INT >= 23) {
				if (!Settings.canDrawOverlays(this)) {
					// SYSTEM_ALERT_WINDOW permission not granted...
					Toast.makeText(this, "ACTION_MANAGE_OVERLAY_PERMISSION权限已被拒绝", Toast.LENGTH_SHORT).show();
				}else{  // 用户同意授权
					createFloatView();
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean checkOp(Context context, int op) {
		final int version = Build.VERSION.SDK_INT;
		if (version >= 19) {
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			try {
				Class c = Class.forName(manager.getClass().getName());
				Method m = c.getDeclaredMethod("checkOp", int.class, int.class, String.class);
				int result = (Integer) m.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
				return AppOpsManager.MODE_ALLOWED == result;

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e("jay", "Below API 19 cannot invoke!");
		}
		return false;
	}
}
