/*
 * Signs a user in with a user name and either a password or an SMS-style code, then loads the
 * signed-in user and decides where to go next. doLogin checks the fields and, when Urls.TargetType
 * is 320, first requires the privacy-tips screen (request 5024) for names not seen before;
 * loginRequest then picks SeuMobileUtil.loginCode, shows a progress dialog and calls LoginService.
 * On HTTP 200 the encrypted credentials are saved and getLoginedUserFromNet installs the user,
 * starts XMPP, fires the config and device requests, clears caches and opens toClazz or finishes
 * with RESULT_OK. Failures map 401 header codes to messages, and count with handler drives a
 * 60-second get-code countdown.
 */
package com.minonix.iportal;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.table.TableUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonProgressDialog;
import com.minonix.iportal.util.AESOperator;
import com.minonix.iportal.util.AlertDialogConfirmListener;
import com.minonix.iportal.util.AlertDialogUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SoftInputUtil;
import com.minonix.iportal.util.Urls;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import skin.support.content.res.SkinCompatResources;

/**
 * 用户登陆
 */

public class LoginActivity extends SudyActivity implements SoftInputUtil.OnSoftKeyboardChangeListener{

	private EditText userNameView;

	private EditText passwordView;

	private TextView loginBtn;
	
	private TextView forgetPwd;

	private TextView loginInfo;
	
	private LinearLayout supportMenuLayout;
	
	private TextView serviceTv;

	/**
	 * Set by doLogin, so onActivityResult for request 5024 can resend the same trimmed values once
	 * privacy consent is given.
	 */
	private String userName;

	private String password;

	/**
	 * Handed back to createLoginProgressDialog on each attempt and dismissed either by the back
	 * key or by the login handler's onFinish.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Resolved from the "toClass" extra; stays null if the extra is absent or Class.forName fails,
	 * which sends a successful login to the plain finish path.
	 */
	private Class<?> toClazz = null;

	/**
	 * Taken from the intent; it both enables the return to MainActivity in exitActivity and gates
	 * the post-login gesture-password prompt.
	 */
	private boolean isGestureLock;

	private boolean fromOffline;

	/**
	 * Remains 0 until getLoginedUserFromNet installs a user; a 0 after that response triggers the
	 * diagnostic log.
	 */
	private long userId = 0;

	/**
	 * Defaults to 0; only when it equals the newly signed-in userId does a gesture-lock login
	 * offer to re-register the gesture password.
	 */
	private long logBeforeUserId;

	/**
	 * Written by onSoftKeyBoardChange with the keyboard's visibility.
	 */
	private boolean softState = false;
	
	private TextView mGetCodeView ;
	
