/*
 * Web window opened on behalf of a page. onCreate looks up the CallbackHandler registered in
 * WindowServiceCall under the intent's "handlerId" and copies the parent web view's window id and
 * extras into its own web view. Only then does it load the "url" extra. Closing the window reports
 * back through that handler, with the string passed to finishWithResult or with null otherwise.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.os.Bundle;

import com.minonix.iportal.HtmlAppActivity;
import com.minonix.iportal.view.SeuWebView;

public class OpenWindowActivity extends HtmlAppActivity {

    private String url = "";
    private String handlerId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        handlerId = intent.getStringExtra("handlerId");
        WindowServiceCall.CallbackHandler handler = WindowServiceCall.getHandlers().get(handlerId);
        // Without a registered handler there is no parent to report to, so the window closes
        // before loading anything.
        if (null == handler) {
            finish();
            return;
        } else {
            SeuWebView parentWV = (SeuWebView) handler.getWebView();
            webView.setCurWindowId(parentWV.getCurWindowId());
            webView.setExtras(parentWV.getExtras());
        }
        webView.loadUrl(url);

    }

    @Override
    public void finish() {
        super.finish();
        callback(null);
    }

    public void finishWithResult(String result) {
        super.finish();
        callback(result);
    }

    /**
     * The handler is removed as soon as it is read, so it fires at most once: after finish or
     * finishWithResult delivers a value, the later call from onDestroy finds no entry and returns.
     */
    private void callback(String result) {
        WindowServiceCall.CallbackHandler handler = WindowServiceCall.getHandlers().get(handlerId);
        WindowServiceCall.getHandlers().remove(handlerId);
        if (null == handler)
            return;
        else {
            handler.doCallback(result);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        callback(null);
    }

}
