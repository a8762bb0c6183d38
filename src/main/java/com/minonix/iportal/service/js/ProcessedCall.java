/*
 * For "openProcess", posts a ChooseNavigatorEvent carrying the page's "processNum" on the app
 * event bus, leaving any screen change to whoever subscribes; no result is sent and null is
 * returned.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.ChooseNavigatorEvent;

import java.util.Map;

public class ProcessedCall implements JsCall {

    @Override
    public Result call(WebView wv, String method, Map<String, String> params, Callback callback) {

        // Any other method name is ignored.
        if (method.equals("openProcess")) {
            String processNum = params.get("processNum");
            ChooseNavigatorEvent event = new ChooseNavigatorEvent();
            event.setNum(processNum);
            BusProvider.getInstance().post(event);
        }

        return null;
    }

}
