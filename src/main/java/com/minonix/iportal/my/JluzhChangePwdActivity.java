/*
 * Shows a password-change page by loading Urls.Jluzh_Change_Password into a SeuWebView when the
 * activity is created, under a title bar with a black back icon.
 */
package com.minonix.iportal.my;

import android.os.Bundle;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

/**
 * 〈修改密码〉
 */

public class JluzhChangePwdActivity extends SudyActivity {
    private SeuWebView changePwdWebView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_jluzh_change_pwd);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("修改密码");
        // Passes an explicit back icon drawable, where the other screens in this package pass 0.
        setTitleBack(true, R.drawable.nav_back_black);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changePwdWebView = findViewById(R.id.web_view);
        changePwdWebView.loadUrl(Urls.Jluzh_Change_Password);
    }
}
