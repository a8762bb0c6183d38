/*
 * Serves the "IMService" JavaScript calls: opening a chat for an address and reporting the unread
 * conversation count. For openChat, the address prefix picks the lookup: "u:" posts a user query
 * and "b:" posts a message-box query. Each success handler then starts the matching dialog
 * activity through JSUtil.startActivity. The Context taken from the WebView is kept in a field
 * that those asynchronous handlers read later. call always returns null, so results reach the page
 * only through the callback, which openChat never invokes.
 */
package com.minonix.iportal.service.js;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;

public class IMCall implements JsCall {
    private Context context;

    @Override
    public Result call(WebView webView, String action, Map<String, String> params, Callback callback) {
        // Overwritten on every call, so a pending HTTP handler uses whatever Context the latest
        // call stored.
        this.context = webView.getContext();

        //打开会话
        if ("openChat".equals(action)) {
            // A missing address makes startsWith throw; JsInterface.exec catches that and returns
            // a failure Result. Addresses with any other prefix do nothing.
            final String address = params.get("address");
            if (address.startsWith("u:")) {//个人
                httpQueryUser(address);
            } else if (address.startsWith("b:")) {//群组
                httpQueryBox(address);
            }
        } else if ("openSessionList".equals(action)) {
            // 会话列表不做处理
        } else if ("getUnreadCount".equals(action)) {//未读消息数
            long code = ChatOperationUtil.localQueryConvCount(context);
            long currentUserId = SeuMobileUtil.getCurrentUserId();
            JSONObject reuslt = new JSONObject();
            if (currentUserId == 0) {//0,用户未登录
                callback.sendResult(new Result(0, "你还没登录，请先登录", null));
            } else {
                // Logged in: result 1 carries the local conversation count under "code". For
                // example, 3 conversations give data {"code":3}.
                reuslt.put("code", code);
                callback.sendResult(new Result(1, "", reuslt));
            }
        }
        return null;
    }

    private void httpQueryBox(final String address) {
        // The parsed Address's path, not the full prefixed string, is sent as boxId.
        Address address1 = new Address(address);

        RequestParams params = new RequestParams();
        params.put("boxId", address1.getPath());
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.GET_MESSAGE_BOX_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject jsonObject) {
                if (jsonObject != null) {
                    try {
                        // Only result "1" opens a screen. Any other result logs the server's
                        // reason, and a missing key or wrong type ends in the JSONException
                        // handler, which only logs.
                        if (jsonObject.getString("result").equals("1")) {
                            org.json.JSONObject data = jsonObject.getJSONObject("data");
                            String boxType = data.getString("boxType");
                            String title = data.getString("name");
                            // boxType "2" opens the group dialog, and every other value opens the
                            // one-person dialog. Both get the full prefixed address as targetId
                            // and an empty userId.
                            if (boxType != null && boxType.equals("2")) {
                                Intent intent = new Intent(context, DialogClusterActivity.class);
                                intent.putExtra("userId", "");//会话人
                                intent.putExtra("targetId", address);//群组的id
                                intent.putExtra("targetName", title);//群组的名字
                                JSUtil.startActivity(context, intent);
                            } else {
                                Intent intent = new Intent(context, DialogPersonActivity.class);
                                intent.putExtra("userId", "");//会话人
                                intent.putExtra("targetId", address);//会话目标的id
                                intent.putExtra("targetName", title);//会话目标的名字
                                JSUtil.startActivity(context, intent);
                            }
                        } else {
                            Log.e("onSuccess", "JSON_FAILREASON:" + jsonObject.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }

                }
                // The superclass handler runs after the local handling, whatever the outcome.
                super.onSuccess(statusCode, headers, jsonObject);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

        });
    }

    /**
     * Same flow as httpQueryBox, but it posts the address path as userId to Urls.LOAD_USER_URL and
     * always opens DialogPersonActivity titled with the returned name.
     */
    private void httpQueryUser(final String address) {
        Address address1 = new Address(address);

        RequestParams params = new RequestParams();
        params.put("userId", address1.getPath());
        params.setNeedLogin(true);
        String url = Urls.LOAD_USER_URL;
        SeuHttpClient.getClient().post(url, params, new SudyJsonHttpResponseHandler() {


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, org.json.JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject jsonObject) {
                if (jsonObject != null) {
                    try {
                        if (jsonObject.getString("result").equals("1")) {

                            org.json.JSONObject data = jsonObject.getJSONObject("data");
                            String title = data.getString("name");
                            Intent intent;
                            intent = new Intent(context, DialogPersonActivity.class);
                            intent.putExtra("userId", "");//会话人
                            intent.putExtra("targetId", address);//会话目标的id
                            intent.putExtra("targetName", title);//会话目标的名字
                            JSUtil.startActivity(context, intent);


                        } else {
                            Log.e("onSuccess", "JSON_FAILREASON:" + jsonObject.getString("reason"));
                        }
                    } catch (JSONException e) {
                        SeuLogUtil.error(e);
                    }

                }

                super.onSuccess(statusCode, headers, jsonObject);
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }
        });

    }
}
