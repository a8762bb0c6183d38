/*
 * Binds a phone number to the logged-in account in two steps. Tapping the code button with a
 * non-empty number starts a 60-second countdown run by getCode on handler. The same tap posts the
 * number to the send-code URL with status 0. While count is above zero, further taps are ignored.
 * The complete button posts type bindPhone with the number and the typed code. On result "1" the
 * activity closes; otherwise the server's reason is shown.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机号码
 */
public class BindingPhoneNumberActivity extends SudyActivity{

    private EditText phoneNum;
    private EditText valiCode;
    private TextView getValiCode;
    private TextView complete;

    private String code;
    private String phone;


    /**
     * Seconds left before a new code may be requested. Zero means a request is allowed.
     */
    private int count = 0;
    Handler handler = new Handler();
    Runnable getCode = new Runnable() {
        @Override
        public void run() {
            Log.e("getCode", "getCode" + count);
            // Trace: count is set to 60, so the first run after 200 ms shows "获取验证码(59)" and
            // reposts every second. When count drops from 1 to 0, the label shows "重新获取" and
            // reposting stops, which unlocks the button.
            count--;
            if (count == 0) {
                getValiCode.setText("重新获取");
            } else {
                getValiCode.setText("获取验证码(" + count + ")");
                if (handler == null) {
                    return;
                }
                handler.postDelayed(this, 1000);
            }
        }
    };
    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_binding_phone);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("手机绑定");
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNum=(EditText)findViewById(R.id.iphone_number);
        valiCode=(EditText)findViewById(R.id.password_login);
        getValiCode=(TextView)findViewById(R.id.security_number);
        getValiCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取手机号码
                phone = phoneNum.getText().toString().trim();//手机号码
                // Only an empty number, after trimming, is rejected here; the format is not
                // checked.
                if (phone == null||phone.length()==0) {
                    toast("手机号不能为空");
                    return;
                }
                if (count == 0) {
                    Log.e("getCodeListener", "验证码正在发出");
                    // Setting count before posting means a second tap during the 200 ms delay
                    // already sees a non-zero count.
                    count = 60;//避免Handler一次性发出两次请求
                    handler.postDelayed(getCode, 200);

                    // The countdown starts whether or not the request succeeds, so a failed send
                    // still waits out the 60 seconds.
                    GetValiCode();
                } else {
                    Log.e("getCodeListener", "不能频繁发送验证码");
                }
            }
        });
        complete=(TextView)findViewById(R.id.next);
        complete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Submit();
            }
        });
    }

    private void Submit(){
        phone = phoneNum.getText().toString().trim();//手机号码
        code=valiCode.getText().toString().trim();
        RequestParams params = new RequestParams();
        params.setNeedLogin(true);
        params.put("type","bindPhone");
        params.put("mobilePhone",phone);
        params.put("code",code);
        SeuHttpClient.getClient().post(Urls.Suda_BindOrCancel_User_Phone_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject tmpData = null;
                try {
                    if (response != null) {
                        String status = response.getString("result");
                        // Success is result equal to "1". getJSONObject throws if "data" is
                        // missing, which skips the toast and finish and lands in the catch that
                        // only logs.
                        if (status.equals("1")) {
                            tmpData = response.getJSONObject("data");
                            ToastUtil.show("手机绑定成功");
                            BindingPhoneNumberActivity.this.finish();
                        } else {
                            ToastUtil.show(response.getString("reason"));
                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(
                            BindingPhoneNumberActivity.this.TAG,
                            Urls.Suda_BindOrCancel_User_Phone_URL + "解析json数据失败"
                                    + e);
                }
                // The base handler is called after the JSON handling, whatever the result.
                super.onSuccess(statusCode, headers, response);
            }

        });
    }
    /**
     * 请求验证码
     */
    private void GetValiCode(){
        phone = phoneNum.getText().toString().trim();//手机号码
        RequestParams params = new RequestParams();
        params.put("mobilePhone",phone);
        // Status 0 marks the code as one for binding; CancelBindingPhoneActivity sends 1 for
        // unbinding.
        params.put("status", 0);
        SeuHttpClient.getClient().post(Urls.Suda_Send_ValidateCode_URL, params, new SudyJsonHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONObject tmpData = null;
                try {
                    if (response != null) {
                        String status = response.getString("result");
                        // A result of "1" only reads data and code; the user enters the code from
                        // the SMS.
                        if (status.equals("1")) {
                            tmpData = response.getJSONObject("data");
                            String code=response.getString("code");
                        } else {
                            ToastUtil.show(response.getString("reason"));
                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(
                            BindingPhoneNumberActivity.this.TAG,
                            Urls.Suda_Send_ValidateCode_URL + "解析json数据失败"
                                    + e);
                }
                super.onSuccess(statusCode, headers, response);
            }

        });
    }
}
