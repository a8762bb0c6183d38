/*
 * Shows the app's share page in a SeuWebView and passes the client_url string on, either through a
 * JShareUtil panel or through a plain-text ACTION_SEND chooser. Long-pressing an image stores its
 * URL in imgurl, decodes it on a worker thread and opens a dialog offering "保存图片". When decoding
 * finishes, the Handler appends "识别二维码" if ImageUtil.isQR is set. Choosing save starts SaveImage,
 * which downloads imgurl into the webview picture folder; choosing the QR entry opens
 * ImageUtil.result as a URI.
 */
package com.minonix.iportal.my;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.shareui.JShareUtil;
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

public class ShareAppActivity extends SudyActivity {//分享给其他人

	private SeuWebView webView;
	private String imgurl;
	private ArrayAdapter<String> adapter;
	private CustomDialog mCustomDialog;
	private String clientUrl;
	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_share_app);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("分享本应用");
		setTitleBack(true, 0);
		// Adds the gray share action to the title bar; clicking it reaches onMenuItemClick, which
		// calls shareApp.
		showTitleRes(R.id.title_share_gray);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here; it is the text that both share paths send.
		clientUrl = getResources().getString(R.string.client_url);
		webView = (SeuWebView) findViewById(R.id.app_share_webview);
		webView.loadUrl(Urls.APP_SHARE_URL);
		webView.setmCallBack(new SeuWebView.LongClickCallBack() {
			@Override
			public void onLongClickCallBack(final String imgUrl) {
				// Decoding runs off the calling thread and reports back through message 0 on the
				// handler. Meanwhile showDialog runs at once, so the dialog first lists only the
				// save entry.
				new Thread() {
					public void run() {
						imgurl = imgUrl;
						ImageUtil.decodeImage(imgUrl);
						handler.sendEmptyMessage(0);
					};
				}.start();
				showDialog();
			}
		});
	}

	/**
	 * 识别二维码
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// The QR entry is appended after "保存图片", so it lands at position 1, which is the case
			// the dialog's click handler treats as QR recognition.
			if (msg.what == 0) {
				if (ImageUtil.isQR) {
					adapter.add("识别二维码");
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.title_share_gray) {
			shareApp();
		}
		return super.onMenuItemClick(item);
	}

	private void shareApp() {
		// A TargetType of 329 selects the JShareUtil panel; every other value sends clientUrl as
		// plain text through the system share chooser.
		if(Urls.TargetType==329){
			JShareUtil jShareUtil = new JShareUtil();
	        jShareUtil.showBroadView(activity, clientUrl, "i文理", getResources().getString(R.string.about_us_content2));
		}else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, clientUrl);
			intent.setType("text/plain");
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		// Back steps through the web view's history first and closes the screen only when there is
		// no earlier page.
		if (this.webView.canGoBack()) {
			this.webView.goBack();
		} else {
			this.finish();
		}
	}

	private void showDialog() {
		// A fresh adapter is built for each dialog, so a QR entry from an earlier long press does
		// not carry over; position 0 is always the save entry.
		adapter = new ArrayAdapter<String>(this, R.layout.item_dialog1);
		adapter.add("保存图片");
		mCustomDialog = new CustomDialog(ShareAppActivity.this, R.layout.custom_dialog) {

			@Override
			public void initViews() {
				ListView mListView = (ListView) findViewById(R.id.lv_dialog);
				mListView.setAdapter(adapter);
				mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						switch (position) {
							case 0:// 保存图片
								// SaveImage runs asynchronously, so the toast and the dialog close
								// happen without waiting for the download to finish.
								new SaveImage().execute();
								ToastUtil.show("图片已保存到手机");
								closeDialog();
								break;
							case 1:// 识别二维码
								// ImageUtil.result holds the decoded text. If no activity can
								// handle it as a URI, the text itself is shown in a toast.
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(ImageUtil.result.toString()));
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

	public class SaveImage extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			File file = null;
			try {
				// Creates the target folder if needed; each saved file is named by the current
				// time in milliseconds plus ".jpg".
				file = new File(FileUtil.WEBVIEW_PICTURE_SOURCE);
				if (!file.exists()) {
					file.mkdirs();
				}
				File fs = new File(FileUtil.WEBVIEW_PICTURE_SOURCE + "/"
						+ new Date().getTime() + ".jpg");
				URL url = new URL(imgurl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				// The connection uses a 20-second connect timeout and the body is copied in 4 KB
				// chunks. Any exception is logged, null is returned, and onPostExecute does
				// nothing with it.
				conn.setConnectTimeout(20 * 1000);
				InputStream inStream = null;
				int code = conn.getResponseCode();
				if (code == 200) {
					inStream = conn.getInputStream();
				}
				byte[] buffer = new byte[1024 * 4];
				int len = -1;
				FileOutputStream outStream = new FileOutputStream(fs);
				while ((len = inStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.close();

			} catch (Exception e) {
				SeuLogUtil.error(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String file) {

		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}
}
