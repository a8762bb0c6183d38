/*
 * Handles "MessageService" JavaScript calls by opening the device's SMS composer. Every action
 * first needs PermSend_SMS for the page's current window id; if that is denied, a failure Result
 * goes through the callback. Otherwise sendMsg builds an smsto: intent that carries the text in
 * the "sms_body" extra.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.minonix.iportal.R;
import com.minonix.iportal.view.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

public class MessageSendCall implements JsCall {

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {


        if (!JSCheckPermission.getInstance().hasPermission(webView.getContext(), JSCheckPermission.PermSend_SMS, ((SeuWebView) webView).getCurWindowId())) {

            String err = MessageFormat.format(webView.getContext().getResources().getString(R.string.permJsCheck), "发送短信", JSCheckPermission.PermSend_SMS);
            callback.sendResult(new JsCall.Result(0, err, null));
            return null;
        }

        if ("sendMsg".equals(action)) {
            String phoneNumber = params.get("phoneNumber");
            String message = params.get("msg");

            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + phoneNumber));
            smsIntent.putExtra("sms_body", message);
            JSUtil.startActivity(webView.getContext(), smsIntent);
        }
        return null;
    }
}
