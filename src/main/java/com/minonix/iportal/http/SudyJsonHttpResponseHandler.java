/*
 * Adapts the library's text callbacks to JSON: the final string overrides parse the body with
 * parseJson and forward it to JSON versions of onSuccess and onFailure, which subclasses can
 * override. The default JSON versions map the request URI to a three-digit controller code through
 * Urls.URL_CODE, falling back to "000". They show toasts only while SettingManager.showToast is
 * on, and most of those toasts only for a fixed set of eleven controller codes. Failures are also
 * logged with the response body, after the request URI has been added to it. The hasCalled flag
 * lets the final failure path detect whether an override still reached this class's JSON
 * onFailure.
 */
package com.minonix.iportal.http;

import android.util.Log;

import com.loopj.android.http.TextHttpResponseHandler;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.io.IOException;
import java.net.UnknownHostException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络响应处理器
 */

public abstract class SudyJsonHttpResponseHandler extends TextHttpResponseHandler {

    /**
     * Set to true by the JSON onFailure; the final string onFailure clears it before dispatching
     * and reads it afterwards to see whether an overriding subclass skipped this class's JSON
     * onFailure.
     */
    private boolean hasCalled;
    /**
     * When true, the final string onFailure returns right after dispatch, so the missing-call
     * warning is never logged; only the boolean constructor sets it, and the other constructors
     * leave it false.
     */
    private boolean ignoreError;

    public SudyJsonHttpResponseHandler() {
        this(DEFAULT_CHARSET);
    }

    /**
     * Uses the library's default charset; pass true for a subclass whose JSON onFailure override
     * does not call super, to silence the logcat warning.
     */
    public SudyJsonHttpResponseHandler(boolean ignoreError) {
        this(DEFAULT_CHARSET);
        this.ignoreError = ignoreError;
    }


    public SudyJsonHttpResponseHandler(String charset) {
        super(charset);
    }

