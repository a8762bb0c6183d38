/*
 * Answers "getThemeColor" by sending the current theme colour as {"color": ...} through the
 * callback, then returns null.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.R;

import java.util.Map;

import skin.support.utils.SkinPreference;

public class ColorCall implements JsCall {
    private Context context;
    private String color;

    @Override
    public Result call(WebView webView, String function, Map<String, String> params, Callback callback) {
        this.context = webView.getContext();
        if ("getThemeColor".equals(function)) {
            Log.e("'test","colorcall");
            // A non-empty skin name is sent as the colour itself.
            if (SkinPreference.getInstance().getSkinName().length() != 0) {
                color = SkinPreference.getInstance().getSkinName();
            } else {
                // With no skin name, the default action bar colour is written in hex and its first
                // two digits, the alpha, are dropped: 0xFF3F51B5 gives "ff3f51b5" and then
                // "#3f51b5".
                color = "#" + Integer.toHexString(context.getResources().getColor(R.color.actionbar_default)).substring(2);
            }
            Log.e("'test","colorcall:" + color);
            JSONObject o = new JSONObject();
            o.put("color", color);
            callback.sendResult(new Result(1, null, o));
        }
        return null;
    }
}
