/*
 * Opens a screen with a toolbar and a web view that loads the URL passed in the linkUrls extra.
 * The layout and the toolbar are set through the base activity's setRootView and initWidght hooks,
 * and onCreate then finds the web view and loads the link.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Intent;
import android.os.Bundle;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.view.SeuWebView;

public class MsgLinkUrlsActivity extends SudyActivity {

    private SeuWebView seuWebView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_msg_link);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("");
        setTitleBack(true, 0);
        setToolBarColor(R.color.primaryColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String linkUrls = intent.getStringExtra("linkUrls");
        // This lookup needs activity_msg_link, set in setRootView, to be the content view by this
        // point.
        seuWebView = (SeuWebView) findViewById(R.id.msg_link);
        // A missing or empty linkUrls leaves the web view blank.
        if (linkUrls != null && linkUrls.length() > 0) {
            seuWebView.loadUrl(linkUrls);
        }
    }
}
