/*
 * Shows the app help page in a SeuWebView. A progress bar is reset to 0 and handed to the web view
 * before the page loads. The back key steps through the page history before closing the activity.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

/**
 * app 使用帮助
 * 
 */
public class AppUseHelperActivity extends SudyActivity {

	private SeuWebView webView;
	ProgressBar progressbar;

	String appHelperUrl;

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (webView.canGoBack()) {// 页面可以继续回退
				webView.goBack();
			} else
				finish();
		}
	};

	private View.OnClickListener rightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_app_helper);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName(getResources().getString(R.string.help));
		setTitleBack(true, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = (SeuWebView) findViewById(R.id.app_helper_webview);
		progressbar = (ProgressBar) findViewById(R.id.app_helper_progressbar);
		// Starts the bar at zero so a bar from a previous load shows no progress before the page
		// reports any.
		progressbar.setProgress(0);
		webView.setProgressBar(progressbar);
		webView.loadUrl(Urls.APP_HELP_URL);
	}

	@Override
	public void onBackPressed() {
		// Goes back in web history while any exists; otherwise closes the activity.
		if (webView.canGoBack()) {// 页面可以继续回退
			webView.goBack();
		} else
			finish();
	}
}
