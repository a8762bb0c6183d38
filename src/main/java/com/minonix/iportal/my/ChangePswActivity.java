/*
 * Shows the password-change web page in a SeuWebView. The back key walks the page history before
 * closing the activity.
 */
package com.minonix.iportal.my;

import android.os.Bundle;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

/**
 * 修改密码
 * 
 */
public class ChangePswActivity extends SudyActivity {

	private SeuWebView webView;

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_change_pwd);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("修改密码");
		setTitleBack(true, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = (SeuWebView) findViewById(R.id.service_webview);
		webView.loadUrl(Urls.Change_Psw_URL);
	}

	@Override
	public void onBackPressed() {
		// Back steps through the web view's history and closes the activity only when none is
		// left.
		if (webView.canGoBack()) {// 页面可以继续回退
			webView.goBack();
		} else
			finish();
	}
}