	/**
	 * Needs a non-empty trimmed user name; a request is sent only while count is 0, so clicks
	 * during the countdown just log and send nothing.
	 */
	private View.OnClickListener getCodeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			 userName = userNameView.getText().toString().trim();
				if(userName==null||userName.length()==0){
					toast("请输入正确的用户名");
					return;
				}
				if(count == 0){
					Log.e("getCodeListener", "验证码正在发出");
					 // Tick trace: the first run after 200 ms lowers 60 to 59 and shows "(59s)",
					 // each later run repeats every 1000 ms, and once count reaches 0 the text
					 // becomes "重新获取" and no further run is posted.
					 count = 60;
					handler.postDelayed(mGetCodeRunnable, 200);//启动倒计时，之后每秒刷新一次
					getCode();
				}else{
					Log.e("getCodeListener", "不能频繁发送验证码");
				}
			
		}
	};

	Handler handler = new Handler();
	/**
	 * Because count is shared with getCodeListener, reaching 0 here is what lets the next click
	 * request another code.
	 */
	Runnable mGetCodeRunnable = new Runnable() {

		@Override
		public void run() {
			Log.e("getCode", "getCode"+count );
			count--;
			if(count == 0){
				mGetCodeView.setText("重新获取");
				mGetCodeView.setTextColor(SkinCompatResources.getColor(LoginActivity.this, R.color.primaryColor));
				}else{
					mGetCodeView.setText("("+count+"s) 获取验证码");
					mGetCodeView.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.gray));

					if(handler==null) return;
					handler.postDelayed(this, 1000);
				}
			}
		};
	
	/**
	 * 0 means idle; any positive value is the remaining seconds of the get-code countdown.
	 */
	int count = 0;
	
	/**
	 * Only a back-key press dismisses the login dialog; returning false lets the dialog handle the
	 * key as usual, and the login request itself keeps running.
	 */
	private DialogInterface.OnKeyListener onKeyListener = new DialogInterface.OnKeyListener() {

		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
				progressDialog.dismiss();
			}
			return false;
		}
	};

	/**
	 * 设置登录页面布局
	 */
	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_login);
	}

	/**
	 * The right-hand title text appears only when Urls.TargetType is 320, and its label later
	 * serves as the login-mode state read by onClick and loginRequest.
	 */
	protected void initWidght() {
		super.initWidght();
		setTitleName(getResources().getString(R.string.login));
		setTitleBack(true, R.drawable.nav_back_white);
		setTitleNameColor(getResources().getColor(R.color.white));
		setToolBarColor(R.color.primaryColor);
		if (Urls.TargetType == 320) {
			setTitleRightText(getString(R.string.VerificationCodeLogin));
			setRightTextColor(ContextCompat.getColor(this, R.color.white));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获得传递进来的参数
		Intent intent = getIntent();
		// Extras are read before any view lookup so toClazz and the flags are ready for whichever
		// path the login takes.
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.getString("toClass") != null) {
			String toClassName = bundle.getString("toClass");
			try {
				toClazz = Class.forName(toClassName);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				SeuLogUtil.error(e);
			}
		}
		isGestureLock = intent.getBooleanExtra("isGestureLock", false);
		fromOffline = intent.getBooleanExtra("fromOffline", false);
		logBeforeUserId = intent.getLongExtra("logBeforeUserId", 0);
		userNameView = (EditText) findViewById(R.id.username_login);
		passwordView = (EditText) findViewById(R.id.password_login);
		forgetPwd = (TextView) findViewById(R.id.suda_forget_password);
		serviceTv = (TextView) findViewById(R.id.service);
		// Both fields share tw, so the login button tracks the contents of both.
		userNameView.addTextChangedListener(tw);
		passwordView.addTextChangedListener(tw);
		mGetCodeView = (TextView) findViewById(R.id.login_code_get);
		// With Urls.UseCode 1 the get-code view stays visible with its listener; otherwise it is
		// hidden until code mode is chosen from the title bar.
		if(Urls.UseCode==1){
			mGetCodeView.setOnClickListener(getCodeListener);
		}else{
			mGetCodeView.setVisibility(View.GONE);
		}

		SeuMobileUtil.showSoftInputFromWindow(activity, userNameView);// 调出软键盘

		loginInfo = (TextView) findViewById(R.id.login_info);
		if (Urls.TargetType == 320) {
			loginInfo.setVisibility(View.VISIBLE);
		}
		supportMenuLayout = (LinearLayout) findViewById(R.id.suda_need);
		loginInfo.setText(this.getResources().getString(R.string.login_info));
		loginBtn = (TextView) findViewById(R.id.btn_login);
		// The support menu shows for TargetType 901 or 320, while the login info text shows only
		// for 320.
		if (Urls.TargetType == 901 || Urls.TargetType == 320) {
			supportMenuLayout.setVisibility(View.VISIBLE);
		}

		// Enter in the user name field is consumed and does nothing; IME actions with a null
		// keyEvent map to KEYCODE_UNKNOWN and fall through as unhandled.
		userNameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				final int keyCode = keyEvent != null ? keyEvent.getKeyCode() : KeyEvent.KEYCODE_UNKNOWN;
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					return true;
				}
				return false;
			}
		});

		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The keyboard is hidden before doLogin so toasts and the progress dialog are not
				// covered.
				SoftInputUtil.hideSoftInput(loginBtn);
				doLogin();
			}
		});
		forgetPwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (Urls.TargetType == 901) {
					Intent intent = new Intent(LoginActivity.this, SudaFindBackPswActivity.class);
					startActivity(intent);
				} else {
					startActivity(new Intent(LoginActivity.this,JluzhForgetPwdActivity.class));
				}
			}
		});
		serviceTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(LoginActivity.this,JluzhTermsActivity.class));
			}
		});





	}

	/**
	 * Title bar clicks: the back icon behaves like the back key, and the right label toggles mode,
	 * reading "VerificationCodeLogin" while password mode is active.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_back: {
				exitActivity();
				break;
			}
			case R.id.title_rightTv:{
				TextView rightTv  = (TextView)findViewById(R.id.title_rightTv);
				if (rightTv.getText().toString().trim().equals(getString(R.string.VerificationCodeLogin))){
					handleUIVerificationCodeLogin();
				}else {
					handleUIPasswordLogin();
				}
				break;
			}
		}
	}

	/**
	 * 验证码登录
	 */
	private void handleUIVerificationCodeLogin() {
		// After relabeling to PasswordLogin, loginRequest sees a label other than
		// VerificationCodeLogin and sets loginCode to 3.
		setTitleRightText(getString(R.string.PasswordLogin));
		mGetCodeView.setOnClickListener(getCodeListener);
		mGetCodeView.setVisibility(View.VISIBLE);
		userNameView.setHint("请输入手机号码");
		passwordView.setHint("请输入验证码");
	}

	/**
	 * 密码登录
	 */
	private void handleUIPasswordLogin() {
		setTitleRightText(getString(R.string.VerificationCodeLogin));
		// The get-code listener stays attached; hiding the view is enough to block code requests.
		mGetCodeView.setVisibility(View.GONE);
		userNameView.setHint("请输入用户名");
		passwordView.setHint("请输入密码");
	}

	/**
	 * Posts the user name with code "1" to the login URL; on result "1" the returned code is
	 * written into the password field, which enables the login button through tw.
	 */
	private void getCode() {
		String userName = userNameView.getText().toString().trim();
	    RequestParams params = new RequestParams();
	    params.put("username", userName);
	    params.put("code", "1");
	        SeuHttpClient.getClient() .post(Urls.MI_Login_URL, params, new SudyJsonHttpResponseHandler() {
	                @Override
	                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	                    try
	                    {
							if (response != null) {
								String result = response.getString("result");
								if (result.equals("1")) {
									String code = response.getString("code");
									passwordView.setText(code);
								}
							}

	                    }
	                    catch (JSONException e)
	                    {
	                    	SeuLogUtil.error(TAG,"解析json数据失败"+e);
	                    }
	                    super.onSuccess(statusCode, headers, response);
	                }
	            });
	}
	/**
	 * Both values are trimmed before checking, so a field holding only spaces is refused here even
	 * though tw enabled the button.
	 */
	private void doLogin() {
		userName = userNameView.getText().toString().trim();
		password = passwordView.getText().toString().trim();
		if (userName == null || userName.isEmpty() || password == null || password.isEmpty()) {
			toast("请输入正确的用户名或密码");
			return;
		}
		if (Urls.TargetType == 320) {
			// The set collects names that have already logged in successfully, so the privacy tips
			// screen appears once per name on this device.
			HashSet<String> hashSet = PreferenceUtil.getInstance(activity).queryPersistSysStringSet("jluzhUserName");
			if (!hashSet.contains(userName)) {
				Intent intent = new Intent(this, JluzhPrivacyTipsActivity.class);
				startActivityForResult(intent,5024);
				return;
			}
		}


		loginRequest(userName, password);
	}

	/**
	 * loginCode is a static in SeuMobileUtil set before the request: with UseCode 1 a name that
	 * compareName accepts uses 2 and others use 3; with TargetType 320 password mode uses 2 and
	 * code mode 3; every other build uses 2.
	 */
	private void loginRequest(final String userName, final String password) {
		// 确定登录方式
		if(Urls.UseCode==1){
			if(SeuMobileUtil.compareName(activity,userName)){
				SeuMobileUtil.loginCode= 2;
			}else{
				SeuMobileUtil.loginCode = 3;
			}
		}else if (Urls.TargetType == 320){
			TextView rightTv = (TextView) findViewById(R.id.title_rightTv);
			if (rightTv.getText().toString().trim().equals(getString(R.string.VerificationCodeLogin))) {
				SeuMobileUtil.loginCode = 2;
			}else {
				SeuMobileUtil.loginCode = 3;
			}
		}else {
			 SeuMobileUtil.loginCode= 2;
		}
		
		// 弹出登录提示框
		progressDialog = CommonProgressDialog.createLoginProgressDialog(this, progressDialog);
		progressDialog.setOnKeyListener(onKeyListener);

		LoginService.getInstance().doLogin(userName, password, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Only status 200 saves anything; any other success status just reaches onFinish,
				// which closes the dialog.
				if (statusCode == 200) {
					// 保存登录用户名
					PreferenceUtil.getInstance(activity).savePersistSys("bid_user_name", userName);

					//存储为jlu用户
					if (Urls.TargetType == 320) {
						HashSet<String> hashSet = PreferenceUtil.getInstance(activity).queryPersistSysStringSet("jluzhUserName");
						hashSet.add(userName);
						PreferenceUtil.getInstance(activity).savePersistSysSet("jluzhUserName",hashSet);
					}


					// Both credentials are stored through AESOperator rather than as entered.
					String cipherUserName = AESOperator.getInstance().encrypt(userName);
					PreferenceUtil.getInstance(activity).savePersistSys("userName", cipherUserName);
					String cipherPassword = AESOperator.getInstance().encrypt(password);
					PreferenceUtil.getInstance(activity).savePersistSys("password", cipherPassword);

					// When MainActivity.isKick is set, the User table is cleared once and the flag
					// reset, so the fresh user data replaces the old rows.
					if (MainActivity.isKick) {
						try {
							TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), User.class);
						} catch (SQLException e) {
							SeuLogUtil.error(e);
							e.printStackTrace();
						}
						MainActivity.isKick = false;
					}

					// The login headers are passed along only for the diagnostic logs written when
					// the user lookup fails.
					getLoginedUserFromNet(headers);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				SeuLogUtil.error("doLogin", error + ":" + ( headers != null ? Arrays.toString(headers) : headers));
				if (statusCode == 401) {
					String loginErrCode = "";
					String actionUrl = "";
					String loginErrorText = "";
					
					// Null headers give an empty loop; names match case-insensitively and a
					// repeated header overwrites the earlier value.
					for (Header header : (headers == null ? new Header[0] : headers)) {
						if ("loginErrCode".equalsIgnoreCase(header.getName())) {
							loginErrCode = header.getValue();
						} else if ("actionUrl".equalsIgnoreCase(header.getName())) {
							actionUrl = header.getValue();
						} else if ("loginErrorText".equalsIgnoreCase(header.getName())) {
							loginErrorText = header.getValue();
						}
					}
					
					// Each handled 401 code returns after its toast; an unrecognised 401 code
					// falls through to the generic server-error toast at the end.
					if ("20001".equals(loginErrCode)) {
						toast("用户名或密码错误，请重新输入");
						return;
					} else if ("20003".equals(loginErrCode)) {
						// Code 20003 opens the edit-info page at actionUrl for request 5002, or
						// alerts if there is no URL; the weak-password toast appears in both
						// cases.
						if (actionUrl != null && actionUrl.length() > 0) {
							Intent intent = new Intent(LoginActivity.this, EditLoginInfoActivity.class);
							intent.putExtra("editUrl", actionUrl);
							intent.putExtra("title", "修改信息");
							startActivityForResult(intent, 5002);
						} else {
							// actionUrl为空,无法进行信息修改
							AlertDialogUtil.alert(activity, null, getResources().getString(R.string.first_login_error));
						}
						toast("由于系统检测后您为弱密码，请先修改密码后登录");
						return;
					} else if ("20004".equals(loginErrCode)) {
						toast("该学号/工号已不是在校师生了");
						return;
					} else if ("20005".equals(loginErrCode)) {
						toast("此账号已禁用");
						return;
					} else if("20010".equals(loginErrCode)){
						// A missing text gets the three-minute lock message; otherwise the header
						// is URL-decoded as UTF-8, and on decode failure the raw header text is
						// shown.
						if(loginErrorText == null || loginErrorText.length()==0){
							loginErrorText = "登录账号已锁定，请3分钟后再试一次";
						}else{
							try {
								loginErrorText= URLDecoder.decode(loginErrorText, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								SeuLogUtil.error(e);
								e.printStackTrace();
							}
						}
						toast(loginErrorText);
						return;
					}
				}
				// Status 0 means the server could not be reached; -10 and -11 report
				// push-registration failures according to their messages.
				if (statusCode == 0) { // 用来处理连接服务器失败时的逻辑
					toast("无法连接到服务器,请重试");
					return;
				} else if (statusCode == -10) {
					toast("注册push服务失败,请稍后重试");
					return;
				}else if (statusCode == -11) {
					toast("注册miPush服务失败,请稍后重试");
					return;
				}
				toast("服务器响应异常，登录失败");

			}

			@Override
			public void onFinish() {
				super.onFinish();
				// The dialog is dismissed only while the activity is not finishing, since a
				// successful login may already have closed the screen.
				if (!LoginActivity.this.isFinishing())
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
			}
		});

	}

	@Override
	public void onBackPressed() {
		exitActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK) {
			if (requestCode == 5002) {
				String webViewResult = intent.getStringExtra("webViewResult");
				if (webViewResult == null) {
					return;
				}
				if (webViewResult.equals("success")) {
					doLogin();
				} else if (webViewResult.equals("reLogin")) {
					passwordView.setText("");
					toast("用户信息变更，请重新登录。");
				}
			} else if (requestCode == 5024) {
				// Consent reuses the userName and password fields cached by doLogin rather than
				// re-reading the views.
				if(intent.getBooleanExtra("isAgree",false)){
					loginRequest(userName,password);
				}else {
					toast("您暂未同意隐私条款,无法登录账号！");
				}
			}
		}
	}

	@Override
	public void finish() {
		// Every close, including after a successful login, broadcasts
		// "com.minonix.iportal.LoginCast" before finishing.
		sendBroadcast(new Intent("com.minonix.iportal.LoginCast"));
		// Every close, including after a successful login, first sends the LoginCast broadcast.
		super.finish();
	}

	private void exitActivity() {
		// MainActivity is opened only if login is not mandatory, TargetType is not 316, and the
		// screen came from gesture lock or offline mode; showType 2 marks the offline case, and
		// finish runs in every case.
		if (Urls.MustLogin != 1 && (Urls.TargetType != 316) && (isGestureLock || fromOffline)) {
			if (fromOffline) {
				MainActivity.showType = 2;
			}
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
		}

		finish();
	}
	
	/**
	 * 修改cookies 
	 * @param context
	 * @param url
	 * @param cookies
	 */
	public void synCookies (Context context, String url, String cookies) {
		// createInstance must come before CookieSyncManager.getInstance, which throws otherwise;
		// sync then flushes the cookie just set for url.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, cookies);
		CookieSyncManager.getInstance().sync();
		}
	
	/**
	 * Recomputes button and hint state after every edit of either field.
	 */
	private TextWatcher tw = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			String userName = userNameView.getText().toString();
			String password = passwordView.getText().toString();
			// Lengths are not trimmed: a name of "  " with password "x" enables the button, yet
			// doLogin rejects it after trimming.
			if (userName.length() > 0 && password.length() > 0) {
				loginBtn.setEnabled(true);

			} else {
				loginBtn.setEnabled(false);

			}
			
			// With UseCode 1, a name that compareName accepts hides get-code and asks for a
			// password, while any other name shows get-code and asks for a code.
			if(Urls.UseCode == 1 ){
				if(SeuMobileUtil.compareName(activity,userName)){
					mGetCodeView.setVisibility(View.GONE);
					//提示输入密码
					SpannableString ss = new SpannableString("请输入密码");
					passwordView.setHint(ss);
					
				}else{
					mGetCodeView.setVisibility(View.VISIBLE);
					//提示输入验证码
	
					SpannableString ss = new SpannableString("请输入验证码");
					passwordView.setHint(ss);
				}
			}
	
			
		}
	};
	
	/**
	 * 登陆成功之后 获取登录用户的详细信息
	 */
	private void getLoginedUserFromNet(final Header[] loginHeaders) {
		RequestParams params = new RequestParams();
		SeuHttpClient.getClient() .post(Urls.Get_Logined_User_URL, params, new SudyJsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
			            // These refresh flags are saved before result is checked, so they are set
			            // even when the lookup reports failure.
			            PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.isRefreshOwner, true);
			            PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.isRefreshNews, true);
			            PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.isRefreshNWTContact, true);
			            PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isChangeUser, true);
			            PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.isRefreshApp, true);
						String result = response.getString("result");
						if (result.equals("1")) {
							String userJson = response.getJSONObject("data").toString();
							User user = SeuMobileUtil.parseUser(userJson);
							// A null user returns from onSuccess entirely, which also skips the
							// userId check below and super.onSuccess.
							if (user == null) {
								return;
							}
							
							// Without a device number the user is not installed: the headers and
							// user JSON are logged, a toast appears and routing stops; a device
							// number is saved as the serial MD5 only when none is stored yet.
							if (user.getDevice() == null || user.getDevice().isEmpty()) {
								String deviceKey = "loginuserError";
								final String loginHeaderStr = Arrays.toString(loginHeaders);
								final String userHeader = Arrays.toString(headers);
								String k2 = "login header[{0}] \n get user [{1}], userjson[{2}]";
								String loginuserError = MessageFormat.format(k2, loginHeaderStr, userHeader, userJson);
								SeuLogUtil.error(deviceKey, loginuserError);
								
								toast("获取不到用户的设备号");
								return;
							} else if (SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()).length() == 0) {
								SeuMobileUtil.setUserSerialNoMd5(getApplicationContext(), user.getDevice());
							}
							
							// The old user is cleared before updateUser so nothing from a previous
							// account mixes with the new one.
							SeuMobileUtil.clearCurrentUser();
							SeuMobileUtil.updateUser(userJson);
		                    PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEED_REFRESH_INDEX", true);

        					XMPPManager.getInstance().start();

							// 重置导航栏目缓存时间
							PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Navigation_Rss_Column_Time, 0L);
							
							// userId is read after updateUser so it reflects the newly installed
							// user.
							userId = SeuMobileUtil.getCurrentUserId();

							// These requests are fired without waiting for them, so they can still
							// be running after the activity finishes below.
							getMsgConfig(); // 更新登陆用户的信息提示配置信息
							getGmsgConfig(); // 更新用户群组的信息提示配置信息
							saveUserMobile();

							if(Urls.UseCode == 1){
								saveUserName();
							}

							//清除NavigationRss
							PreferenceUtil.getInstance(getApplicationContext()).saveCacheUser(SeuMobileUtil.Rss_Main_Column_Time, 0L);
							try {
								TableUtils.clearTable(DBHelper.getInstance(getApplicationContext()).getConnectionSource(), NavigationRss.class);
							} catch (SQLException e) {
								SeuLogUtil.error(e);
								e.printStackTrace();
							}
							// A different user from "Last_Login_User_Id" resets the three new-app
							// keys; this method does not write that id.
							long lastLoginedUserId = PreferenceUtil.getInstance(getApplicationContext()).queryPersistSysLong("Last_Login_User_Id");
							if (userId != lastLoginedUserId) {
								PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_NAMES", "");
								PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_TIME", 0L);
								PreferenceUtil.getInstance(getApplicationContext()).savePersistSys("NEW_APPS_IDS", "");
							}

							MainActivity.isLogin = true;
							if (toClazz != null) {
								// On a gesture-lock login by the same user, the dialog asks about
								// re-registering: cancel opens toClazz, while confirm starts
								// LockRegisterActivity (request 3044) and finishes immediately.
								if (isGestureLock && logBeforeUserId == userId) {
									AlertDialogUtil.confirm(activity, new AlertDialogConfirmListener() {
										@Override
										public void onCancel() {
											super.onCancel();
											Intent intent = new Intent(LoginActivity.this, toClazz);
											startActivity(intent);
											setResult(RESULT_OK);
											finish();
										}

										@Override
										public void onConfirm() {
											Intent intent = new Intent(LoginActivity.this, LockRegisterActivity.class);
											intent.putExtra("isGestureLock", isGestureLock);
											startActivityForResult(intent, 3044);
											finish();
										}
									}, false, "旧的手势密码已被清除，是否重新设置？");
								} else {
									Intent intent = new Intent(LoginActivity.this, toClazz);
									startActivity(intent);
									setResult(RESULT_OK);
									finish();
								}

							} else {
								// With no target class, MustLogin 1 hands over to MainActivity
								// through InitUtil; every other case just finishes.
								if(Urls.MustLogin==1){
									new InitUtil(activity).passToMainActivity();
								}
								setResult(RESULT_OK);
								finish();
							}
						} else {
							SeuLogUtil.error(TAG, response.getString("reason"));
						}
						
					} catch (JSONException e) {

						SeuLogUtil.error(e);
					}
				}
				// userId still 0 here covers a null response, a result other than "1" and a JSON
				// error, and in each case both header sets are logged.
				if(userId == 0){
					String key = "Login";
					final String loginHeaderStr = Arrays.toString(loginHeaders);
					final String userHeader = Arrays.toString(headers);
					String k2 = "login header[{0}] \n get user [{1}]";
					String loginuserError = MessageFormat.format(k2, loginHeaderStr, userHeader);
					SeuLogUtil.error(key, loginuserError);
				
				}
				super.onSuccess(statusCode, headers, response);

			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * Sent with setNeedLogin(false); on result "1" isReceivePushMsg and isVoiceAlert are stored as
	 * "exitIsReceiveMsg" and "msgVoiceConfig" in the user preferences.
	 */
	private void getMsgConfig() {
		RequestParams params = new RequestParams();
		params.setNeedLogin(false);
		SeuHttpClient.getClient().post(Urls.GET_MSG_CONFIG, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					if (response != null) {
						String result = response.getString("result");

						if (result.equals("1")) {
							JSONObject data = response.getJSONObject("data");
							String isReceiveMsg = data.getString("isReceivePushMsg");
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("exitIsReceiveMsg", isReceiveMsg);
							String bell = data.getString("isVoiceAlert");
							PreferenceUtil.getInstance(getApplicationContext()).savePersistUser("msgVoiceConfig", bell);
						} else {
							String reason = response.getString("reason");
							SeuLogUtil.error(getApplicationContext().getClass().getName(), reason);
						}
					}

				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}
				super.onSuccess(statusCode, headers, response);
			}
		});
	}

	/**
	 * Each group becomes a Cluster with msgToggle 1 only when isEnableGroupNotice is "1", else 0;
	 * createOrUpdate replaces existing rows, and a failed row is logged without stopping the loop.
	 */
	private void getGmsgConfig() {

		RequestParams params = new RequestParams();
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GROUP_GET_MSG_CONFIG, params, new SudyJsonHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Unlike the other background requests, a failure here shows a network-error
				// toast.
				toast(getString(R.string.networkerror));
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				try {

					if (response != null) {
						String result = response.getString("result");

						if (result.equals("1")) {
							JSONArray data = response.getJSONArray("data");
							if (data == null) {
								return;
							}
							for (int i = 0; i < data.length(); i++) {
								JSONObject group = (JSONObject) data.get(i);
								String groupId = group.getString("groupId");
								JSONObject config = group.getJSONObject("config");
								String isEnableGroupNotice = config.getString("isEnableGroupNotice");
								Cluster cluster = new Cluster();
								cluster.setBoxId(groupId);
								cluster.setMsgToggle(isEnableGroupNotice.equals("1") ? 1 : 0);

								try {
									DBHelper.getInstance(getApplicationContext()).getClusterDao().createOrUpdate(cluster);
								} catch (SQLException e) {
									SeuLogUtil.error(e);
									e.printStackTrace();
								}
							}
						} else {
							String reason = response.getString("reason");
							SeuLogUtil.error(TAG, reason);
						}
					}

				} catch (JSONException e) {
					SeuLogUtil.error(e);
				}

				super.onSuccess(statusCode, headers, response);
			}
		});

	}
	
	
	@Override
	public void onSoftKeyBoardChange(int softKeybardHeight, boolean visible) {
		softState = visible;

	}

	/**
	 * userMobile 关系
	 */
	private void saveUserMobile(){
		 RequestParams requestParams = new RequestParams();
	     requestParams.setNeedLogin(true);
	     requestParams.put("userId", SeuMobileUtil.getCurrentUserId());
	     requestParams.put("mobileId", SeuMobileUtil.getUserSerialNoMd5(getApplicationContext()));

		 SeuHttpClient.getClient() .post(Urls.Save_User_Mobile_URL, requestParams, new SudyJsonHttpResponseHandler()
	     {

	            @Override
	            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
	            {

	            	 super.onFailure(statusCode, headers, throwable, errorResponse);
	            	 
	       
	            }

	            @Override
	            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
	            {
	                super.onSuccess(statusCode, headers, response);

	            }
	        });
	}


	/**
	 * Runs only with UseCode 1: when compareName rejects the saved name it is appended with a "#"
	 * to IS_FIRST_LOGIN, so a stored "a#" and name "b" become "a#b#".
	 */
	private void saveUserName(){
		String oldUserName = PreferenceUtil.getInstance(activity).queryPersistSysString("bid_user_name");
		if(!SeuMobileUtil.compareName(activity,oldUserName)){

			String oldUserNames = PreferenceUtil.getInstance(activity).queryPersistSysString(SeuMobileUtil.IS_FIRST_LOGIN);

			String userNames = (oldUserNames + oldUserName) + "#";

			PreferenceUtil.getInstance(activity).savePersistSys(SeuMobileUtil.IS_FIRST_LOGIN, userNames);
		}
	}




}
