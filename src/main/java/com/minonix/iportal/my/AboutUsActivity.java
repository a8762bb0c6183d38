/*
 * Shows the about-us web page and hides a debug-logging switch behind repeated taps on the title.
 * Long-pressing an image in the page stores its URL in imgurl and starts a thread that decodes it
 * with ImageUtil. The same long press opens a dialog whose list starts with a save option. When
 * decoding ends, the handler adds a QR option if ImageUtil.isQR is set. Choosing save runs
 * SaveImage, which downloads imgurl into FileUtil.WEBVIEW_PICTURE_SOURCE. The adapter and imgurl
 * are shared by the long-press callback, the handler, the dialog and the task.
 */
package com.minonix.iportal.my;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.CustomDialog;
import com.minonix.iportal.view.SeuWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class AboutUsActivity extends SudyActivity {

	private TextView titleNameTv;
	/**
	 * Counts title taps while debug logging is off. It is reset to 0 whenever debug is switched on
	 * or off.
	 */
	private int clickCount = 0;
	private CustomDialog mCustomDialog;
	private ArrayAdapter<String> adapter;
	private SeuWebView webView;
	private String imgurl;
	private String clientUrl;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
	 * thread. The decode thread sends message 0 here so the adapter is only changed on that
	 * thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				// The QR item lands at position 1, right after "保存图片", only when decoding flagged
				// a QR code. The dialog's click switch depends on this order.
				if (ImageUtil.isQR) {
					adapter.add("识别二维码");
				}
				adapter.notifyDataSetChanged();
			}
		}
	};
	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_about_us_new);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName(getResources().getString(R.string.about_us));
		setTitleBack(true, 0);
		// The right title text is the button that turns debug off, so it is shown only while debug
		// logging is on. initWidght is called again after each toggle to refresh it.
		if (SeuLogUtil.isLogDebug(getApplicationContext())) {// 如果在调试模式
			setTitleRightText("关闭调试");
		} else {// 如果不在调试模式
			setTitleRightText("");
		}
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.title_name:
			click2DebugMode();
			break;
		case R.id.title_rightTv://关闭调试模式
			SeuLogUtil.setLogDebug(getApplicationContext(), false);
			// Resetting here means turning debug on again needs the full tap sequence.
			clickCount = 0;
			toast(getResources().getString(R.string.tip_debug_model_closed));
			initWidght();
			break;
		}
	}
	
	/**
	 * 连续点击来开启调试模式
	 */
	private void click2DebugMode() {
		if (SeuLogUtil.isLogDebug(getApplicationContext())) {// 如果在调试状态
			return;
		} else {//如果不在调试状态
			// Each tap below the limit adds one. Taps 1 to 6 raise the count from 0 to 6, so the
			// seventh tap is the one that enables debug.
			if (clickCount >= 6) {//如果开启调试模式
				clickCount = 0;
				SeuLogUtil.setLogDebug(getApplicationContext(), true);
				toast(getResources().getString(R.string.tip_debug_model_opened));
				initWidght();
				
				// On API 23 and later, a missing overlay permission sends the user to the system
				// screen for this package. The result returns with request code 100.
				if(!Settings.canDrawOverlays(getApplicationContext())){//如果没有悬浮窗权限
					Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);  
					intent.setData(Uri.parse("package:"+getPackageName()));
					startActivityForResult(intent, 100);	
				}
			} else {
				clickCount++;
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleNameTv = (TextView) findViewById(R.id.title_name);
		titleNameTv.setOnClickListener(this);
		webView = (SeuWebView)findViewById(R.id.app_about_us_webview);
		webView.loadUrl(Urls.APP_ABOUT_US_URL);
		webView.setmCallBack(new SeuWebView.LongClickCallBack() {
			
			@Override
			public void onLongClickCallBack(final String imgUrl) {//网页长按回调
				new Thread(){
					@Override
					public void run() {
						// The URL is kept for SaveImage before decoding starts. Message 0 is sent
						// after decodeImage returns, so the handler sees the finished decode
						// state.
						imgurl = imgUrl;
						ImageUtil.decodeImage(imgUrl);
						handler.sendEmptyMessage(0);
				}}.start();
				// The dialog opens at once with only the save option; the QR item may be added
				// while it is showing.
				showDialog();
			}
		});
		
		
	}
	@Override
	public void onBackPressed() {
		// Back first walks the web view's history and closes the activity only when there is none.
		if (webView.canGoBack()) {
			webView.goBack();
		} else
			finish();
	}
	
	private void showDialog(){
		// A new adapter on every long press keeps options from an earlier image out of this
		// dialog.
		adapter = new ArrayAdapter<String>(AboutUsActivity.this, R.layout.item_dialog1);
		adapter.add("保存图片");
		mCustomDialog = new CustomDialog(AboutUsActivity.this, R.layout.custom_dialog) {
			
			@Override
			public void initViews() {
				ListView listDialog = (ListView) findViewById(R.id.lv_dialog);
				listDialog.setAdapter(adapter);
				listDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {


					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						switch (position) {
						case 0:// 保存图片
							// SaveImage runs in the background; the toast and the dialog close
							// here do not wait for it.
							new SaveImage().execute();
							ToastUtil.show("图片已保存到手机");
							closeDialog();
							break;
						case 1:// 识别图中二维码
							Intent intent = new Intent("android.intent.action.VIEW");
							  // The decoded text is opened as a URI with ACTION_VIEW. If no app
							  // can handle it, the text is shown in a toast instead.
							  intent.setData(Uri.parse(ImageUtil.result.toString()));
							  try {
								  AboutUsActivity.this.startActivity(intent);
							  } catch (ActivityNotFoundException e) {
								  ToastUtil.show(ImageUtil.result.toString());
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
	 * Takes no parameters and reads imgurl from the activity, so it saves whichever image was
	 * long-pressed last.
	 */
	public class SaveImage extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				File file = new File(FileUtil.WEBVIEW_PICTURE_SOURCE);
				if (!file.exists()) {// 目录不存在就创建一个
					file.mkdirs();
				}
				// The file is named by the current time in milliseconds plus ".jpg", so each save
				// gets a new name.
				File outfile = new File(FileUtil.WEBVIEW_PICTURE_SOURCE + "/" + new Date().getTime() + ".jpg");
				URL url = new URL(imgurl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(20 * 1000);
			InputStream inputStream = null;
			// A file is written only for HTTP 200, after a connect timeout of 20 seconds. Any
			// exception is logged, and the task still returns null.
			if (conn.getResponseCode() == 200) {
					inputStream = conn.getInputStream();
					byte[] buffer = new byte[4096];
					int len = 0;
					FileOutputStream outStream = new FileOutputStream(outfile);
					// Copies in 4096-byte chunks until read returns -1 at the end of the stream.
					while((len = inputStream.read(buffer)) != -1){
					  outStream.write(buffer, 0, len);
					}
					outStream.close();
					
			}
			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
		}
	}
}
