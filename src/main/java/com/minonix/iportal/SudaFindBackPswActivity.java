/*
 * Screen for resetting a password with an SMS code. The server's forgot-password page loads in a
 * web view next to native fields. Tapping the code button posts account and phone to the send-code
 * URL and starts a 60-second countdown on a Handler. The shared count blocks another request until
 * the countdown reaches 0. Next checks that both new passwords match, posts account, phone, code
 * and password, and closes the screen when the result is "1".
 */
package com.minonix.iportal;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通过手机验证码找回密码
 */
public class SudaFindBackPswActivity extends SudyActivity {

	private TextView next, security_number;
	private EditText account_number,iphone_number,password_login,new_psw,new_psw_again;
	/**
	 * These are refilled from the inputs before each request, so they always hold the text from
	 * the latest tap.
	 */
	private String name,phone,code,newpsw,newpsw_again;
	/**
	 * Seconds left in the resend countdown; 0 means a code may be requested.
	 */
	private int count = 0;

	/**
	 * Built when the activity is constructed, from whatever Urls.SERVER holds at that moment.
	 */
	private String SUDA_FORGET_PASSWORD_URL = Urls.SERVER + "/sso/user/forgot#/phone";

	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_suda_forget_password);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("忘记密码");
		setTitleBack(true, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		next = (TextView) findViewById(R.id.next);
		next.setOnClickListener(nextListener);

		account_number = (EditText) findViewById(R.id.account_number);
		iphone_number = (EditText) findViewById(R.id.iphone_number);
		security_number = (TextView) findViewById(R.id.security_number);
		security_number.setOnClickListener(securityListener);
		password_login = (EditText) findViewById(R.id.password_login);
		new_psw = (EditText) findViewById(R.id.new_psw);
		new_psw_again = (EditText) findViewById(R.id.new_psw_again);
		SeuWebView mContentWeb = (SeuWebView) findViewById(R.id.suda_forget_password_wb);
		// The web page loads whatever the native form holds; the two do not share state.
		mContentWeb.loadUrl(SUDA_FORGET_PASSWORD_URL);

	}
	/**
	 * Created during construction on the main thread, so posted runnables run on the UI thread and
	 * may touch views.
	 */
	Handler handler=new Handler();
	/**
	 * Each run lowers count by one. It reposts itself every second until count hits 0, then shows
	 * the retry label. Starting from 60, the first run after 200 ms shows 59, and the label resets
	 * about 59 seconds later.
	 */
	Runnable getCode = new Runnable() {
        @Override
        public void run() {
        	Log.e("getCode", "getCode"+count);
        	count--;
        	if(count==0){
        		security_number.setText("重新获取");
	        }else{
	        	security_number.setText("获取验证码("+count+")");
	        	if(handler==null){
	        		return;
	        	}
	        	handler.postDelayed(this, 1000);
	        }
        }
     };
     
	/*
	 * 点击下一步
	 */
		private View.OnClickListener nextListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only checks that both entries are equal, so two empty fields pass and are sent.
				newpsw = new_psw.getText().toString().trim();
				newpsw_again = new_psw_again.getText().toString().trim();
				if(newpsw.equals(newpsw_again)){
					getNext();
				}else{
					ToastUtil.show("新密码前后输入不一致");
				}
			}

		};
		private View.OnClickListener securityListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				name = account_number.getText().toString().trim();
				phone = iphone_number.getText().toString().trim();
				// A request is refused only when both account and phone are empty; one of them is
				// enough.
				if((name == null || name.length() == 0) && (phone == null || phone.length() == 0)){
					toast("手机号与账号不能为空");
					return;
				}
				// Setting count to 60 before the request makes further taps during the countdown
				// only log. A failed request does not reset count, so the user still waits out the
				// countdown.
				if(count==0){
					Log.e("getCodeListener", "验证码正在发出");
					count=60;
					handler.postDelayed(getCode, 200);
					getCode();
                }else{
                	Log.e("getCodeListener", "不能频繁发送验证码");
                }

			}

		};
		
	/*
	 * 获取验证码
	 */
    private void getCode() {
    							
		phone = iphone_number.getText().toString().trim();
        name = account_number.getText().toString().trim();
	
        RequestParams params = new RequestParams();
 					
		// Sends the account, the phone and a fixed status of "1".
		params.put("username", name);
		params.put("mobilePhone", phone);
		params.put("status", "1");

		// A send is silent on success; only a result other than "1" shows the server's reason.
		SeuHttpClient.getClient().post(Urls.Suda_Send_ValidateCode_User_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if (response != null) {
						String resultString = response.getString("result");
						if (!resultString.equals("1")) { // 验证码发送失败
							ToastUtil.show(response.getString("reason"));
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, Urls.Suda_Send_ValidateCode_User_URL + "解析json数据失败" + e);
				}
				// The base handler is called after this handling, even when parsing failed.
				super.onSuccess(statusCode, headers, response);
			}

		});	
	}
    
    /*
	 * 提交新密码
	 */
    private void getNext() {
    					
		name = account_number.getText().toString().trim();
		phone = iphone_number.getText().toString().trim();
		code = password_login.getText().toString().trim();
		newpsw = new_psw.getText().toString().trim();

		RequestParams params = new RequestParams();
    	
		params.put("username", name);
		params.put("mobilePhone", phone);
		params.put("code", code);
		params.put("password", newpsw);

		// Result "1" shows a toast and closes the screen. Any other result shows the server's
		// reason and keeps the form open for another try.
		SeuHttpClient.getClient().post(Urls.Suda_Forget_Psw_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				try {
					if (response != null) {
						String resultString = response.getString("result");
						if (resultString.equals("1")) { // 密码设置成功
							ToastUtil.show("密码设置成功");
							finish();
						}else {
							ToastUtil.show(response.getString("reason"));
						}
					}
				} catch (JSONException e) {
					SeuLogUtil.error(TAG, Urls.Suda_Forget_Psw_URL + "解析json数据失败" + e);
				}
				super.onSuccess(statusCode, headers, response);
			}

		});	
	}
    
	
}
