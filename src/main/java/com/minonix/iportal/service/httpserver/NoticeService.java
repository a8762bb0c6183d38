/*
 * Every five minutes, asks each stored micro app that has a count URL how many affairs are
 * pending, and posts a notification when an app's count grows. onCreate starts the loop by posting
 * queryTask, which queries and then reposts itself; onDestroy removes it. Each answer goes to
 * onCount, which compares it with the count TransactionCount saved last time and then saves the
 * new one, so each rise gives one notification.
 */
package com.minonix.iportal.service.httpserver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.service.ui.TransactionCount;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.List;

/**
 * 待办提醒：登录后定时查询各应用的待办数（应用的transactionCountUrl，应答 {"result":"1","data":数目}），
 * 数目比上次保存的多时发通知，并保存新的数目。
 */
public class NoticeService implements IService {

    /**
     * 5 * 60 * 1000 = 300000 ms between rounds.
     */
    private static final long QUERY_INTERVAL = 5 * 60 * 1000L;

    private Context context;
    private Handler handler;

    private final Runnable queryTask = new Runnable() {
        @Override
        public void run() {
            queryCounts();
            // The task reposts itself even when there is no user or the query failed, so the loop
            // runs until onDestroy removes it.
            handler.postDelayed(this, QUERY_INTERVAL);
        }
    };

    @Override
    public void onCreate(Context context) {
        this.context = context;
        // On the main looper, so queryCounts, including its database query, runs on the main
        // thread.
        handler = new Handler(Looper.getMainLooper());
        handler.post(queryTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Does nothing; only the handler loop started in onCreate drives the polling.
        return 0;
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(queryTask);
        }
    }

    private void queryCounts() {
        // No requests are made while nobody is logged in; the loop keeps running and tries again
        // on the next round.
        if (SeuMobileUtil.getCurrentUser() == null) {
            return;
        }
        List<MicroApp> apps;
        try {
            // Only apps whose transactionCountUrl is neither null nor empty are polled.
            apps = DBHelper.getInstance(context).getMicroAppDao().queryBuilder().where()
                    .isNotNull("transactionCountUrl").and().ne("transactionCountUrl", "").query();
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return;
        }
        for (final MicroApp app : apps) {
            RequestParams params = new RequestParams();
            params.setNeedLogin(true);
            SeuHttpClient.getClient().get(app.getTransactionCountUrl(), params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        JSONObject json = new JSONObject(new String(responseBody, "UTF-8"));
                        // Any other result value is ignored, and a missing or non-integer data
                        // makes getInt throw, which is only logged. In both cases the saved count
                        // stays as it was.
                        if ("1".equals(json.optString("result"))) {
                            onCount(app, json.getInt("data"));
                        }
                    } catch (Exception e) {
                        SeuLogUtil.error(e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    SeuLogUtil.error("NoticeService", app.getTransactionCountUrl() + " " + statusCode);
                }
            });
        }
    }

    private void onCount(MicroApp app, int count) {
        TransactionCount transactionCount = TransactionCount.getInstance(context);
        // Example: saved count 3, new count 5 posts "您有5条待办事项" and saves 5. Another 5 posts
        // nothing. A drop to 2 posts nothing but saves 2, so a later rise to 3 posts again.
        if (count > transactionCount.getNoticeCount(app)) {
            MNotification.getInstance().notice(context, app.getAppName(), app.getAppName(),
                    "您有" + count + "条待办事项", false);
        }
        transactionCount.saveNoticeCount(app, count);
    }
}
