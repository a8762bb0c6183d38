/*
 * Collects the old password and the new password twice and checks that the two new entries match
 * after trimming. It then posts the old and new values as "password" and "newpassword" to
 * Suda_Change_Psw_URL. A JSON reply whose result is "1" shows a success toast and closes the
 * screen; any other result shows the server's reason text.
 */
package com.minonix.iportal.my;

import android.os.Bundle;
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

public class SudaChangePswActivity extends SudyActivity {
	private TextView upload;
	private EditText password_old,password_new,password_new_again;
	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_suda_change_psw);
	}

	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName("修改密码");
		setTitleBack(true, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		password_old=(EditText)findViewById(R.id.password_old);
		password_new=(EditText)findViewById(R.id.password_new);
		password_new_again=(EditText)findViewById(R.id.password_new_again);
		upload=(TextView) findViewById(R.id.upload);
		upload.setOnClickListener(uploadListener);
	}
	
	private View.OnClickListener uploadListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			 String oldPassword = password_old.getText().toString().trim();
			 String newPassword = password_new.getText().toString().trim();
			 String newPasswordAgain = password_new_again.getText().toString().trim();
			 // Compared after trimming, so "abc " and "abc" count as equal; two empty fields are
			 // also equal and pass this check.
			 if(newPassword.equals(newPasswordAgain)){
				 uploadPassword();
			 }else{
				 ToastUtil.show("新密码输入前后不一致");
			 }
		}
	};
	
	private void uploadPassword(){
		 // Reads the fields again here instead of taking the values the click listener already
		 // trimmed.
		 String oldPassword = password_old.getText().toString().trim();
		 String newPassword = password_new.getText().toString().trim();
		 RequestParams params = new RequestParams();
		 params.put("password", oldPassword);
		 params.put("newpassword", newPassword);
		 SeuHttpClient.getClient()
			.post(Urls.Suda_Change_Psw_URL, params,new SudyJsonHttpResponseHandler() {
						
				@Override
				public void onSuccess(int statusCode,
						Header[] headers,
						JSONObject response) {
					if(response!=null){
						try {
							// A reply that lacks "result" or "reason" throws JSONException, which
							// is only logged with the URL, so no toast appears.
							if(response.getString("result").equals("1")){
								ToastUtil.show("密码修改成功");
								finish();
							}else {
								ToastUtil.show(response.getString("reason"));
							}
						} catch (JSONException e) {
							SeuLogUtil.error(TAG, Urls.Suda_Change_Psw_URL+"解析json数据失败"+e);
						}
					}
					// The base handler is called after the local handling, whether or not response
					// is null.
					super.onSuccess(statusCode, headers, response);
				}
		});
	}
	
}