    /**
     * statusCode为0的时候，是网络连不上。statusCode为2001，是服务器认证失败。
     *
     * @param statusCode
     * @param headers
     * @param throwable
     * @param errorResponse
     */
    public void onFailure(int statusCode, Header[] headers,
                          Throwable throwable, JSONObject errorResponse) {
        // Records that this implementation ran, for the check in the final string onFailure.
        hasCalled = true;
        if (errorResponse == null) {
            errorResponse = new JSONObject();
        }
        // When the request URI is unavailable, the key "NULL" is looked up instead; any key
        // without an entry in Urls.URL_CODE falls back to controller code "000", which the
        // eleven-code checks below exclude.
        String controllerName = getRequestURI() == null ? "NULL" : getRequestURI().toString();
        String controllerCode = Urls.URL_CODE.get(controllerName);
        if (controllerCode == null) {
            controllerCode = "000";
        }
        //将request uri记录下来
        try {
            // Adds the request URI to the body JSON so the final log entry identifies the
            // endpoint; if put fails, the error is only logged and handling continues.
            errorResponse.put("RequestURI", controllerName);
        } catch (JSONException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // An authentication failure returns before both the toasts and the final log call, so it
        // leaves no trace here.
        if (statusCode == SeuHttpClient.AUTH_FAILED) {
            //認證失敗了
            return;
        } else if (statusCode == 0) {
            //无提示，连连接不上。
            String error = "";
            // The error tag depends on the throwable type. For example, an IOException with
            // message "read time out" gives 0002, but one saying "timed out" lacks that exact
            // substring and gives 0001. A non-IO throwable contributes its own message text.
            if (throwable instanceof IOException) {
                if (throwable instanceof UnknownHostException) {
                    error = "0003";// 服务器地址无效
                } else {
                    if (throwable.getMessage() != null
                            && throwable.getMessage().indexOf("time out") != -1) {
                        error = "0002";// 连接超时
                    } else {
                        error = "0001";// 服务器无回应
                    }
                }
            } else {
                error = throwable.getMessage();
            }
            // Only these eleven controller codes get the no-connection toast; for example,
            // controller 020 with an UnknownHostException shows a message ending "020_0003", while
            // controller 000 stays silent.
            if (controllerCode.equals("010") || controllerCode.equals("011") || controllerCode.equals("020") || controllerCode.equals("027") || controllerCode.equals("028") || controllerCode.equals("042") || controllerCode.equals("046") || controllerCode.equals("047") || controllerCode.equals("048") || controllerCode.equals("110") || controllerCode.equals("111")) {
                if (SettingManager.showToast) {
                    ToastUtil.show("无法连接服务器" + controllerCode + "_" + error);
                }
            }
        } else {
            // Any other status prefers an integer "code" from the body over the HTTP status; for
            // example, HTTP 500 with body {"code":3001} reports 3001, while a "code" that cannot
            // be read as an int leaves 500. Unlike the branch above, this toast is not limited to
            // the eleven controller codes.
            int code = statusCode;
            if (errorResponse != null && errorResponse.has("code")) {
                try {
                    code = errorResponse.getInt("code");
                } catch (JSONException e) {
                    e.printStackTrace();
                    SeuLogUtil.error(e);
                }
            }
            if (SettingManager.showToast) {
                ToastUtil.show("服务器异常" + controllerCode + "_" + code);
            }
        }
        // Reached for status 0 and for every other non-auth status; it logs the body (with
        // RequestURI added), the throwable, the headers and the status.
        SeuLogUtil.error(SeuUtil.SUDY_TAG, errorResponse, throwable, headers, statusCode);
    }


    /**
     * Default success handling only turns server-side error replies into toasts and passes no data
     * anywhere; a null response here means parseJson found the body empty or not a JSON object.
     */
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        String controllerName = getRequestURI() == null ? "NULL" : getRequestURI().toString();
        String controllerCode = Urls.URL_CODE.get(controllerName);
        if (controllerCode == null) {
            controllerCode = "000";
        }
        // A body that could not be parsed reports tag 0004, and only for the eleven controller
        // codes.
        if (response == null) {
            if (controllerCode.equals("010") || controllerCode.equals("011") || controllerCode.equals("020") || controllerCode.equals("027") || controllerCode.equals("028") || controllerCode.equals("042") || controllerCode.equals("046") || controllerCode.equals("047") || controllerCode.equals("048") || controllerCode.equals("110") || controllerCode.equals("111")) {
                if (SettingManager.showToast) {
                    ToastUtil.show("服务器异常，数据无法解析" + controllerCode + "_0004");
                }
            }
        }
        // Only a "result" whose string form is "0" is treated as an error; any other value, or a
        // body without "result", returns silently.
        if (response != null && response.has("result")) {
            try {
                if (response.getString("result").equals("0")) {
                    if (response.has("code")) {
                        int code = response.getInt("code");
                        // For these six business codes, a non-empty server "reason" is shown as-is
                        // and otherwise "<controller>_<code>", both only for the eleven controller
                        // codes; for example, code 2004 with reason "expired" toasts "expired".
                        if (code == 2003 || code == 2004 || code == 2005 || code == 2006 || code == 30001 || code == 30002) {
                            String reason = "";
                            if (response.has("reason")) {
                                reason = response.getString("reason");
                            }
                            if (reason != null && reason.length() > 0) {
                                if (controllerCode.equals("010") || controllerCode.equals("011") || controllerCode.equals("020") || controllerCode.equals("027") || controllerCode.equals("028") || controllerCode.equals("042") || controllerCode.equals("046") || controllerCode.equals("047") || controllerCode.equals("048") || controllerCode.equals("110") || controllerCode.equals("111")) {
                                    if (SettingManager.showToast) {
                                        ToastUtil.show(reason);
                                    }
                                }
                            } else {
                                if (controllerCode.equals("010") || controllerCode.equals("011") || controllerCode.equals("020") || controllerCode.equals("027") || controllerCode.equals("028") || controllerCode.equals("042") || controllerCode.equals("046") || controllerCode.equals("047") || controllerCode.equals("048") || controllerCode.equals("110") || controllerCode.equals("111")) {
                                    if (SettingManager.showToast) {
                                        ToastUtil.show("服务器异常" + controllerCode + "_" + code);
                                    }
                                }
                            }
                        } else {
                            // Any other business code is shown for every controller, including the
                            // fallback 000; for example, code 1500 on an unmapped URI toasts the
                            // server-error text ending "000_1500".
                            if (SettingManager.showToast) {
                                ToastUtil.show("服务器异常" + controllerCode + "_" + code);
                            }
                        }
                    } else if (response.has("reason")) {
                        String reason = response.getString("reason");
                        if (reason != null && reason.length() > 0) {
                            if (controllerCode.equals("010") || controllerCode.equals("011") || controllerCode.equals("020") || controllerCode.equals("027") || controllerCode.equals("028") || controllerCode.equals("042") || controllerCode.equals("046") || controllerCode.equals("047") || controllerCode.equals("048") || controllerCode.equals("110") || controllerCode.equals("111")) {
                                if (SettingManager.showToast) {
                                    ToastUtil.show(reason);
                                }
                            }
                        } else {
                            if (controllerCode.equals("010") || controllerCode.equals("011") || controllerCode.equals("020") || controllerCode.equals("027") || controllerCode.equals("028") || controllerCode.equals("042") || controllerCode.equals("046") || controllerCode.equals("047") || controllerCode.equals("048") || controllerCode.equals("110") || controllerCode.equals("111")) {
                                if (SettingManager.showToast) {
                                    ToastUtil.show("服务器异常" + controllerCode + "_" + statusCode);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Reached when a field cannot be read as expected, for example "code":"abc"; it
                // toasts tag 0004 for the eleven controller codes and logs the exception.
                if (controllerCode.equals("010") || controllerCode.equals("011") || controllerCode.equals("020") || controllerCode.equals("027") || controllerCode.equals("028") || controllerCode.equals("042") || controllerCode.equals("046") || controllerCode.equals("047") || controllerCode.equals("048") || controllerCode.equals("110") || controllerCode.equals("111")) {
                    if (SettingManager.showToast) {
                        ToastUtil.show("服务器异常" + controllerCode + "_0004");
                    }
                }
                SeuLogUtil.error(e);
            }
        }
    }

    /**
     * Final so that subclasses customise only the JSON overload; an empty or unparsable body is
     * replaced by an empty JSONObject, so the JSON onFailure gets a non-null object from this
     * path.
     */
    @Override
    public final void onFailure(int statusCode, Header[] headers,
                                String responseBody, Throwable error) {
        JSONObject json = parseJson(responseBody);
        if (json == null) {
            json = new JSONObject();
        }
        // Cleared right before dispatch so the check below reflects only this call.
        hasCalled = false;
        onFailure(statusCode, headers, error, json);

        if (ignoreError) {
            return;
        }
        // If it is still false, an override of the JSON onFailure did not reach this class's
        // version, so its toasts and logging were skipped; only a logcat warning follows.
        if (!hasCalled) {
            Log.w("SudyJsonHttpResponseHandler", getClass().getName() + " Please set ignoreError true. eg: new SudyJsonHttpResponseHandler(true)");
        }
    }

    /**
     * Returns null for a null or empty body and for text that is not a JSON object, such as the
     * array "[1]" or an HTML error page; parse failures are also logged.
     */
    public JSONObject parseJson(String responseBody) {
        JSONObject json = null;
        try {
            if (responseBody != null && responseBody.length() != 0) {
                json = new JSONObject(responseBody);
            }
        } catch (JSONException e) {
            SeuLogUtil.error(e);
        }
        return json;
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, String responseBody) {
        // Final so that subclasses receive the parsed JSONObject, which may be null in the cases
        // described at parseJson.
        onSuccess(statusCode, headers, parseJson(responseBody));
    }

    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        // Final pass-through to TextHttpResponseHandler, which decodes the bytes with this
        // handler's charset and calls the string onSuccess above, so every success path goes
        // through parseJson.
        super.onSuccess(statusCode, headers, bytes);
    }
}
