/*
 * Shows the forgotten-password page from the app-store server path in forgetPwdUrl inside a
 * SeuWebView titled 忘记密码, with a back button.
 */
package com.minonix.iportal;

import android.os.Bundle;

import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

public class JluzhForgetPwdActivity extends SudyActivity {

    private SeuWebView webView;
    private String forgetPwdUrl =Urls.URL_APP_STORE + "/mobile/getForgetPassURLForApk.mo";
    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_forget_pwd);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("忘记密码");
        setTitleBack(true, 0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = (SeuWebView)findViewById(R.id.pwd_view);
        // The URL is loaded once, on creation; nothing here reloads it on resume.
        webView.loadUrl(forgetPwdUrl);
    }
}
