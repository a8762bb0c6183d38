/*
 * Forwards a page's pay request to a payment activity. It first checks the window's pay
 * permission, then picks WXPayApi or ZFBPayApi by method name, parks the callback in ParameterPipe
 * and starts the activity with the key and the order. The page gets its answer later through that
 * callback, so call itself always returns null.
 */
package com.minonix.iportal.service.js;

import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.R;
import com.minonix.iportal.view.SeuWebView;

import java.text.MessageFormat;
import java.util.Map;

/**
 * Pays from a web page: "wxPay" through WeChat (WXPayApi), "aliPay" through Alipay (ZFBPayApi).
 * The param "payReq" is the order as a JSON string; the payment screen answers the callback.
 */
public class PayCall implements JsCall {

    @Override
    public Result call(WebView wv, String method, Map<String, String> params, Callback callback) {

        // The WebView must be a SeuWebView, because the cast is needed to get the window id for
        // the per-window permission check.
        if (!JSCheckPermission.getInstance().hasPermission(wv.getContext(), JSCheckPermission.PermPay, ((SeuWebView) wv).getCurWindowId())) {
            // MessageFormat fills {0} with the action name and {1} with the permission constant in
            // the permJsCheck text. The refusal reaches the page through the callback with code 0.
            String promtMsg = MessageFormat.format(wv.getContext().getResources().getString(R.string.permJsCheck), "支付", JSCheckPermission.PermPay);
            callback.sendResult(new Result(0, promtMsg, null));
            return null;
        }

        Class<?> payActivity = null;
        if ("wxPay".equals(method)) {
            payActivity = WXPayApi.class;
        } else if ("aliPay".equals(method)) {
            payActivity = ZFBPayApi.class;
        }
        // Any method other than wxPay or aliPay starts nothing and leaves the callback unanswered.
        if (payActivity != null) {
            Intent intent = new Intent(wv.getContext(), payActivity);
            // Only the key travels in the Intent; the payment activity takes the callback back out
            // of ParameterPipe.
            intent.putExtra("jsKey", ParameterPipe.putParam(callback));
            intent.putExtra("payReq", params.get("payReq"));
            JSUtil.startActivity(wv.getContext(), intent);
        }
        return null;
    }
}
