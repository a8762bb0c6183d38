/*
 * Hosts a SeuWebView page where the user edits login details, and passes the page's close result
 * back to the caller. The base onCreate runs setRootView and initWidght first, so the layout and
 * title bar exist before this onCreate looks up the web view, registers the close listener and
 * loads the address.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;

import com.minonix.iportal.view.SeuWebView;

/**
 * 登录前完善或修改信息（如弱密码）的网页。
 * Loads extra "editUrl" under extra "title". When the page calls closeWindow(result), the result
 * ("success" to log in again, "reLogin" to enter a new password) goes back as "webViewResult".
 */
public class EditLoginInfoActivity extends SudyActivity {

    private SeuWebView webView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_forget_pwd);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        String title = getIntent().getStringExtra("title");
        setTitleName(title == null ? "" : title);
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = (SeuWebView) findViewById(R.id.pwd_view);
        webView.setActivity(this);
        webView.addCloseListener(new SeuWebView.CloseListener() {
            @Override
            public boolean onClose(String result) {
                Intent data = new Intent();
                data.putExtra("webViewResult", result);
                // The result is stored before finish so the caller's onActivityResult receives it;
                // RESULT_OK is used whatever string the page sends.
                setResult(RESULT_OK, data);
                finish();
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("editUrl"));
    }

    @Override
    public void onBackPressed() {
        // Back walks through the page history first and leaves the screen only when there is no
        // history left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
