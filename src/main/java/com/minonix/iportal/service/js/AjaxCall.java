/*
 * Runs an HTTP request that a web page describes in a JSON string, and hands the response back to
 * the page as JSON. call reads the "request" parameter. Request parses it and adds the WebView's
 * cookies for the URL. buildRequest turns it into an Apache GET or POST, and the shared client
 * from SeuHttpClient executes it. Response flattens the status, headers and body, and the JSON
 * from its toString becomes the Result data. When async is set, the request runs through AsyncUtil
 * and the result goes through the callback; otherwise call returns it directly.
 */
package com.minonix.iportal.service.js;

import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

/**
 * 调用Ajax请求的功能.
 */
public class AjaxCall implements JsCall {

    @Override
    public Result call(WebView webView, String function, Map<String, String> params, final Callback callback) {
        // This is the JSON description of the request; Request.parse reads its keys url, method,
        // headers, async, body and charset.
        String reqStr = params.get("request");

        try {
            // 解析参数
            Request request = new Request(reqStr);
            // 执行http请求
            final HttpUriRequest req = buildRequest(request);
            final HttpClient client = getClient();
            // In async mode call reaches its final return null, and the Result gets to the page
            // only through callback; in sync mode the Result is the return value and callback is
            // not used.
            if (request.async) {
                AsyncUtil.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpResponse resp = client.execute(req);
                            Response res = new Response(resp);
                            callback.sendResult(new Result(1, "", JSON.parseObject(res.toString())));
                        } catch (Exception e) {
                            // By the time the worker runs, call has already returned, so failures
                            // here can only be reported through the callback.
                            callback.sendResult(new Result(0, e.getMessage(), null));
                            SeuLogUtil.error(e);
                        }

                    }
                });
            } else {
                HttpResponse resp = client.execute(req);
                Response res = new Response(resp);
                return new Result(1, "", JSON.parseObject(res.toString()));
            }
        } catch (Exception e) {
            // Errors from parsing, from building the request and from synchronous execution all
            // end here and become a failure Result that carries the exception message.
            SeuLogUtil.error(e);
            return new Result(0, e.getMessage(), null);
        }

        return null;
    }

    /**
     * 生成request
     */
    HttpUriRequest buildRequest(Request req) throws Exception {
        String method = req.method;

        // Method names are compared exactly, so only uppercase POST and GET are built; any other
        // value gives null.
        if ("POST".equals(method)) {
            HttpPost httpPost = new HttpPost(req.url);

            Map<String, String> map = req.headers;
            for (String key : map.keySet()) {
                httpPost.setHeader(key, map.get(key));
            }

            // The body string is encoded with the charset name the caller supplied; an unknown
            // name throws, and call turns that into a failure Result.
            httpPost.setEntity(new ByteArrayEntity(req.body.getBytes(req.charset)));
            return httpPost;
        } else if ("GET".equals(method)) {
            HttpGet httpGet = new HttpGet(req.url);

            Map<String, String> map = req.headers;
            for (String key : map.keySet()) {
                httpGet.setHeader(key, map.get(key));
            }

            return httpGet;
        }

        return null;
    }

    /**
     * 获取Http客户端
     */
    HttpClient getClient() {
        return SeuHttpClient.getClient().getHttpClient();
    }

    /**
     * 网络请求的请求体
     */
    private class Request {
        private String url;
        private String body;
        private String method;
        private String charset;
        private boolean async;
        private Map<String, String> headers;

        Request(String json) {
            parse(json);
        }

        /**
         * 将 json 格式转化成 Request 对象
         */
        private void parse(String json) {
            JSONObject o = JSON.parseObject(json);
            url = o.getString("url");
            method = o.getString("method");

            headers = new HashMap<String, String>();
            // The WebView's cookies for the target URL go into the map first, so a Cookie entry in
            // the page's own headers replaces them.
            String cookie = SeuMobileUtil.getCookieManager().getCookie(url);
            headers.put("Cookie", cookie);

            JSONObject headersObj = o.getJSONObject("headers");
            for (String headerKey : headersObj.keySet()) {
                headers.put(headerKey, headersObj.getString(headerKey));
            }

            async = o.getBoolean("async");
            body = o.getString("body");
            charset = o.getString("charset");
        }

    }

    /**
     * 转化成 json 返回给客户端的 response
     */
    private class Response {
        private int status;
        private String body;
        private JSONObject headers;
        private String statusText;
        private String statusLine;

        Response(HttpResponse response) throws ParseException, IOException {
            headers = new JSONObject();

            status = response.getStatusLine().getStatusCode();
            statusLine = response.getStatusLine().toString();
            // Takes the text after the second space: for "HTTP/1.1 200 OK" the first space is at 8
            // and the next at 12, so statusText is "OK"; with no second space indexOf gives -1 and
            // the whole line is kept.
            statusText = statusLine.substring(statusLine.indexOf(" ", statusLine.indexOf(" ") + 1) + 1);

            for (Header header : response.getAllHeaders()) {
                headers.put(header.getName(), header.getValue());
            }

            // Reads the whole entity into one string, which consumes the response content.
            body = EntityUtils.toString(response.getEntity());
        }

        @Override
        public String toString() {
            // These five keys give the shape of the data the page receives; call parses this
            // string back into a JSONObject.
            JSONObject result = new JSONObject();
            result.put("statusLine", this.statusLine);
            result.put("status", this.status);
            result.put("statusText", this.statusText);
            result.put("headers", this.headers);
            result.put("body", this.body);
            return result.toString();
        }
    }
}
