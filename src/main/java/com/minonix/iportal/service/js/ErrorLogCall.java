/*
 * Receives logging actions from page script and saves or uploads them through the app's error log.
 * The "log" and "error" actions work out which micro app the current window belongs to from its
 * window id, then save the message under that app's ids and name. "console" appends text to a
 * cached string when debug logging is on. "commitLog" starts an upload of stored logs on the main
 * thread. logComment fills shared fields that "error" then reads, and the submiting flag blocks a
 * second upload while one is running.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.AppComment;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.util.MyUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.SeuWebView;

import java.sql.SQLException;
import java.util.Map;

/**
 * js错误日志记录
 */
public class ErrorLogCall implements JsCall {
    /**
     * Cache key under which console output builds up across calls.
     */
    public static String ConsoleLog = "WebViewConsoleLog";
    private String msg;
    /**
     * These defaults of "0" and an empty tag stay when the window's protocol is not "a", "m" or
     * "w". Values from an earlier call stay on this instance until overwritten.
     */
    private String appId = "0", appVersionId = "0", tag = "";
    private boolean submiting = false;
    private boolean isHasErrorLog = false;
    private Context context ;
    /**
     * Set when script requests an upload. It is static, so all instances share it, and this class
     * never clears it.
     */
    public static boolean isJscommit;

    @Override
    public Result call(WebView webView, String action,
                       Map<String, String> blocks, Callback callback) {
        context = SeuMobileUtil.getContext();
        if ("log".equals(action)) {
            logComment(webView, action, blocks, callback);
            Context context = SeuMobileUtil.getContext();
            String content = blocks.get("content");
            SeuWebView view = (SeuWebView) webView;
            String url = view.getCurWindowId();
            JSAddress address = new JSAddress(url);
            String protocol = address.getProtocol();
            MicroApp app = null;
            String logAppId = "0";
            String logAppVersionId = "0";
            // For "a" and "m" windows the path is a version id: the app row is loaded by that id
            // and its origin app id is used. For "w" the path is the app id: its comment record is
            // loaded to find the matching app row. A non-numeric path or a database error is
            // logged, and the ids keep the values taken from the path.
            if (protocol.equals("a") || protocol.equals("m")) {
                logAppVersionId = address.getPath();
                try {
                    if (address.getPath() != null) {
                        app = DBHelper.getInstance(context).getMicroAppDao().queryForId(Long.parseLong(address.getPath()));

                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                if (app != null) {
                    logAppId = app.getOrginAppId() + "";
                }
            } else if (protocol.equals("w")) {
                logAppId = address.getPath();
                try {
                    if (address.getPath() != null) {
                        AppComment appComment =  DBHelper.getInstance(context).getAppCommentDao().queryForId(Long.parseLong(address.getPath()));
                        if (appComment != null) {
                            app = DBHelper.getInstance(context).getMicroAppDao().queryBuilder().where().eq("orginAppId", appComment.getAppId()).queryForFirst();
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                } catch (SQLException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
                if (app != null) {
                    logAppVersionId = app.getAppId() + "";
                }
            }
            String logTag = (app == null) ? "" : app.getAppName();
            PreferenceUtil.getInstance(context).queryPersistSysBoolean("CLIENT_IN_DEBUG_MODEL");
            SeuLogUtil.saveErrorLog2DB(logTag, content, logAppId, logAppVersionId);
        } else if("error".equals(action)){
            logComment(webView, action, blocks, callback);
            SeuLogUtil.saveErrorLog2DB(tag, msg, appId, appVersionId);
            Log.e("ErrorLogCall","log error 调用: " + msg);
        } else if("console".equals(action)){
            if (SeuLogUtil.isLogDebug(SeuMobileUtil.getContext())) {
                msg = blocks.get("content");
                // Each message is appended to the cached text, so the console log grows with every
                // call.
                msg = PreferenceUtil.getInstance(context).queryCacheSysString(ConsoleLog) + msg;
                PreferenceUtil.getInstance(context).saveCacheSys(ConsoleLog, msg);
            }
        }
        else if("commitLog".equals(action)){
            // Without a logged-in user nothing is uploaded and the flag is not set.
            if (SeuMobileUtil.getCurrentUser() == null)
                return null;
            isJscommit = true;
            AsyncUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    commitErrLogListener(webView.getContext());
                }
            });
            Log.e("ErrorLogCall","log commitLog 调用: ");
        }
        return null;
    }

    /**
     * Resolves the app for the current window like the "log" branch, but stores the results in
     * msg, appId, appVersionId and tag. The "error" action saves with these fields right after.
     */
    private void logComment(WebView webView, String action,
                            Map<String, String> blocks, Callback callback){
        msg = blocks.get("content");
        SeuWebView view = (SeuWebView) webView;
        String url = view.getCurWindowId();
        JSAddress address = new JSAddress(url);
        String protocol = address.getProtocol();
        MicroApp app = null;
        if (protocol.equals("a") || protocol.equals("m")) {
            appVersionId = address.getPath();
            try {
                if (address.getPath() != null) {
                    app =  DBHelper.getInstance(context).getMicroAppDao().queryForId(Long.parseLong(address
                            .getPath()));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            if (app != null) {
                appId = app.getOrginAppId() + "";
            }

        } else if (protocol.equals("w")) {
            appId = address.getPath();
            try {
                if (address.getPath() != null) {
                    AppComment appComment =  DBHelper.getInstance(context).getAppCommentDao().queryForId(Long.parseLong(address.getPath()));
                    if(appComment !=null){
                        app = DBHelper.getInstance(context).getMicroAppDao().queryBuilder().where().eq("orginAppId", appComment.getAppId()).queryForFirst();
                    }

                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            } catch (SQLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            if (app != null) {
                appVersionId = app.getAppId() + "";
            }
        }
        if (app != null) {
            tag = app.getAppName();
        }
    }

    private void commitErrLogListener(Context context) {
        // Returns early when no stored logs exist or an upload is already running, so repeated
        // commitLog calls start at most one upload at a time.
        isHasErrorLog = SeuLogUtil.checkHasErrorLog();
        if (!isHasErrorLog)
            return;
        if(submiting)
            return;
        submiting = true;
        MyUtil.getInstance().submitErrorLog(context, new MyUtil.MyCallback() {
            @Override
            public void callback(boolean isSuccess, String serverData,
                                 Object object) {
                // The callback clears the busy flag whether or not the upload succeeded. When
                // given a value, it records whether logs remain.
                submiting = false;
                if (object != null)
                    isHasErrorLog = (boolean) object;
            }
        });
    }
}
