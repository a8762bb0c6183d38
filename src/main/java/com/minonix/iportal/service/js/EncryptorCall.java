/*
 * Answers only the "encrypt" action, and only through the callback. call always returns null, so
 * any other action gets no answer at all.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.util.AESOperator;

import java.util.Map;

/**
 * Encrypts text for a web page with the app's AES key: action "encrypt", param "content"; the
 * callback gets {"content": cipher text}.
 */
public class EncryptorCall implements JsCall {

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        if ("encrypt".equals(action)) {
            JSONObject data = new JSONObject();
            data.put("content", AESOperator.getInstance().encrypt(params.get("content")));
            // Code 1 with an empty message; the cipher text from AESOperator is the only member of
            // data.
            callback.sendResult(new Result(1, "", data));
        }
        return null;
    }
}
