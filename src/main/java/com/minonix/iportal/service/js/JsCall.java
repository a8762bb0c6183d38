/*
 * Contract between the web page bridge and the native services. call either returns a Result at
 * once, or returns null and answers later through Callback. A Result reaches the page as the JSON
 * that toString builds.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * A native service a web page calls through JsInterface, by service name and action. call returns
 * a result at once, or null and answers later through the callback.
 */
public interface JsCall {

    Result call(WebView webView, String action, Map<String, String> params, Callback callback);

    /**
     * Hands a later result back to the page's callback function.
     */
    interface Callback extends Serializable {
        void sendResult(Result result);
    }

    /**
     * What the page receives: code 1 for success and 0 for failure, a message and the data.
     */
    class Result {
        private final int code;
        private final String msg;
        private final JSONObject data;

        public Result(int code, String msg, JSONObject data) {
            this.code = code;
            this.msg = msg;
            this.data = data;
        }

        /**
         * The JSON object given to the page, e.g. {"code":1,"msg":"","data":{..}}; null members are
         * left out.
         */
        @Override
        public String toString() {
            // Example: new Result(0, "no app", null) gives {"code":0,"msg":"no app"}.
            JSONObject json = new JSONObject();
            json.put("code", code);
            json.put("msg", msg);
            json.put("data", data);
            return json.toJSONString();
        }
    }
}
