/*
 * Builds the signed query for the Wi-Fi calls from the saved login and returns it through a
 * callback instead of a return value. checkSignature reads the stored name and password and adds
 * the current time; sign() sorts the parameters, hashes the raw pairs and appends that hash to the
 * URL-encoded query.
 */
package com.minonix.iportal.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Signs the query the campus Wi-Fi portal calls (Urls.Wifi_State, Urls.Wifi_Login) carry: the
 * login name and password as LoginActivity stored them (AES, see AESOperator), a time stamp, and
 * sign = MD5 of "k1=v1&k2=v2..." over those parameters sorted by name (values not URL-encoded).
 */
public class SignuatureUtil {

    /**
     * checkSignature calls it exactly once, on the caller's thread, before it returns.
     */
    public interface Result<T> {
        void onResult(T result);
    }

    /** code 0: done, value holds the answer; 1: failed, msg says why; 2: a status change */
    public static class CommonResult {
        public int code;
        public String msg;
        public Object value;

        public CommonResult(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    /** hands back code 0 with the signed query string as value, or code 1 when no login is stored */
    public static void checkSignature(Result<CommonResult> result) {
        Context context = SeuMobileUtil.getContext();
        PreferenceUtil pref = PreferenceUtil.getInstance(context);
        String userName = pref.queryPersistSysString("userName");
        String password = pref.queryPersistSysString("password");
        // Both a logged-in user and non-blank stored credentials are needed. Otherwise the
        // callback gets code 1 and nothing is signed.
        if (SeuMobileUtil.getCurrentUser() == null || StringUtil.isEmpty(userName) || StringUtil.isEmpty(password)) {
            result.onResult(new CommonResult(1, "没有保存的登录信息"));
            return;
        }
        // The TreeMap keeps keys in name order: password, timestamp, username.
        Map<String, String> params = new TreeMap<String, String>();
        params.put("username", userName);
        params.put("password", password);
        // Milliseconds since the epoch, so two calls a moment apart give different signs.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        CommonResult ok = new CommonResult(0, "");
        ok.value = sign(params);
        result.onResult(ok);
    }

    /** the query string of params (sorted by name) followed by its sign */
    static String sign(Map<String, String> params) {
        StringBuilder plain = new StringBuilder();
        StringBuilder query = new StringBuilder();
        // Copying into a TreeMap gives name order whatever map the caller passes.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
            if (plain.length() > 0) {
                plain.append('&');
                query.append('&');
            }
            // The hash covers raw values while the query carries encoded ones: a password "a b" is
            // hashed as "a b" but sent as "a+b".
            plain.append(e.getKey()).append('=').append(e.getValue());
            query.append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        return query.append("&sign=").append(MdUtil.MD5(plain.toString())).toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a standard charset of every Java runtime, so this is not expected to throw.
            throw new IllegalStateException(e);
        }
    }
}
