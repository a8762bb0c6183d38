/*
 * Robolectric tests drive the login screens against a stub portal server started once for the
 * class, and check both what the app shows and what the server recorded in its JSON data. Each
 * test begins signed out because the @Before step clears the stored user, the login service's auth
 * and the HTTP client's cookies. The helpers chain: typeAndLogin fills the form and taps login,
 * agreePrivacy answers the tips screen the app asks for and feeds its result back to the login
 * activity, and nextIntent polls for the screen started after that; signIn joins all three. Tests
 * that change the static Urls flags reset them in finally so later tests see the defaults.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in from LoginActivity with a password or an SMS code (with the
 * build's once-per-user privacy tips), or from RelativelyLoginActivity where Urls picks the dialog
 * style; refusals, and the silent re-login that keeps the session.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	/**
	 * Shared by every test in the class; it is started once before the first test and stopped
	 * after the last.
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
		// the tables the start makes (InitUtil) before any login screen
		Upgrader.init(RuntimeEnvironment.getApplication());
		// The user, the auth and the session cookie are all dropped, so no login from an earlier
		// test carries into the next one.
		SeuMobileUtil.clearCurrentUser();
		LoginService.getInstance().clearAuth();
		SeuHttpClient.getClient().cookieStore().clear();
	}

	/** Types name and password into LoginActivity (opened to go on to MainActivity) and taps 登录. */
	public static LoginActivity typeAndLogin(String name, String password) throws Exception {
		// The toClass extra names MainActivity, which signIn later expects as the screen started
		// after a good login.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("toClass", MainActivity.class.getName());
		LoginActivity login = AppRun.launch(LoginActivity.class, intent);
		((EditText) login.findViewById(R.id.username_login)).setText(name);
		((EditText) login.findViewById(R.id.password_login)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		// Looping for a short time lets the click's work run on the main looper; the server's
		// answer can come later, so callers poll with toastSays or nextIntent.
		AppRun.loop(50);
		return login;
	}

	/** Agrees to the privacy tips this build shows before a name's first login. */
	static void agreePrivacy(LoginActivity login) throws Exception {
		// getNextStartedActivity takes the intent off the queue, so a later nextIntent only sees
		// what the app starts after the tips.
		Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JluzhPrivacyTipsActivity.class.getName(), asked.getComponent().getClassName());
		// Robolectric only records a started activity, so the tips screen is built here from the
		// recorded intent, and its result is handed to the login activity through receiveResult.
		Activity tips = org.robolectric.Robolectric.buildActivity(JluzhPrivacyTipsActivity.class, asked).setup().get();
		assertTrue(AppRun.texts(tips.getWindow().getDecorView()).contains(tips.getString(R.string.privacy_tips)));
		assertTrue(AppRun.tap(tips.getWindow().getDecorView(), "同意"));
		shadowOf(login).receiveResult(asked, shadowOf(tips).getResultCode(), shadowOf(tips).getResultIntent());
	}

	/** Waits (under load too) for the server's answer to show as a toast. */
	static void toastSays(String text) throws Exception {
		// Up to 500 rounds of about 20 ms each, so at least ten seconds; it stops early once the
		// latest toast matches, and the assert then reports the last toast when it never did.
		for (int i = 0; i < 500 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
			AppRun.loop(20);
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** The next intent the app starts within the time, not launched; null when none. */
	public static Intent nextIntent(long millis) throws Exception {
		// The deadline is wall-clock time, so the wait counts the looping and not the number of
		// rounds; the first intent found is returned at once.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			AppRun.loop(20);
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
		}
		return null;
	}

	/** Logs in as a user does and waits until MainActivity is started. */
	public static void signIn(String name, String password) throws Exception {
		agreePrivacy(typeAndLogin(name, password));
		Intent next = nextIntent(10000);
		assertNotNull("no screen after login", next);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	static JSONObject serverUser(String loginName) throws Exception {
		// The stub server changes this data from its own threads, so it is read under the same
		// lock the tests use elsewhere.
		synchronized (server.data()) {
			for (int i = 0; i < server.data().getJSONArray("users").length(); i++) {
				JSONObject user = server.data().getJSONArray("users").getJSONObject(i);
				if (loginName.equals(user.getString("loginName"))) {
					return user;
				}
			}
		}
		return null;
	}

	@Test
	public void rightPasswordStoresTheUserAndGoesOn() throws Exception {
		signIn("zhangsan", "Zs#2026");

		assertEquals(1001, SeuMobileUtil.getCurrentUser().getId());
		assertEquals("张三", SeuMobileUtil.getCurrentUser().getUserName());
		assertTrue(MainActivity.isLogin);
		PreferenceUtil pref = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("zhangsan", pref.queryPersistSysString("bid_user_name"));
		assertTrue(pref.queryPersistSysStringSet("jluzhUserName").contains("zhangsan"));
		// the calls after login reach the server with the new session
		Dao<Cluster, String> clusters = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getClusterDao();
		// The calls after login finish at different times, so this waits until the server has a
		// mobile for the user, at least two clusters are stored and msgVoiceConfig is set, or five
		// seconds pass.
		long end = System.currentTimeMillis() + 5000;
		while ((!serverUser("zhangsan").has("mobiles") || clusters.countOf() < 2
				|| pref.queryPersistUserString("msgVoiceConfig").isEmpty()) && System.currentTimeMillis() < end) {
			AppRun.loop(50);
		}
		// The first mobile the server recorded for the user must be the MD5 serial this device
		// computes.
		assertEquals(SeuMobileUtil.getUserSerialNoMd5(RuntimeEnvironment.getApplication()),
				serverUser("zhangsan").getJSONArray("mobiles").getString(0));
		assertEquals("0", pref.queryPersistUserString("msgVoiceConfig"));
		assertEquals(1, clusters.queryForId("301").getMsgToggle());
		assertEquals(0, clusters.queryForId("302").getMsgToggle());
	}

	@Test
	public void refusedLoginsShowTheReasonAndStoreNoUser() throws Exception {
		// An empty password is refused before any request: the toast is already there without
		// polling, and neither the tips nor any other screen is asked for.
		typeAndLogin("zhangsan", "");
		assertEquals("请输入正确的用户名或密码", ShadowToast.getTextOfLatestToast());
		assertNull("nothing may be asked for", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A wrong password does reach the server after the tips, and its answer comes back as the
		// toast.
		agreePrivacy(typeAndLogin("zhangsan", "wrong"));
		toastSays("用户名或密码错误，请重新输入");
		assertNull(SeuMobileUtil.getCurrentUser());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// lisi's password is right, but the server refuses a disabled account, so again no user is
		// stored.
		agreePrivacy(typeAndLogin("lisi", "Ls#2026"));
		toastSays("此账号已禁用");
		assertNull(SeuMobileUtil.getCurrentUser());
	}

	@Test
	public void dialogStyleLoginWhereUrlsPicksIt() throws Exception {
		// A static flag read when the login screen is started; it is reset in finally so it cannot
		// leak into other tests.
		Urls.IsUseDialogStyleLogin = 1;
		try {
			SeuMobileUtil.startLoginActivityForResult(org.robolectric.Robolectric.buildActivity(Activity.class).setup().get(), 3002);
			Activity login = AppRun.next();
			assertEquals(RelativelyLoginActivity.class, login.getClass());
			EditText password = (EditText) login.findViewById(R.id.password_login);
			((EditText) login.findViewById(R.id.username_login)).setText("zhangsan");
			// With the password still empty the login button stays disabled.
			assertFalse("an empty field can't be sent", login.findViewById(R.id.btn_login).isEnabled());
			// a touch on the form's own label keeps the dialog open (one outside the form closes it)
			int[] at = new int[2];
			login.findViewById(R.id.login_info).getLocationOnScreen(at);
			long t = android.os.SystemClock.uptimeMillis();
			// The touch lands one pixel inside the top-left corner of the form's label, inside the
			// form, so the dialog must stay open.
			login.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at[0] + 1, at[1] + 1, 0));
			assertFalse(login.isFinishing());

			password.setText("wrong");
			login.findViewById(R.id.btn_login).performClick();
			toastSays("用户名或密码错误，请重新输入");
			assertNull(SeuMobileUtil.getCurrentUser());

			password.setText("Zs#2026");
			login.findViewById(R.id.btn_login).performClick();
			// Waits up to five seconds for the dialog to finish itself after a good login.
			for (long end = System.currentTimeMillis() + 5000; !login.isFinishing() && System.currentTimeMillis() < end; ) {
				AppRun.loop(20);
			}
			assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
			assertEquals("zhangsan", SeuMobileUtil.getCurrentUser().getLoginName());
			assertTrue(MainActivity.isLogin);

			// where the build logs in with a code: the one the server sends fills its field
			Urls.UseCode = 1;
			signedOut();
			SeuMobileUtil.startLoginActivityForResult(org.robolectric.Robolectric.buildActivity(Activity.class).setup().get(), 3002);
			Activity byCode = AppRun.next();
			EditText code = (EditText) byCode.findViewById(R.id.password_login);
			((EditText) byCode.findViewById(R.id.username_login)).setText("13800000001");
			byCode.findViewById(R.id.login_code_get).performClick();
			for (long end = System.currentTimeMillis() + 5000; code.length() == 0 && System.currentTimeMillis() < end; ) {
				AppRun.loop(20);
			}
			synchronized (server.data()) {
				// serverUser takes the same lock again inside this block, which Java's reentrant
				// monitors allow; the field must hold exactly the code the server stored for
				// zhangsan.
				assertEquals(serverUser("zhangsan").getString("smsCode"), code.getText().toString());
			}
			byCode.findViewById(R.id.btn_login).performClick();
			for (long end = System.currentTimeMillis() + 5000; !byCode.isFinishing() && System.currentTimeMillis() < end; ) {
				AppRun.loop(20);
			}
			assertEquals(Activity.RESULT_OK, shadowOf(byCode).getResultCode());
			assertEquals("zhangsan", SeuMobileUtil.getCurrentUser().getLoginName());
		} finally {
			Urls.IsUseDialogStyleLogin = 0;
			Urls.UseCode = 0;
		}
	}

	@Test
	public void codeLoginTakesTheServersCodeAndRefusesAWrongOne() throws Exception {
		LoginActivity login = AppRun.launch(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
				.putExtra("toClass", MainActivity.class.getName()));
		// The title's right-hand view is tapped first; after that the password field receives the
		// SMS code.
		login.findViewById(R.id.title_rightTv).performClick();
		EditText name = (EditText) login.findViewById(R.id.username_login);
		EditText code = (EditText) login.findViewById(R.id.password_login);
		name.setText("13800000001");
		// The keyboard's next action must not finish or leave the screen.
		name.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertFalse("the keyboard's action key keeps the login screen", login.isFinishing());
		assertTrue(AppRun.tap(login.getWindow().getDecorView(), "获取验证码"));
		for (long end = System.currentTimeMillis() + 5000; code.length() == 0 && System.currentTimeMillis() < end; ) {
			AppRun.loop(20);
		}
		String sent;
		synchronized (server.data()) {
			sent = serverUser("zhangsan").getString("smsCode");
		}
		assertEquals(sent, code.getText().toString());

		// Prefixing "x" gives a code that surely differs from the one sent.
		code.setText("x" + sent);
		login.findViewById(R.id.btn_login).performClick();
		// The test expects the tips screen again before each tap here, and agreePrivacy asserts
		// that it was asked for.
		agreePrivacy(login);
		toastSays("用户名或密码错误，请重新输入");
		assertNull(SeuMobileUtil.getCurrentUser());

		code.setText(sent);
		login.findViewById(R.id.btn_login).performClick();
		agreePrivacy(login);
		assertEquals(MainActivity.class.getName(), nextIntent(10000).getComponent().getClassName());
		assertEquals("zhangsan", SeuMobileUtil.getCurrentUser().getLoginName());
	}

	@Test
	public void silentReloginKeepsTheSessionUntilTheServerRefuses() throws Exception {
		signIn("zhangsan", "Zs#2026");
		// a later start: the session cookie and the auth are gone, the user is stored
		LoginService.getInstance().clearAuth();
		SeuHttpClient.getClient().cookieStore().clear();

		final Boolean[] back = new Boolean[1];
		// The lambda writes into a one-slot array because it cannot assign a local; null means no
		// answer yet.
		LoginService.getInstance().checkAuth(success -> back[0] = success);
		for (long end = System.currentTimeMillis() + 5000; back[0] == null && System.currentTimeMillis() < end; ) {
			AppRun.loop(20);
		}
		assertEquals(Boolean.TRUE, back[0]);
		// The first cookie after the silent re-login is taken as the new session, and the server
		// must know it.
		Cookie session = SeuHttpClient.getClient().cookieStore().getCookies().get(0);
		synchronized (server.data()) {
			assertTrue(server.data().getJSONObject("sessions").has(session.getValue()));
		}
		// a call that needs login goes out with it
		final JSONObject[] answer = new JSONObject[1];
		RequestParams params = new RequestParams();
		// Marks this call as one that needs a logged-in session.
		params.setNeedLogin(true);
		SeuHttpClient.getClient().post(Urls.GROUP_GET_MSG_CONFIG, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				answer[0] = response;
			}
		});
		for (long end = System.currentTimeMillis() + 5000; answer[0] == null && System.currentTimeMillis() < end; ) {
			AppRun.loop(20);
		}
		// Result "1" with two entries, the same count as the two clusters stored after login.
		assertEquals("1", answer[0].getString("result"));
		assertEquals(2, answer[0].getJSONArray("data").length());

		// the server no longer knows this device's secret (password changed elsewhere)
		synchronized (server.data()) {
			// With the device's secret gone and the auth cleared, checkAuth must try a silent
			// re-login, which the server now refuses.
			serverUser("zhangsan").remove("serialKeys");
		}
		LoginService.getInstance().clearAuth();
		back[0] = null;
		LoginService.getInstance().checkAuth(success -> back[0] = success);
		for (long end = System.currentTimeMillis() + 5000; back[0] == null && System.currentTimeMillis() < end; ) {
			AppRun.loop(20);
		}
		// The refusal reports false, forgets the stored user and marks the app as kicked out and
		// no longer logged in.
		assertEquals(Boolean.FALSE, back[0]);
		assertNull(SeuMobileUtil.getCurrentUser());
		assertTrue(MainActivity.isKick);
		assertFalse(MainActivity.isLogin);
	}
}
