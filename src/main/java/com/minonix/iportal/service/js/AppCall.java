/*
 * Installs or opens a micro app when a web page asks, and reports the outcome through the
 * callback. For "install" it checks the current user's app list and, if the app is not there,
 * fetches its details from the server. For "open" it looks the app up in the local CacheApp table
 * and goes to the server when it is not cached. queryApp stores the fetched details with
 * createOrUpdate and then carries on to install or open. call always returns null, so every result
 * is delivered asynchronously.
 */
package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.j256.ormlite.dao.Dao;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.UserMicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.AppInstallListener;
import com.minonix.iportal.util.AppOpenListener;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.JSONObjectUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;
import java.util.Map;

import org.apache.http.Header;

/**
 * 应用操作.
 */
public class AppCall implements JsCall {

    private Dao<CacheApp, Long> cappDao = null;
    /**
     * Holds 0 for the install flow and 1 for the open flow; call sets it, and queryApp and its
     * asynchronous response handler read it later.
     */
    private int type = 0;

    @Override
    public Result call(WebView webView, String function,
                       Map<String, String> params, Callback callback) {
        final Callback cb = callback;

        if ("install".equals(function)) {
            type = 0;
            String appVersionId = params.get("appVersionId");
            // Long.parseLong needs appVersionId to be a numeric string.
            List<UserMicroApp> microAppList = AppOperationUtil.queryCurrentUserApp(Long.parseLong(appVersionId));
            if ((microAppList == null || microAppList.size() == 0)) {
                queryApp(webView.getContext(), appVersionId, callback, "");
            } else {
                // An app already in the user's list counts as installed, so success is reported
                // without contacting the server.
                JSONObject o = new JSONObject();
                cb.sendResult(new Result(1, "应用安装成功", o));
            }
        } else if ("open".equals(function)) {
            type = 1;
            String packageName = params.get("packageName");
            String urlParam = params.get("urlParam");
            try {
                cappDao = DBHelper.getInstance(webView.getContext()).getCacheAppDao();
                List<CacheApp> apps = cappDao.queryForEq("packageName", packageName);
                if (apps != null && apps.size() > 0) {
                    CacheApp app = apps.get(0);
                    // A non-empty urlParam is saved under "PARAMS_" plus the package name before
                    // the app opens, so the opened app can read it from preferences.
                    if (urlParam != null && urlParam.length() > 0) {
                        PreferenceUtil.getInstance(webView.getContext()).saveCacheSys("PARAMS_" + app.getPackageName(), urlParam);
                    }
                    open(webView.getContext(), app, callback);
                } else {
                    queryApp(webView.getContext(), packageName, callback, urlParam);
                }
            } catch (Exception e) {
                // A database error is treated like a cache miss, and the app details are fetched
                // from the server instead.
                SeuLogUtil.error(e);
                queryApp(webView.getContext(), packageName, callback, urlParam);
            }
        }

        return null;
    }


    private void queryApp(final Context context, String idStr, final Callback callback, final String urlParam) {
        RequestParams params = new RequestParams();
        // The same idStr is sent as "id" when installing and as "packageName" when opening.
        if (type == 0) {
            params.put("id", idStr);
        } else if (type == 1) {
            params.put("packageName", idStr);
        }

        SeuHttpClient.getClient().post(Urls.Query_AppDetails_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                JSONObject o = new JSONObject();
                Result result = new Result(0, "应用安装失败", o);
                callback.sendResult(result);
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                if (response != null) {
                    try {
                        // Only a result value of "1" counts as success; anything else sends a
                        // failure worded for the current flow and logs the server's reason.
                        if (response.getString("result").equals("1")) {
                            org.json.JSONObject appJson = response.getJSONObject("data");
                            cappDao = DBHelper.getInstance(context).getCacheAppDao();
                            CacheApp cacheApp = new CacheApp();
                            JSONObjectUtil.setApp(appJson, cacheApp);
                            // The fetched app is cached locally first, so a later open of the same
                            // package finds it in the table.
                            cappDao.createOrUpdate(cacheApp);
                            if (type == 0) {
                                install(context, cacheApp, callback);
                            } else if (type == 1) {
                                if (urlParam != null && urlParam.length() > 0) {
                                    PreferenceUtil.getInstance(context).saveCacheSys("PARAMS_" + cacheApp.getPackageName(), urlParam);
                                }
                                open(context, cacheApp, callback);
                            }
                        } else {
                            callback.sendResult(new Result(0, type == 0 ? "应用安装失败" : "应用打开失败", new JSONObject()));
                            SeuLogUtil.error("AppCall", response.getString("reason"));
                        }
                    } catch (Exception e) {
                        // JSON or database errors at this point are only logged, and no Result is
                        // sent for them.
                        SeuLogUtil.error(e);
                    }

                }
                super.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });
    }


    private void install(Context context, CacheApp cacheApp, final Callback callback) {
        // The context is cast to Activity, so it must be one; the listener turns the install
        // outcome into a success or failure Result.
        AppOperationUtil.getInstance((Activity) context, 0).setInstallListener(new AppInstallListener() {
            @Override
            public void onInstallSuccess() {
                JSONObject o = new JSONObject();
                Result result = new Result(1, "应用安装成功", o);
                callback.sendResult(result);
            }

            @Override
            public void onInstallFailure() {
                super.onInstallFailure();
                JSONObject o = new JSONObject();
                Result result = new Result(0, "应用安装失败", o);
                callback.sendResult(result);
            }
        }).installApp(cacheApp);
    }

    private void open(Context context, CacheApp cacheApp, final Callback callback) {
        // Starts WebAppActivity with the app as an extra, and then also passes the app to
        // AppCollectUtil.open.
        Intent intent = new Intent(context, WebAppActivity.class);
        intent.putExtra("app", cacheApp);
        context.startActivity(intent);
        AppCollectUtil appCollectUtil = AppCollectUtil.getInstance((Activity) context);
        // This listener reports only an open failure or a deleted app; no success Result is sent
        // for the open flow.
        appCollectUtil.setOpenListener(new AppOpenListener() {
            @Override
            public void onOpenFailure() {
                JSONObject o = new JSONObject();
                Result result = new Result(0, "应用打开失败", o);
                callback.sendResult(result);
            }

            @Override
            public void onDelete() {
                JSONObject o = new JSONObject();
                Result result = new Result(0, "应用已经被删除，打开失败", o);
                callback.sendResult(result);
            }
        });
        appCollectUtil.open(cacheApp);
    }
}
