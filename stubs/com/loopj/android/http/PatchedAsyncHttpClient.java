// Stands for the maker's changed AsyncHttpClient (served nowhere): the served 1.4.6 client does the
// HTTP work; this adds cookieStore(), cancel(RequestHandle), cancelByContext(Context) and applies
// RequestParams.setOvertime as the socket timeout of that request; a range-file download resumes
// from what its file already holds. Each request runs in a context of its own over the shared one, as
// the served client's one context lets concurrent requests read each other's connection.
package com.loopj.android.http;

import android.content.Context;

import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;

import java.io.IOException;

public class PatchedAsyncHttpClient extends AsyncHttpClient {

    /** One store for every client, so the short-timeout client carries the same session. */
    private static final CookieStore COOKIES = new BasicCookieStore();

    public PatchedAsyncHttpClient() {
        setCookieStore(COOKIES);
    }

    public CookieStore cookieStore() {
        return COOKIES;
    }

    public void cancel(RequestHandle handle) {
        if (handle != null) {
            handle.cancel(true);
        }
    }

    public void cancelByContext(Context context) {
        cancelRequests(context, true);
    }

    @Override
    public RequestHandle get(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        // Always encodes the URL (true), so setURLEncodingEnabled(false) has no effect here,
        // unlike the served 1.4.6 get, which passes that setting.
        HttpGet request = new HttpGet(getUrlWithQueryString(true, url, params));
        return send(request, params, handler, context);
    }

    @Override
    public RequestHandle post(Context context, String url, RequestParams params, ResponseHandlerInterface handler) {
        HttpPost request = new HttpPost(url);
        if (params != null) {
            try {
                request.setEntity(params.getEntity(handler));
            } catch (IOException e) {
                // If the entity cannot be built, the handler gets the failure and nothing is sent,
                // so the handle is null; the served 1.4.6 post instead goes on and sends the
                // request with no body.
                handler.sendFailureMessage(0, null, null, e);
                return null;
            }
        }
        return send(request, params, handler, context);
    }

    private RequestHandle send(HttpUriRequest request, RequestParams params, ResponseHandlerInterface handler, Context context) {
        if (handler instanceof RangeFileAsyncHttpResponseHandler) {
            ((RangeFileAsyncHttpResponseHandler) handler).updateRequestHeaders(request);
        }
        if (params != null && params.getOvertime() > 0) {
            HttpConnectionParams.setSoTimeout(request.getParams(), (int) params.getOvertime());
        }
        return sendRequest((DefaultHttpClient) getHttpClient(), new BasicHttpContext(getHttpContext()), request, null, handler, context);
    }
}
