/*
 * Singleton that keeps the app's single sign-on session and exposes it to HTTP and WebView
 * requests. doLogin posts the user's credentials with device and push identifiers.
 * tryLoginWithSerial, which checkAuth runs in the background, logs in again without user input
 * using the device serial, the stored username and the saved password. On success both paths read
 * a JSON cookie list from the ssoCookie response header. parseCookie turns that list into
 * HttpClient cookies, and setCookies installs them in the shared SeuHttpClient store and in the
 * WebView CookieManager. enableAuth then marks the session valid for
 * SettingManager.AUTH_VALID_TIME milliseconds, and checkAuth answers from that flag until the
 * deadline passes.
 */
package com.minonix.iportal.service;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.loopj.android.http.AsyncHttpResponseHandler;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginService {
	/**
	 * Created eagerly, so all the auth state below exists once and callers must reach it through
	 * getInstance.
	 */
	private static final LoginService instance = new LoginService();

	public static LoginService getInstance() {
		return instance;
	}

	/**
	 * AUTH_STATUS and VALID_TIME form the cached login state; checkAuth trusts AUTH_STATUS only
	 * while the current epoch-millisecond time is not past VALID_TIME.
	 */
	private boolean AUTH_STATUS;
	private long VALID_TIME;
	/**
	 * True while checkAuth's background re-login runs, so overlapping checkAuth calls answer false
	 * instead of starting a second request.
	 */
	private boolean isAuthing;
	/**
	 * User-Agent header value, re-read from persisted preferences on every tryLoginWithSerial
	 * call.
	 */
	private String ua;
	/**
	 * Formatted start time of the latest tryLoginWithSerial request, appended to the error log
	 * when that request throws.
	 */
	String satrtTime = "";

	/**
	 * After this the next checkAuth attempts a fresh login, because AUTH_STATUS is false.
	 */
	public void clearAuth() {
		AUTH_STATUS = false;
		VALID_TIME = 0;
	}

	/**
	 * Example: if AUTH_VALID_TIME were 600000 and this ran at time T, checkAuth would answer true
	 * from the cache until T+600000 ms.
	 */
	public void enableAuth() {
		AUTH_STATUS = true;
		VALID_TIME = System.currentTimeMillis() + SettingManager.AUTH_VALID_TIME;
	}

	public static final String LOGIN_ACTION_URL = "actionUrl";

	/**
	 * Header names and error codes are strings because they are compared directly with values read
	 * from response headers; NO_USER is the only code produced locally, by tryLoginWithSerial.
	 */
	public static final String LOGIN_ERR_CODE = "loginErrCode";
	public static final String LOGIN_ERR_TEXT = "loginErrorText";
	public static final String ACCOUNT_SUCCESS_CODE = "200";

	/** 用户名或密码错误 */
	public static final String ACCOUNT_OR_PASSWORD_ERROR = "20001";

	/** 用户已停用 */
	public static final String ACCOUNT_DISABLED = "20002";

	/** 用户首次登录认证 */
	public static final String FIRST_LOGIN_AUTH = "20003";

	/** 用户暂停用 */
	public static final String ACCOUNT_STOP_USING = "20004";

	/** 不允许登录（没有登录该系统的权限） */
	public static final String ACCOUNT_FORBIDDEN = "20005";

    /** 用户已锁定 */
    public static final String ACCOUNT_LOCKED = "20010";

	/** 没有用户名密码 */
	public static final String NO_USER = "20000";

	public static final String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.2; en-us; Galaxy Nexus Build/ICL53F) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

	public static final int PUSH_REGISTER_ERROR = -10;
	public static final int MIPUSH_REGISTER_ERROR = -11;
	/**
	 * The push codes are ints, but NETWORK_ERROR is a string because tryLoginWithSerial returns it
	 * in place of a server error code.
	 */
	public static final String NETWORK_ERROR = "-1";

    // 标识统一身份认证登录成功后的cookie
    private static final String SSO_COOKIE = "ssoCookie";

	/**
	 * Blocking Apache client used only by tryLoginWithSerial; each call gives it the SeuHttpClient
	 * cookie store, so both clients read and write the same cookies.
	 */
	private DefaultHttpClient httpClient = new DefaultHttpClient();
    
    /**
     * Held as a field so doLogin's asynchronous success callback can tell whether a second push id
     * was sent; it stays empty until the manufacturer check in doLogin passes.
     */
    private String miApnsKey = "";

	/**
	 * 重新校验登录状态
	 * @param handler
	 */
	public void checkAuth(LoginHandler handler) {
        // A null handler becomes a no-op, so every path below can call loginBack without a null
        // check; checkAuth calls it once on each path.
        final LoginHandler callback = handler != null? handler : new LoginHandler() {
            @Override
            public void loginBack(boolean success) {
                // do nothing
            }
        };

    	// Without a current user there are no stored credentials to retry with, so this fails at
    	// once.
    	if(SeuMobileUtil.getCurrentUser()==null){
			ToastUtil.show("未登录或登录身份失效，请重新登录。");
			callback.loginBack(false);
    		return;
    	}
    	// Drops the cached flag once the deadline has passed, so the branch below logs in again.
    	if(AUTH_STATUS && System.currentTimeMillis()>VALID_TIME){
    		AUTH_STATUS = false;
    	}
    	if(AUTH_STATUS){
    		callback.loginBack(true);
    	}else{
    		// A login is already in flight; this caller gets false rather than waiting for that
    		// login's result.
    		if(isAuthing) {
    			callback.loginBack(false);
    		}else{
    			isAuthing = true;
				// The serial login does blocking HTTP, so it runs off the main thread and the
				// result is posted back to the main thread.
				AsyncUtil.execute(new Runnable() {
					@Override
					public void run() {
						try{
							// silent=true stops tryLoginWithSerial from showing its own toasts;
							// the messages are chosen here from the return code instead.
							final String returnCode = tryLoginWithSerial(true);
							AsyncUtil.runOnMainThread(new Runnable() {
								@Override
								public void run() {
									// Success is judged by AUTH_STATUS, which tryLoginWithSerial
									// sets through enableAuth on HTTP 200, not by returnCode.
									if(AUTH_STATUS){
										callback.loginBack(true);
										return;
									}
									// Example: a 401 whose loginErrCode header is 20001 yields the
									// re-login toast, and an exception during the request yields
									// NETWORK_ERROR and the connection toast.
									if (ACCOUNT_OR_PASSWORD_ERROR.equals(returnCode) || ACCOUNT_DISABLED.equals(returnCode) || NO_USER.equals(returnCode)) {
										ToastUtil.show("登录身份失效，请重新登录。");
									} else if (NETWORK_ERROR.equals(returnCode)) {
										ToastUtil.show("无法连接到服务器");
									} else if (Urls.TargetType != 320) {
										ToastUtil.show("无法登录到统一身份认证，请稍后再试。");
									}
									callback.loginBack(false);
								}
							});
						}finally {
							// Cleared in finally, so a thrown exception cannot leave later
							// checkAuth calls stuck returning false; it is reset before the
							// main-thread callback runs.
							isAuthing = false;
						}
					}
				});
    		}
    	}
	}

	/**
	 * 统一身份认证登录
	 * @param username
	 * @param password
	 * @param handler
	 */
	public void doLogin(final String username, final String password, final AsyncHttpResponseHandler handler) {
		// 先清除已有cookie
        SeuHttpClient.getClient().cookieStore().clear();

        // The shared cookie store was emptied just above, so cookies from a previous session
        // cannot go out with this login.
        final Context ctx = SeuMobileUtil.getContext();
		RequestParams params = new RequestParams();
		params.put("serialNo", getSerial());
		params.put("username", username);
		params.put("password", password);
		String pushRegistrationID = null;
		// With Urls.usePushType 1, one registration id is sent together with its push type;
		// otherwise the id from getJpushId is sent, plus the MiPush id in miApnsKey.
		if(Urls.usePushType==1){
            String registeredJpushId = SeuMobileUtil.getPushRegistrationID(ctx);
            Log.e("Push","doLogin: 推送id"+registeredJpushId);
            params.put("apnsKey", registeredJpushId);
            pushRegistrationID = registeredJpushId;
            params.put("type", SeuMobileUtil.getPushType());
            Log.e("Push","doLogin: 推送type"+SeuMobileUtil.getPushType());
        }else{
            String registeredJpushId = SeuMobileUtil.getJpushId();
            params.put("apnsKey", registeredJpushId);
            pushRegistrationID = registeredJpushId;
            // 小米机型获取小米推送注册id
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") && Urls.TargetType != 901) {
                miApnsKey = MiPushClient.getRegId(ctx);
            }
            params.put("miApnsKey", miApnsKey);
        }
		//APP标识
        params.put("code", SeuMobileUtil.loginCode);
		//手机型号
		params.put("deviceName", SeuMobileUtil.getPhoneModel());
		//设备名称
		params.put("name", SeuMobileUtil.getPhoneModel());
        //APP名称
		params.put("appName","teacher");
		final String finalPushId = pushRegistrationID;
        // The caller's handler is wrapped rather than passed on, so this code can inspect the
        // response first and then forward success, failure and finish to it.
        SeuHttpClient.getClient().post(Urls.MI_Login_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                // Only exactly 200 counts as a login; any other status that reaches onSuccess is
                // forwarded as a failure.
                if(statusCode ==200){
                	// Records the push registration state in cached system preferences; with
                	// usePushType 1 the flag is set even when the id was empty.
                	if (Urls.usePushType == 1) {
						PreferenceUtil.getInstance(ctx).saveCacheSys(SeuMobileUtil.REG_STATE_JPUSH, true);
					} else {
						if (finalPushId != null && finalPushId.length() > 0) {
                    		PreferenceUtil.getInstance(ctx).saveCacheSys(SeuMobileUtil.REG_STATE_JPUSH, true);
                    	}
						if (miApnsKey != null && miApnsKey.length() > 0) {//如果注册过小米推送，则记录注册成功
                    		PreferenceUtil.getInstance(ctx).saveCacheSys(SeuMobileUtil.REG_STATE_MIPUSH, true);
                    	}
					}
					// 登录成功，解析cookies信息
                    String ssoCookie = getHeader(headers, SSO_COOKIE);
                    // The userPwd value is saved under USER_PASSWORD, and tryLoginWithSerial later
                    // posts it as the password for silent re-login.
                    String userPwd = getHeader(headers, "userPwd");
                    // A 200 without the ssoCookie header is forwarded as a failure, so here auth
                    // is enabled only when cookies were issued.
                    if(ssoCookie != null) {
						PreferenceUtil.getInstance(ctx).savePersistSys(SeuMobileUtil.USER_PASSWORD, userPwd);
                    	List<Cookie> cookieList = parseCookie(ssoCookie, getUrlHost(Urls.MI_Login_URL));
                    	setCookies(cookieList);
                    	enableAuth();
                    	handler.sendSuccessMessage(statusCode, headers, body);
                    } else {
                        Log.w("doLogin", "statusCode:"+statusCode+"headers:"+Arrays.toString(headers)+"\nbody:"+new String(body,Charset.forName("UTF-8")));

                    	handler.sendFailureMessage(statusCode,headers,body,null);
                    }
                } else {
                	handler.sendFailureMessage(statusCode,headers,body,null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
				// A 401 carries the server's reason in the loginErrCode header, compared against
				// the constants above.
				if (statusCode == 401) {
					String loginErrCode = getHeader(headers, LOGIN_ERR_CODE);
					// 首次登录，此时会有cookie、包含ssoCookie，需要获取cookie重新请求验证码
					if (FIRST_LOGIN_AUTH.equals(loginErrCode)) {
						// These cookies are installed without calling enableAuth, so checkAuth
						// still reports the user as not logged in.
						String ssoCookie = getHeader(headers, SSO_COOKIE);
						if (ssoCookie != null) {
							List<Cookie> cookieList = parseCookie(ssoCookie, null);
							setCookies(cookieList);
						}
					}
				}
				// Every failure, including a 401 handled above, is still reported to the caller.
				handler.sendFailureMessage(statusCode,headers,response,e);
			}

            @Override
            public void onFinish() {
                super.onFinish();
                // Forwarded after the success or failure message, so the caller always receives a
                // finish callback.
                handler.sendFinishMessage();
            }
        });
    }

    // 解析cookies信息
    public List<Cookie> parseCookie(String cookies, String host) {
       	// Expects a JSON array of objects with cookieName, cookieValue, cookieDomain and
       	// cookiePath. Example: [{cookieName:a, cookieValue:b, cookieDomain:"", cookiePath:/}]
       	// yields cookie a=b whose domain is the fallback host.
       	String[] urids = Urls.URL_IDS_LOGIN.split("\\|");
		// The fallback domain is the host of the first entry in the pipe-separated
		// Urls.URL_IDS_LOGIN; when TargetType is 320 a fixed authentication server host is used
		// instead.
		String urlHost=getUrlHost(urids[0]);
		//登录认证 host
		if(Urls.TargetType == 320){
        	urlHost=getUrlHost("https://authserver.example/cas/login");
		}
        List<Cookie> cookieList = new ArrayList<Cookie>();
        if(cookies != null) {
            try {
                // A malformed element or a missing key throws JSONException, which ends the loop;
                // cookies parsed before that point are still returned.
                JSONArray jsonArray = new JSONArray(cookies);
                for(int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BasicClientCookie clientCookie = new BasicClientCookie(jsonObject.getString("cookieName"), jsonObject.getString("cookieValue"));
                    String domain = jsonObject.getString("cookieDomain");
                    // An empty or whitespace-only domain is replaced by the fallback host.
                    if(domain == null || domain.trim().length() == 0) {
						domain = urlHost;
                    }
                    clientCookie.setDomain(domain);
                    clientCookie.setPath(jsonObject.getString("cookiePath"));
                    cookieList.add(clientCookie);
                }
            } catch (JSONException e) {
                Log.w("doLogin","bad sso cookie: " + cookies);
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
        } else {
            // A null header gives an empty list, so setCookies then adds nothing.
            Log.w("doLogin","login header is null, no ssoCookie header");
        }
        return cookieList;
    }

    // 从cookie列表中找到域名匹配url的cookie集合
    private List<Cookie> findCookie(String url, List<Cookie> cookies) {
        // Keeps the cookies whose domain is a plain string suffix of the URL's host, so domain b.c
        // matches host a.b.c; a malformed URL yields an empty list.
        List<Cookie> cookieList = new ArrayList<Cookie>();
        URL target_url = null;
        try {
            target_url = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        if(target_url == null) {
            return cookieList;
        }
        for(Cookie cookie:cookies) {
            if(target_url.getHost().endsWith(cookie.getDomain())) {
                cookieList.add(cookie);
            }
        }
        return cookieList;
    }

    // 找到符合name的第一个header值
    private String getHeader(Header[] headers, String key) {
        // Header names are compared case-insensitively; null headers or no match give null, which
        // callers treat as the header being absent.
        if(headers == null) {
            return null;
        }
        for(Header header:headers) {
            if(header.getName().equalsIgnoreCase(key)) {
                return header.getValue();
            }
        }
        return null;
    }

	/**
	 * Blocking re-login. Returns "200" on success. On a 401 it returns the server's loginErrCode,
	 * or null when that header is missing. Any exception gives NETWORK_ERROR, and a missing
	 * current user gives NO_USER. With TargetType 320 a rejected login returns "". Any other
	 * status returns the default "400". It must run off the main thread, as checkAuth arranges.
	 */
	public  String tryLoginWithSerial(boolean silent) {
		String returnCode = "400";
		Context ctx = SeuMobileUtil.getContext();
		if (SeuMobileUtil.getCurrentUser() == null) {
			return NO_USER;
		}
		try {


			ua=PreferenceUtil.getInstance(SeuMobileUtil.getContext()).queryPersistSysString("user-agent");
			// Sharing the store makes the request carry, and the response update, the same cookies
			// that SeuHttpClient uses.
			httpClient.setCookieStore(SeuHttpClient.getClient().cookieStore());
			HttpPost httpPost=new HttpPost(Urls.Serial_Login);
			//输入请求参数
			SimpleDateFormat sdf1=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
			Date curDate=new Date(System.currentTimeMillis());
			Log.e("jyang串号：","开始："+sdf1.format(curDate));
			List<NameValuePair> params=new ArrayList<NameValuePair>();
			String serial = getSerial();
			params.add(new BasicNameValuePair("serialNo", serial));
			params.add(new BasicNameValuePair("username", SeuMobileUtil.getCurrentUser().getLoginName()));
			// The password is the value saved from the userPwd header at the last doLogin.
			params.add(new BasicNameValuePair("password", PreferenceUtil.getInstance(ctx).queryPersistSysString(SeuMobileUtil.USER_PASSWORD)));
			httpPost.setEntity(new UrlEncodedFormEntity(params));
			//请求头的设置
			httpPost.addHeader("User-Agent", ua);

			satrtTime=sdf1.format(curDate);
			// 执行请求
			HttpResponse response = httpClient.execute(httpPost);

			// The body is read here only for logging; the result below depends only on the status
			// and the headers.
			Log.i("tryLoginWithSerial", EntityUtils.toString(response.getEntity()));
			int reponseCode = response.getStatusLine().getStatusCode();
			if (reponseCode == 200) {
				// 登录成功，解析cookies信息
				PreferenceUtil.getInstance(ctx).saveCacheSys("getSerialLogin1.3.1", System.currentTimeMillis());

				returnCode = String.valueOf(reponseCode);


				String ssoCookie = getHeader(response.getAllHeaders(), "ssoCookie");
				// Unlike doLogin, this enables auth on any 200 even when ssoCookie is absent;
				// parseCookie then returns an empty list.
				List<Cookie> cookieList = parseCookie(ssoCookie, getUrlHost(Urls.Serial_Login));
				setCookies(cookieList);
				enableAuth();
				SimpleDateFormat sdf=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				Date curDate1=new Date(System.currentTimeMillis());
				Log.e("jyang串号成功：","结束："+sdf.format(curDate1));

			} else {
				// In TargetType 320 mode any non-200 response signs the user out and returns an
				// empty code.
				if (Urls.TargetType == 320) {
					clearUser();
					return "";
				}
				CookieStore cookies = httpClient.getCookieStore();
				List<Cookie> liscookies = cookies.getCookies();
				Log.e("cookie", "cookie count: " + liscookies.size());
				Log.e("tryLoginWithSerial", "login failure!");
				SimpleDateFormat sdfFailed = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
				Date curDateFailed = new Date(System.currentTimeMillis());
				Log.e("jyang串号失败：", "失败结束："+sdfFailed.format(curDateFailed)+"tryLoginWithSerial"+ String.valueOf(response.getStatusLine())+ Arrays.toString(response.getAllHeaders()));
				SeuLogUtil.error("tryLoginWithSerial", String.valueOf(response.getStatusLine())+ Arrays.toString(response.getAllHeaders()));

			}
			Log.e("jyang串号失败：", "失败结束：" + reponseCode);
			// A 401 also falls through the else branch above; its error code header then decides
			// whether the stored credentials are discarded.
			if (reponseCode == 401) {
				Log.e("jyang串号失败：", "失败结束：");
				if (Urls.TargetType == 320) {
					clearUser();
					return "";
				}
				returnCode = getHeader(response.getAllHeaders(), LOGIN_ERR_CODE);
				// 密码错误或用户停用时清除用户并提示重新登录
				if ((ACCOUNT_OR_PASSWORD_ERROR).equals(returnCode)) {
					clearUser();
					// toast(null) shows the default re-login message.
					if (!silent) toast(null);
				}
				if ((ACCOUNT_DISABLED).equals(returnCode)) {
					clearUser();
					if (!silent) toast(null);
				}
			}
		} catch (Exception e) {
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
			Date curDate1 = new Date(System.currentTimeMillis());
			Log.e("jyang串号Catch失败：", "失败Catch结束：" + sdf1.format(curDate1) + "  " + e.toString());
			if (!silent) toast("无法连接到服务器");
			// Any exception from building or sending the request maps to NETWORK_ERROR, which
			// checkAuth turns into the connection toast.
			returnCode = NETWORK_ERROR;
			SeuLogUtil.error(e, satrtTime+Urls.Serial_Login);
		}
		return returnCode;
	}

    /**
     * Posts to the main thread because tryLoginWithSerial runs on a background thread; null
     * selects the default re-login message.
     */
    private void toast(final String msg){
		AsyncUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				ToastUtil.show(msg == null ? "登录状态失效，请重新登录" : msg);
			}
		});
	}

	/**
	 * Signs the user out everywhere: wipes the stored user data, clears the current user,
	 * disconnects XMPP and sets MainActivity's flags so the UI treats the session as kicked.
	 * Clearing the cached system preferences also drops the push registration flags that doLogin
	 * stores there.
	 */
	private void clearUser() {
		Context context1 = SeuMobileUtil.getContext();
		PreferenceUtil.getInstance(context1).clearPersistUser();
		PreferenceUtil.getInstance(context1).clearCacheUser();
		PreferenceUtil.getInstance(context1).clearCacheSys();
		SeuMobileUtil.updateUser("");
		SeuMobileUtil.clearCurrentUser();
		XMPPManager.getInstance().disconnect();
		MainActivity.isLogin = false;
		MainActivity.isKick = true;
	}

    /**
     * Returns "" instead of null for a null or malformed URL, such as one without a scheme.
     */
    private String getUrlHost(String url) {
        if(url == null) {
            return "";
        }
        try {
            URL url1 = new URL(url);
            return url1.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        return "";
    }

	/**
	 * 设置统一身份认证所有请求域名的cookies信息
	 * @param cookies
	 */
	public void setCookies(List<Cookie> cookies) {
        // For each pipe-separated login URL, every cookie is added to the shared HttpClient store
        // and set in the WebView CookieManager; CookieSyncManager then flushes them.
        CookieStore cookieStore = SeuHttpClient.getClient().cookieStore();
        // Runs before the new cookies are added, so only cookies already in the store are marked
        // non-secure.
        this.copyCookies(cookieStore);
        List<Cookie> newCookies = new ArrayList<Cookie>(cookies.size());
        newCookies.addAll(cookies);
        CookieManager cookieManager = SeuMobileUtil.getCookieManager();
        for(String url:Urls.URL_IDS_LOGIN.split("\\|")){
            URL target_url = null;
            try {
                target_url = new URL(url);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                SeuLogUtil.error(e);
            }
            for(Cookie cookie:newCookies) {
                cookieStore.addCookie(cookie);
                // The WebView side needs a Set-Cookie style string, which buildCookie produces
                // with the domain, path and version.
                cookieManager.setCookie(url,this.buildCookie(cookie));
            }
        }
        // On Android, CookieSyncManager.getInstance throws unless createInstance was called
        // earlier.
        CookieSyncManager.getInstance().sync();
    }

    // 覆盖httpclient中所有cookie为非secure
    private void copyCookies(CookieStore cookieStore) {
        // Modifies the stored cookie objects in place; the set of cookies in the store does not
        // change.
        List<Cookie> cookies = cookieStore.getCookies();
        if(cookies != null) {
            for(Cookie cookie:cookies) {
                ((BasicClientCookie)cookie).setSecure(false);
            }
        }
    }

    /**
     * Example: a version-1 cookie sid=abc with domain d and path / gives sid="abc"; Domain=d;
     * Path=/; Version=1, while version 0 leaves the value unquoted.
     */
    private String buildCookie(Cookie cookie) {
        StringBuilder builder = new StringBuilder();
        builder.append(cookie.getName());
        builder.append("=");
        if(cookie.getVersion() == 1){
            builder.append("\"");
            builder.append(cookie.getValue());
            builder.append("\"");
        }else{
            builder.append(cookie.getValue());
        }
        builder.append("; Domain=").append(cookie.getDomain()).append("; Path=").append(cookie.getPath()).append("; Version=").append(cookie.getVersion());
        return builder.toString();

    }

    /**
     * Result callback for checkAuth; after a background login it is invoked on the main thread.
     */
    public interface LoginHandler {
        void loginBack(boolean success);
    }
    

    /**
     * 是否是登录页面的URL
     * @param url
     * @return
     */
    public boolean isLoginUrl(String url) {
        // Matches a login URL exactly or followed by a query string, so u?x=1 matches but u/other
        // does not.
        if(url == null) {
            return false;
        }
        for(String u: Urls.URL_IDS_LOGIN.split("\\|")) {
            if(u.equals(url) || url.startsWith(u + "?")) {
                return true;
            }
        }
        return false;
    }

	public String getSerial() {
		// doLogin and tryLoginWithSerial both send this serial, so the server links the session to
		// this device.
		return SeuMobileUtil.getUserSerialNo(SeuMobileUtil.getContext());
	}

	public void clearCookie() {
		// Empties both cookie stores that setCookies fills and flushes the WebView store;
		// AUTH_STATUS is untouched, so clearAuth must be called separately.
		SeuHttpClient.getClient().cookieStore().clear();
        SeuMobileUtil.getCookieManager().removeAllCookie();
		CookieSyncManager.getInstance().sync();
	}

}
