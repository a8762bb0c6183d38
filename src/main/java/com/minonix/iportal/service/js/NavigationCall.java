/*
 * Handles the "NavigationService" setTitle action. It stores the title in the static
 * HtmlAppActivity.setTitle, reports success through the callback, and posts an HtmlTitleEvent
 * carrying the title on the Otto bus.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.minonix.iportal.HtmlAppActivity;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.HtmlTitleEvent;

import java.util.Map;

public class NavigationCall implements JsCall {

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {

        if ("setTitle".equals(action)) {//设置页面标题
            String title = params.get("title");
            HtmlAppActivity.setTitle = title;
            callback.sendResult(new JsCall.Result(1, "title获取成功", null));
            HtmlTitleEvent event = new HtmlTitleEvent(title);
            BusProvider.getInstance().post(event);
        }

        return null;
    }

}
