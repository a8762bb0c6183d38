/*
 * Checks that the pages the login screens open resolve on the stub server, and that the web logins
 * end by handing the user back to the app. The WebView renders nothing here, so fetch stands in
 * for a browser: it requests a URL without following redirects and returns status, Location, body
 * and Set-Cookie in that order. signInOnPage uses it to post the login form. The test then copies
 * the session cookie into CookieManager and calls the bridge object the activity registered, just
 * as the page's script would. Each test starts signed out and uses its own server per class.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The forgot-password and terms pages LoginActivity opens (TargetType 320),
 * and the web login OauthLoginActivity shows when the saved loginType is OAuth. The WebView runs no
 * page under Robolectric, so the test fetches what it would load and calls back as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginPagesJobTest {

	/**
	 * A separate server from LoginJobTest's, started and stopped by this class's own hooks.
	 */
	static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void signedOut() {
		Upgrader.init(RuntimeEnvironment.getApplication());
		SeuMobileUtil.clearCurrentUser();
		LoginService.getInstance().clearAuth();
		SeuHttpClient.getClient().cookieStore().clear();
	}

	/** What a browser gets for the address: status, Location or body, Set-Cookie. */
	static String[] fetch(String address, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
		// Redirects are not followed, so a 302 and its Location can be checked. Each call goes one
		// hop.
		c.setInstanceFollowRedirects(false);
		// A non-null form turns the request into a POST with the form as its UTF-8 body. The
		// caller must already have URL-encoded the values.
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Statuses of 400 and above read the error stream, which may be null. The loop's null
		// check covers that case and leaves the body empty.
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			byte[] b = new byte[4096];
			for (int n; in != null && (n = in.read(b)) > 0; ) {
				body.write(b, 0, n);
			}
		}
		// Indices: 0 is the status as text, 1 is Location (null when absent), 2 is the body, and 3
		// is Set-Cookie (null when absent).
		return new String[]{String.valueOf(c.getResponseCode()), c.getHeaderField("Location"),
				body.toString("UTF-8"), c.getHeaderField("Set-Cookie")};
	}

	static String loadedUrl(Activity screen, int webView) {
		return shadowOf((WebView) screen.findViewById(webView)).getLastLoadedUrl();
	}

	@Test
	public void forgotPasswordAndTermsOpenTheServersPages() throws Exception {
		LoginActivity login = AppRun.launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));

		assertTrue(AppRun.tap(login.getWindow().getDecorView(), "忘记密码"));
		Activity forget = AppRun.next();
		assertEquals(JluzhForgetPwdActivity.class, forget.getClass());
		// The forgot-password WebView's URL answers with a 302 to the server's page, and the test
		// follows it by hand with a second fetch.
		String[] answer = fetch(loadedUrl(forget, R.id.pwd_view), null);
		assertEquals("302", answer[0]);
		assertEquals(server.address() + "/pages/forgetPassword", answer[1]);
		assertTrue(fetch(answer[1], null)[2].contains("<title>找回密码</title>"));

		assertTrue(AppRun.tap(login.getWindow().getDecorView(), "隐私政策"));
		Activity terms = AppRun.next();
		assertEquals(JluzhTermsActivity.class, terms.getClass());
		// The terms view loads a config key on URL_APP_STORE, which also redirects, in this case
		// to the privacy page.
		assertEquals(Urls.URL_APP_STORE + "/mobile/getAppClientConfig.mo?key=secretURL", loadedUrl(terms, R.id.terms_view));
		answer = fetch(loadedUrl(terms, R.id.terms_view), null);
		assertEquals(server.address() + "/pages/privacy", answer[1]);
		assertTrue(fetch(answer[1], null)[2].contains("<title>隐私政策</title>"));
	}

	@Test
	public void webLoginTakesTheUserFromThePage() throws Exception {
		// A stored loginType of OAuth makes startLoginActivityForResult open OauthLoginActivity.
		// The URL carries this device's serialNo as its first query parameter.
		PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).savePersistSys("loginType", "OAuth");
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		SeuMobileUtil.startLoginActivityForResult(from, 3002);
		Activity oauth = AppRun.next();
		assertEquals(OauthLoginActivity.class, oauth.getClass());
		WebView web = (WebView) oauth.findViewById(R.id.oauth_login_webview);
		ShadowWebView page = shadowOf(web);
		String url = page.getLastLoadedUrl();
		assertTrue(url, url.startsWith(Urls.MI_Login_URL + "?serialNo=" + SeuMobileUtil.getUserSerialNo(oauth)));

		String[] done = signInOnPage(url, Urls.MI_Login_URL);
		// The successful post answers with a script calling closeWindow with a one-digit first
		// argument and a quoted second one. The captured groups are passed to the bridge
		// unchanged.
		Matcher call = Pattern.compile("myLoginJsCall\\.closeWindow\\('(\\d)', '([^']*)'\\)").matcher(done[2]);
		assertTrue(done[2], call.find());
		// The page's session cookie is copied into the WebView cookie store for the login URL, as
		// a real page load would have done.
		CookieManager.getInstance().setCookie(Urls.MI_Login_URL, done[3]);
		OauthLoginActivity.JsInterface js = (OauthLoginActivity.JsInterface) page.getJavascriptInterface("myLoginJsCall");

		// only the login page may sign the user in
		page.getWebViewClient().onPageStarted(web, "http://other.example/mobile/login.mo", null);
		// While the page is reported as another host, the same call signs no one in. The 300 ms of
		// looping lets any posted work run before the check.
		js.closeWindow(call.group(1), call.group(2));
		AppRun.loop(300);
		assertNull(SeuMobileUtil.getCurrentUser());

		page.getWebViewClient().onPageStarted(web, Urls.MI_Login_URL, null);
		js.closeWindow(call.group(1), call.group(2));
		// Reported from the login URL, the call finishes the activity with RESULT_OK, stores the
		// user and leaves a session cookie that the server knows.
		for (long end = System.currentTimeMillis() + 5000; !oauth.isFinishing() && System.currentTimeMillis() < end; ) {
			AppRun.loop(20);
		}
		assertTrue(oauth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		assertEquals("zhangsan", SeuMobileUtil.getCurrentUser().getLoginName());
		assertTrue(MainActivity.isLogin);
		String session = SeuHttpClient.getClient().cookieStore().getCookies().get(0).getValue();
		synchronized (server.data()) {
			assertTrue(server.data().getJSONObject("sessions").has(session));
		}
		// Finishes this screen before the same host activity asks for the next login.
		oauth.finish();

		// loginType WebView: the portal's web login page ends through the app's bridge (closeWindow) with the user.
		signedOut();
		PreferenceUtil.getInstance(RuntimeEnvironment.getApplication()).savePersistSys("loginType", "WebView");
		SeuMobileUtil.startLoginActivityForResult(from, 3002);
		oauth = AppRun.next();
		page = shadowOf((WebView) oauth.findViewById(R.id.oauth_login_webview));
		assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith(Urls.JluzhWeb_URL + "?serialNo="));
		done = signInOnPage(page.getLastLoadedUrl(), Urls.JluzhWeb_URL);
		CookieManager.getInstance().setCookie(Urls.JluzhWeb_URL, done[3]);
		// The body holds one JSON string literal passed to exec. Wrapping it in brackets and
		// parsing it as a JSONArray unescapes it into the raw argument that the bridge receives.
		Matcher exec = Pattern.compile("_suAndroidCall\\.exec\\((\".*\")\\);").matcher(done[2]);
		assertTrue(done[2], exec.find());
		((com.minonix.iportal.service.js.JsInterface) page.getJavascriptInterface("_suAndroidCall"))
				.exec(new org.json.JSONArray("[" + exec.group(1) + "]").getString(0));
		for (long end = System.currentTimeMillis() + 5000; !oauth.isFinishing() && System.currentTimeMillis() < end; ) {
			AppRun.loop(20);
		}
		assertEquals(Activity.RESULT_OK, shadowOf(oauth).getResultCode());
		assertEquals("zhangsan", SeuMobileUtil.getCurrentUser().getLoginName());
		session = SeuHttpClient.getClient().cookieStore().getCookies().get(0).getValue();
		synchronized (server.data()) {
			assertTrue(server.data().getJSONObject("sessions").has(session));
		}
		// The host activity is finished only now, because both login requests were made from it.
		from.finish();
	}

	/** The login page's form, with its hidden fields, posted as the user fills it in: a wrong password, then the right one. */
	private static String[] signInOnPage(String url, String action) throws Exception {
		// Starts the form with the username and copies in every hidden input the page contains,
		// with each value URL-encoded. This makes the post carry whatever fields the server put in
		// the page.
		String html = fetch(url, null)[2];
		StringBuilder form = new StringBuilder("username=zhangsan");
		Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(html);
		while (hidden.find()) {
			form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
		}
		// The wrong attempt must return the failure page with code 20001. The right attempt's
		// response, with its URL-encoded password, is what gets returned.
		assertTrue(fetch(action, form + "&password=wrong")[2].contains("登录失败（20001）"));
		return fetch(action, form + "&password=Zs%232026");
	}
}
