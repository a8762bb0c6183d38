/*
 * Shows a single article from the "articleUrl" intent extra in a web view with JavaScript enabled.
 * The title-bar back button steps back through the web view's history before closing the screen.
 */
package com.minonix.iportal.news;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.view.SeuWebView;

public class OutLilnkArticleDetailActivity extends SudyActivity {
    private String articleUrl;
    private SeuWebView webView;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_outlilnk_article_detail);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("");
        setTitleBack(true, R.drawable.nav_back_black);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = (SeuWebView) findViewById(R.id.detail_webview_article);
        // The starting intent must carry extras; the URL is read here once and loaded by render.
        articleUrl = getIntent().getExtras().getString("articleUrl");
        initData();
    }

    @Override
    public void onClick(View v) {
        // Pages opened inside the web view are stepped back through first; the screen closes only
        // when there is no history left.
        if (v.getId() == R.id.title_back) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                exitActivity();
            }
        }
    }


    private void exitActivity() {
        finish();
    }

    @Override
    public void finish() {
        // Loading a blank page before finishing stops the current page's scripts and media.
        webView.loadUrl("about:blank");
        super.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initData() {
        render();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void render() {
        webView.loadUrl(articleUrl);
        // Network images are allowed to load, and JavaScript is enabled for the article page.
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setJavaScriptEnabled(true);
    }
}
