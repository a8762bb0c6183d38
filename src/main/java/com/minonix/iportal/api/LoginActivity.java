/*
 * Shows an authorization screen to another app that started this activity for a result, identifies
 * that caller by its package name, and hands back a sign-in intent once a user is signed in.
 * onCreate gathers the caller package, the optional serviceUrl extra and checkId query parameter,
 * then fills in the app name and icon. It may also authorize at once a package that is already in
 * the saved list. The onAuth listener is the single entry point for authorization: without a user
 * it starts the login screen and sets loginRequested, and the broadcast receiver runs onAuth again
 * when a login broadcast arrives. Granted packages are recorded by saveAuth in a JSON map of
 * package name to timestamp, kept in persisted user preferences.
 */
package com.minonix.iportal.api;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.index.IndexRecyclerAdapter;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReflectUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends SudyActivity {
	//需要授权登录的app的名字
	private TextView externalAppText = null;
	//将要登录授权的按钮
	private TextView externalLoginBtn = null;
	//用来显示将要授权登录的app的图标
	private ImageView externalAppIcon = null;
	//需要授权登录的app的icon图片的路径
	private String appIconPath=null;
	//需要授权的MicroApp
	private MicroApp app;
	//需要授权的app的名字
	private String appName=null;
	//需要授权的app的包名
	private String appBundleId=null;
	//服务器路径
	private String serviceUrl=null;
	//从调用Uri中获取的checkId
	private String checkId=null;
	/**
	 * Built in onCreate before any icon is loaded and reused for every image shown on this screen.
	 */
	private DisplayImageOptions options;
	//是否由本页面发起了登录
	private boolean loginRequested = false;
	
	/**
	 * Registered in onCreate for the LoginCast action and unregistered in onDestroy; it acts only
	 * when this screen itself started the login, so broadcasts from other login flows are ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (loginRequested && SeuMobileUtil.getCurrentUser() != null) {
				// Cleared first so a second broadcast cannot start another authorization pass.
				loginRequested = false;
				onAuth.onClick(null);
			}
		}
	};
	
	@Override
	protected void setRootView() {
		super.setRootView();
		setContentView(R.layout.activity_external_login);
	}
	
	@Override
	protected void initWidght() {
		super.initWidght();
		setTitleName(getResources().getString(R.string.app_name) + "登入");
		setTitleBack(true, R.drawable.nav_back_black);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter("com.minonix.iportal.LoginCast");
		// Registered before onAuth can run at the end of onCreate, so a login started from there
		// is already being listened for.
		registerReceiver(receiver, filter);
		/*** 获取外部应用的ComponentName***/
		//获取外部应用的ComponentName
		ComponentName componentName = getCallingActivity();
		//componentName不为空时记录调用方的包名
		if(componentName != null){
			// getCallingActivity is non-null only when the caller used startActivityForResult;
			// otherwise appBundleId stays null for the lookup and the whitelist check below.
			appBundleId = componentName.getPackageName();	
		}
		//判断目标服务平台,并记录服务端的URL
		if (Urls.TargetType == 101 || Urls.TargetType == 46) {
			// Only target 46 later posts this URL through checkNativeApp; for target 101 it is
			// stored but onAuth takes the validate-code path.
			serviceUrl = getIntent().getStringExtra("serviceUrl");
		}
		
		/***利用包名从数据库中过滤出app对象***/
		List<MicroApp> apps = AppOperationUtil.listEqPackage(appBundleId);
		//如果app对象不为空获取相应的名字和图标
		if (apps != null && apps.size() > 0) {
			// The first matching row supplies the name and icon; when no row matches, both stay
			// null and the fallbacks below apply.
			app = apps.get(0);
			appName = app.getAppName();
			appIconPath=app.getIconUrl();
		}
		
		/****Get parames for checkID****/
		if(Urls.TargetType == 101 || Urls.TargetType == 46){
			Intent intent = this.getIntent();
	        String action = intent.getAction();
	        if (Intent.ACTION_VIEW.equals(action)) {
	            Uri uri = intent.getData();
	            if (uri != null) {
	                // A browser launch passes checkId in the data URI, so a URI ending in
	                // ?checkId=abc gives checkId "abc".
	                checkId = uri.getQueryParameter("checkId");
	            }
	        }
		}
		
		//对ui的相关模块进行初始化
		externalAppText=(TextView)findViewById(R.id.external_login_app_text);
		externalAppIcon=(ImageView)findViewById(R.id.external_login_app_icon);
		externalLoginBtn=(TextView)findViewById(R.id.btn_external_login);
		externalLoginBtn.setOnClickListener(onAuth);
		
		// A non-empty checkId marks a browser-started request, so the label ignores any app name.
		if(checkId != null && checkId.length() > 0){
			externalAppText.setText("浏览器");
		}else{
			externalAppText.setText(appName == null || appName.equals("")?"未知应用":appName);
			
		}		
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.app_icon_bg)
		.showImageOnFail(R.drawable.app_icon_bg) // 可以为图片显示的内容定制逻辑
		.cacheInMemory(true).cacheOnDisk(true)//开启磁盘缓存
		.displayer(new SimpleBitmapDisplayer())
		.build();
		//设置App的icon
		if (appIconPath == null || appIconPath.length()==0) {
			/** 设定默认图标 支持设定图片url或者本地localimage_id**/
			ImageUtil.showNetWorkRoundImage("drawable://2130837607", externalAppIcon,options);
		} else if(appIconPath.startsWith("http://") || appIconPath.startsWith("https://")){
			// Paths that are neither empty nor http(s) URLs are not loaded at all.
			ImageUtil.showNetWorkRoundImage(appIconPath, externalAppIcon, options);
		}

		// Whitelisted packages skip the button press only on targets other than 101 and 46, and
		// onAuth still needs a user, so a signed-out user is sent to login first.
		if(!(Urls.TargetType == 101 || Urls.TargetType == 46) ){
			//如果再白名单里，则不请求用户授权 
			if(allAuth().containsKey(appBundleId)){
				this.onAuth.onClick(null);
			}
		}
	}
	
	@Override
	protected void onStart() {
		// Runs again on return from the login screen, so the label reflects a login finished
		// there.
		super.onStart();
		// 根据登录状态设置按钮文字
		if (SeuMobileUtil.getCurrentUser() == null) {
			externalLoginBtn.setText("立即登录");
		} else {
			externalLoginBtn.setText("授权登录");
		
		}
		

	}
	@Override
	protected void onResume() {
		// Image loading is paused while the screen is in the background and resumed here.
		ImageLoader.getInstance().resume();
		super.onResume();

	}
	@Override
	protected void onPause() {
		ImageLoader.getInstance().pause();
		super.onPause();

	}
	
	

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	private View.OnClickListener onAuth = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Records that this screen asked for login, so the receiver can resume authorization
			// after the login broadcast.
			if (SeuMobileUtil.getCurrentUser() == null) {
				loginRequested = true;
				SeuMobileUtil.startLoginActivity(LoginActivity.this);
			} else {
				
				if(Urls.TargetType == 46){
					//如果需要请求来源native app
					if(serviceUrl != null && serviceUrl.length() > 0){
						checkNativeApp(serviceUrl);
					}else if(checkId != null && checkId.length() > 0){
						
						
					}
				}else{
					IndexRecyclerAdapter.OnGetAppValidateCodeSuccess success = new IndexRecyclerAdapter.OnGetAppValidateCodeSuccess() {
						
						@Override
						public void onSucess(boolean isSucess) {
							if (isSucess) {	 /***********验证通过***********/
								
								// The sign-in intent is returned to the caller through setResult,
								// and the package is whitelisted before finishing.
								Intent intent = SeuMobileUtil.buildSignIntent(LoginActivity.this, app);
								
								String extraString = intent.getExtras().toString();
								
								SeuLogUtil.debug("OpenApp_Appid:" + app.getAppId(), "Extra:" + extraString + "ClassName:" + app.getAppName() + "PackageName:" + appBundleId);
								
								setResult(Activity.RESULT_CANCELED, intent);
								//如果验证通过将其保存到白名单中 保存其bundleId
								saveAuth(appBundleId);
								
								finish();
							} else { /***********验证未通过**********/
								toast("从服务器获取授权失败");
							}
						}
					};
					//在授权时按包名取app（登录前在onCreate中取不到），取不到则授权失败
					List<MicroApp> apps = AppOperationUtil.listEqPackage(appBundleId);
					// Failure goes through the same callback, so the user sees the same toast as
					// for a refusal from the server.
					if (apps.isEmpty()) {
						success.onSucess(false);
						return;
					}
					app = apps.get(0);
				    //如果本地保存的验证码为空或者时间失效则从服务器重新拉取

					boolean containsValidCode = SettingManager.containsValidCode(LoginActivity.this, app);
					// The timestamp is checked only when a code is stored; a stored but expired
					// code gives true and false, so validateCode is true and a fresh code is
					// fetched.
					boolean validTimeStamp = containsValidCode && DateUtil.isValidTimeStamp(LoginActivity.this, app);
					boolean validateCode =!containsValidCode||!validTimeStamp;
					
					// Both branches end in the callback, so finishing and whitelisting happen in
					// one place.
					if (validateCode) {
						SeuMobileUtil.getAppValidCode(app, success);
					} else {
						success.onSucess(true); 
					}
				}
				
			}
		}
	};
	/**
	 * Returns a new empty map when nothing is stored or parsing yields null, so callers can always
	 * add to the result.
	 */
	private static Map<String, String> allAuth(){
		//"_appAuthLoginList"
		PreferenceUtil pref = PreferenceUtil.getInstance(SeuMobileUtil.getContext());
		String v = pref.queryPersistUserString("_appAuthLoginList");
		if(v == null || v.length() == 0){
			return new HashMap<String, String>();
		}else{
			// Values are the millisecond timestamps written by saveAuth; the whitelist check looks
			// only at the keys.
			Map<String, String> value = ReflectUtil.fromJsonString(v, Map.class);
			if(value == null){
				return new HashMap<String, String>();
			}
			return value;
		}
	}
	/**
	 * Posts the service URL to the accredit endpoint; when result is "1", the returned data.url is
	 * passed back to the caller as the access_token extra.
	 */
	private void checkNativeApp(final String serviceUrl){
		RequestParams params = new RequestParams();
		params.put("service", serviceUrl);
		SeuHttpClient.getClient().post(Urls.ACCREDIT_APP_URL,params,new SudyJsonHttpResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (response != null) {
					try {
						if ( response.getString("result").equals("1") ){
							
				        	  Intent intent = new Intent();
				        	  String url = response.getJSONObject("data").getString("url");				        	  
			        	  	  intent.putExtra("access_token", url);
			        	  	  
							  setResult(Activity.RESULT_CANCELED, intent);
				        	  //如果验证通过将其保存到白名单中 保存其bundleId
				        	  saveAuth(appBundleId);
							  
							  finish();  //返回到发起请求的Activity
							
						}else{
							// Any other result only logs the server's reason, so the screen stays
							// open and the button can be pressed again.
							SeuLogUtil.error(LoginActivity.this.TAG, response.getString("reason"));
						}
					} catch (JSONException e) {
						SeuLogUtil.error(e);
					}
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
	 * Rewrites the whole map: a package already present has its timestamp replaced by the current
	 * time, so the list holds one entry per package.
	 */
	private static void saveAuth(String bundleId){
		Map<String, String> maps = allAuth();	
		String timeString = System.currentTimeMillis() +"";
		maps.put(bundleId, timeString);
		PreferenceUtil pref = PreferenceUtil.getInstance(SeuMobileUtil.getContext());
		pref.savePersistUser("_appAuthLoginList", ReflectUtil.toJsonString(maps));
	}
}
