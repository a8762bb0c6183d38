/*
 * Loads the privacy-policy page into a SeuWebView titled 隐私政策, choosing its address from
 * Urls.TargetType.
 */
package com.minonix.iportal;

import android.os.Bundle;

import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

public class JluzhTermsActivity extends SudyActivity {

    private String termsUrl = Urls.URL_APP_STORE + "/mobile/getAppClientConfig.mo?key=secretURL";
    private SeuWebView webView;


    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_jluzh_terms);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, 0);
        setTitleName("隐私政策");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TargetType 901 and 335 each point at their own page on Urls.SERVER; any other value
        // keeps the app-store config URL set in the field. The choice must be made before loadUrl
        // below.
        if (Urls.TargetType == 901) {
            termsUrl = Urls.SERVER + "/2018/0302/c40a182242/pagem.htm";
        } else if (Urls.TargetType == 335) {
            termsUrl = Urls.SERVER + "/_s3/0d/c1/c31a3521/pagem.psp";
        }

        webView = (SeuWebView) findViewById(R.id.terms_view);
        webView.loadUrl(termsUrl);
    }
}
