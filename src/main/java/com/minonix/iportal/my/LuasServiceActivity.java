/*
 * Displays the service agreement page in a SeuWebView. The back key steps back through the page
 * history before it closes the screen.
 */
package com.minonix.iportal.my;

import android.os.Bundle;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

public class LuasServiceActivity extends SudyActivity {

    private SeuWebView webView;
    /**
     * Default address, built from the app store base URL. onCreate may replace it before loading.
     */
    private String clientUrl = Urls.URL_APP_STORE + "/mobile/getServiceAgreementUrlForApk.mo";

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_luas_service);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("服务协议");
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the target type is 335, the agreement comes from a fixed page on Urls.SERVER
        // instead of the app store address.
        if (Urls.TargetType == 335) {
            clientUrl = Urls.SERVER + "/_s3/0d/c2/c31a3522/pagem.psp";
        }
        webView = (SeuWebView) findViewById(R.id.service_webview);
        webView.loadUrl(clientUrl);
    }

    @Override
    public void onBackPressed() {
        // Back moves within the web view while it has history, and the activity finishes only once
        // that history is used up.
        if (this.webView.canGoBack())
            webView.goBack();
        else
            this.finish();
    }
}
