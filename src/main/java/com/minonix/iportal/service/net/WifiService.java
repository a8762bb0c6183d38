/*
 * Two campus network helpers. isConnectNju inspects the active connection and the Wi-Fi SSID.
 * getInfo fetches the login state: it first gets a signature from SignuatureUtil, appends it as
 * the query string of Urls.Wifi_State, and parses the JSON reply into a WifiResponse. Results
 * reach the caller's Result callback as a CommonResult, with code 0 and the parsed value or code 1
 * and a message; getInfo returns before they arrive.
 */
package com.minonix.iportal.service.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SignuatureUtil;
import com.minonix.iportal.util.SignuatureUtil.CommonResult;
import com.minonix.iportal.util.SignuatureUtil.Result;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 校园网认证：判断是否连在校园无线网上，并查询当前的上网认证状态。
 */
public class WifiService {

    /** AutoWifi自动登录状态变化的广播 */
    public static final String STATUS_CHANGE_STATUS = "com.minonix.iportal.service.net.STATUS_CHANGE_STATUS";
    public static final String STATUS_CHANGE_SUCCESS = "com.minonix.iportal.service.net.STATUS_CHANGE_SUCCESS";
    public static final String STATUS_CHANGE_ERROR = "com.minonix.iportal.service.net.STATUS_CHANGE_ERROR";

    /** 校园无线网的SSID */
    private static final String CAMPUS_SSID = "NJU-WLAN";

    /** 当前是否连在校园无线网上 */
    public static boolean isConnectNju(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Only a connected network of type Wi-Fi can be the campus network, so mobile data returns
        // false before the SSID is read.
        if (info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm == null ? null : wm.getConnectionInfo();
        // Missing connection info or a null SSID gives false.
        if (wifiInfo == null || wifiInfo.getSSID() == null) {
            return false;
        }
        // getSSID can return the name wrapped in double quotes. Removing every quote character
        // lets both the quoted and the plain form match the constant exactly, and the match is
        // case-sensitive.
        return CAMPUS_SSID.equals(wifiInfo.getSSID().replace("\"", ""));
    }

    /**
     * 查询认证状态：成功时 code 0，value 为 WifiResponse；失败时 code 1，msg 为原因。
     */
    public void getInfo(final Result<CommonResult> callback) {
        SignuatureUtil.checkSignature(new Result<CommonResult>() {
            public void onResult(CommonResult signature) {
                // A failed signature ends the request at once and passes the signature's message
                // on with code 1.
                if (signature.code != 0) {
                    callback.onResult(new CommonResult(1, signature.msg));
                    return;
                }
                // The signature value's toString is appended after "?" as the whole query string.
                String url = String.format("%s?%s", Urls.Wifi_State, signature.value.toString());
                // The empty RequestParams add nothing, so the query carries only the signature.
                SeuHttpClient.getClient().get(url, new RequestParams(), new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // The body is decoded as UTF-8; a body that is not JSON falls into the
                            // catch and gives code 1.
                            JSONObject json = new JSONObject(new String(responseBody, "UTF-8"));
                            CommonResult result = new CommonResult(0, "");
                            result.value = WifiResponse.fromJson(json);
                            callback.onResult(result);
                        } catch (Exception e) {
                            SeuLogUtil.error(e);
                            callback.onResult(new CommonResult(1, "解析认证状态失败"));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Any HTTP or connection failure gives code 1, with the status code in the
                        // message.
                        callback.onResult(new CommonResult(1, "网络请求失败,状态码" + statusCode));
                    }
                });
            }
        });
    }

    /** 认证状态应答：reply_code 0 为已登录，userinfo 为在线信息 */
    public static class WifiResponse {
        private int reply_code;
        private String reply_msg;
        private UserInfo userinfo;

        /**
         * Missing fields get defaults: reply_code is -1 and reply_msg is empty. userinfo stays
         * null when the object is absent, and only acctstarttime is read from it, defaulting to 0.
         */
        static WifiResponse fromJson(JSONObject json) {
            WifiResponse response = new WifiResponse();
            response.reply_code = json.optInt("reply_code", -1);
            response.reply_msg = json.optString("reply_msg");
            JSONObject user = json.optJSONObject("userinfo");
            if (user != null) {
                response.userinfo = new UserInfo();
                response.userinfo.acctstarttime = user.optLong("acctstarttime");
            }
            return response;
        }

        public int getReply_code() {
            return reply_code;
        }

        public String getReply_msg() {
            return reply_msg;
        }

        public UserInfo getUserinfo() {
            return userinfo;
        }
    }

    /**
     * Holds only the session start time that WifiResponse.fromJson reads.
     */
    public static class UserInfo {
        private long acctstarttime;

        /** 本次上网的开始时间 */
        public long getAcctstarttime() {
            return acctstarttime;
        }
    }
}
