/*
 * Unbinds a phone number from the logged-in account, reusing the binding screen's layout. The
 * number comes from the "mobilePhone" intent extra and is locked from editing when present.
 * Tapping the code button starts the 60-second countdown in getCode and posts the number to the
 * send-code URL with status 1. While count is above zero, further taps are ignored. The complete
 * button posts type cancelBindPhone with the number and the typed code. On result "1" the activity
 * closes; otherwise the server's reason is shown.
 */
package com.minonix.iportal.my;

import android.content.Intent;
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
 * 取消绑定手机
 */
public class CancelBindingPhoneActivity extends SudyActivity{

    private EditText phoneNum;
    private EditText valiCode;
    private TextView getValiCode;
    private TextView complete;

    private String code;
    private String phone;

    /**
     * Seconds left before another code can be requested. Zero means the button is free.
     */
    private int count = 0;
    Handler handler = new Handler();
    Runnable getCode = new Runnable() {
        @Override
        public void run() {
            Log.e("getCode", "getCode" + count);
            // Trace: count starts at 60, the first run after 200 ms shows 59 and reposts each
            // second. When count reaches 0, the label shows "重新获取" and reposting stops.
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
        setTitleName("手机解绑");
        setTitleBack(true, 0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent extra = getIntent();
        // This extra may be absent, in which case mobilePhone is null.
        String mobilePhone=extra.getStringExtra("mobilePhone");

        phoneNum=(EditText)findViewById(R.id.iphone_number);
        valiCode=(EditText)findViewById(R.id.password_login);
        getValiCode=(TextView)findViewById(R.id.security_number);
        // A passed number makes the field non-focusable, so the user unbinds exactly that number.
        // Without one, the field stays editable and setText(null) leaves it empty.
        if(mobilePhone!=null&&mobilePhone.length()>0)
            phoneNum.setFocusable(false);
        else
            phoneNum.setFocusable(true);
        phoneNum.setText(mobilePhone);
        getValiCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取手机号码
                phone = phoneNum.getText().toString().trim();//手机号码
                // Only an empty trimmed number is rejected; no format check is made.
                if (phone == null||phone.length()==0) {
                    toast("手机号不能为空");
                    return;
                }
                if (count == 0) {
                    Log.e("getCodeListener", "验证码正在发出");
                    // Set before the delayed post so a quick second tap sees a non-zero count and
                    // sends nothing.
                    count = 60;//避免Handler一次性发出两次请求
                    handler.postDelayed(getCode, 200);

                    // The countdown runs even if this request fails, so the user waits 60 seconds
                    // before retrying.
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
        // Same endpoint as binding; only the type value selects unbinding.
        params.put("type","cancelBindPhone");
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
                        // On "1" the activity closes. A missing "data" field throws first, so the
                        // catch only logs and the screen stays open.
                        if (status.equals("1")) {
                            tmpData = response.getJSONObject("data");
                            ToastUtil.show("手机解绑成功");
                            CancelBindingPhoneActivity.this.finish();
                        } else {
                            ToastUtil.show(response.getString("reason"));
                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(
                            CancelBindingPhoneActivity.this.TAG,
                            Urls.Suda_BindOrCancel_User_Phone_URL + "解析json数据失败"
                                    + e);
                }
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
        // Status 1 marks the code as one for unbinding, against 0 in BindingPhoneNumberActivity.
        params.put("status", 1);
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
                        if (status.equals("1")) {
                            tmpData = response.getJSONObject("data");
                            String code=response.getString("code");
                        } else {
                            ToastUtil.show(response.getString("reason"));
                        }
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(
                            CancelBindingPhoneActivity.this.TAG,
                            Urls.Suda_Send_ValidateCode_URL + "解析json数据失败"
                                    + e);
                }
                // The base handler runs after parsing, on success and on parse failure alike.
                super.onSuccess(statusCode, headers, response);
            }

        });
    }
}
