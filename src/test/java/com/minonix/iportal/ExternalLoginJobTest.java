/*
 * Drives the external login screen as another app would. The user is signed in and the card app
 * installed from the home page, then the screen is built with a calling package. The test reads
 * the result Intent and compares it with the code the server issued. The whole class shares the
 * server's data, so any change made to it is undone in a finally block.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.my.SettingActivity;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Another app (the campus card's, com.campus.card) starts api.LoginActivity for
 * result; the signed-in user allows it and the app gets the portal's signed answer for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalLoginJobTest {

	static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	/** Signs in; the home page installs the user's default apps, the campus card among them. */
	static void signedInWithTheCardApp() throws Exception {
		Upgrader.init(RuntimeEnvironment.getApplication());
		LoginJobTest.signIn("zhangsan", "Zs#2026");
		AppRun.launch(MainActivity.class, new Intent());
		// Polls up to 250 times at 20 ms each, about five seconds, until the home page's
		// default-app install adds the card package.
		for (int i = 0; i < 250 && AppOperationUtil.listEqPackage("com.campus.card").isEmpty(); i++) {
			AppRun.loop(20);
		}
		assertFalse(AppOperationUtil.listEqPackage("com.campus.card").isEmpty());
	}

	/** The other app's startActivityForResult, resolved against the manifest: the screen is open to other apps. */
	static com.minonix.iportal.api.LoginActivity calledBy(String packageName) {
		Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), com.minonix.iportal.api.LoginActivity.class.getName());
		// Resolving through the package manager checks the manifest: the screen must be exported
		// for another app to start it.
		assertTrue(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
		ActivityController<com.minonix.iportal.api.LoginActivity> controller = Robolectric.buildActivity(
				com.minonix.iportal.api.LoginActivity.class, intent);
		// The caller is set before setup, so onCreate already sees the calling package.
		shadowOf(controller.get()).setCallingActivity(new ComponentName(packageName, packageName + ".MainActivity"));
		return controller.setup().get();
	}

	static void waitFinished(Activity activity) throws Exception {
		// Waits up to about five seconds for the screen to finish itself with a result.
		for (int i = 0; i < 250 && !activity.isFinishing(); i++) {
			AppRun.loop(20);
		}
		assertTrue(activity.isFinishing());
	}

	static JSONObject issuedCode() throws Exception {
		synchronized (server.data()) {
			// The code is copied through toString while the lock is held, so the test keeps a
			// snapshot the server cannot change afterwards.
			return new JSONObject(server.data().getJSONObject("validCodes").getJSONObject("203_1001").toString());
		}
	}

	@Test
	public void anotherAppGetsThePortalsAnswer() throws Exception {
		signedInWithTheCardApp();
		com.minonix.iportal.api.LoginActivity auth = calledBy("com.campus.card");
		// The screen names the calling app by the name the portal lists for it.
		assertEquals("校园卡", ((TextView) auth.findViewById(R.id.external_login_app_text)).getText().toString());
		TextView allow = (TextView) auth.findViewById(R.id.btn_external_login);
		assertEquals("授权登录", allow.getText().toString());
		allow.performClick();
		waitFinished(auth);
		Intent answer = shadowOf(auth).getResultIntent();
		assertEquals("1001", answer.getStringExtra("iportal.uid"));
		assertEquals("张三", answer.getStringExtra("iportal.uname"));
		// The signature handed back is the one the server issued.
		assertEquals(issuedCode().getString("iportal.signature"), answer.getStringExtra("iportal.signature"));

		// Allowed once, the app is answered at once on its next call.
		com.minonix.iportal.api.LoginActivity again = calledBy("com.campus.card");
		// The screen is already finishing right after setup: the kept code answers the app with
		// the same signature.
		assertTrue(again.isFinishing());
		assertEquals(answer.getStringExtra("iportal.signature"), shadowOf(again).getResultIntent().getStringExtra("iportal.signature"));
	}

	@Test
	public void anExpiredCodeIsAskedAgainAndARefusalAnswersNothing() throws Exception {
		signedInWithTheCardApp();
		// Allowing once makes the server issue a code, whose nonce is then recorded.
		calledBy("com.campus.card").findViewById(R.id.btn_external_login).performClick();
		AppRun.loop(1000);
		String first = issuedCode().getString("iportal.nonce");

		// The kept code is a day old: a new one is asked for.
		PreferenceUtil pref = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
		JSONObject kept = new JSONObject(pref.queryCacheSysString("203_code_1001"));
		// Back-dates the kept code's timestamp by 86400 seconds. put changes kept in place, so
		// kept now holds the old timestamp.
		pref.saveCacheSys("203_code_1001", kept.put("iportal.timestamp", String.valueOf(System.currentTimeMillis() / 1000 - 86400)).toString());
		com.minonix.iportal.api.LoginActivity again = calledBy("com.campus.card");
		waitFinished(again);
		// A fresh code was issued, and its new nonce is what the app receives.
		assertNotEquals(first, issuedCode().getString("iportal.nonce"));
		assertEquals(issuedCode().getString("iportal.nonce"), shadowOf(again).getResultIntent().getStringExtra("iportal.nonce"));

		// The portal withdraws the app: no answer, and the app is taken off the device.
		JSONArray apps = server.data().getJSONArray("apps");
		Object card = null;
		synchronized (server.data()) {
			// Walks backwards so that removing an entry does not shift the entries still to visit;
			// card ends up holding the removed app.
			for (int i = apps.length() - 1; i >= 0; i--) {
				card = apps.getJSONObject(i).getInt("id") == 203 ? apps.remove(i) : card;
			}
		}
		try {
			// Restores the kept code, still back-dated, so the app has to ask the server again,
			// which no longer lists it.
			pref.saveCacheSys("203_code_1001", kept.toString());
			com.minonix.iportal.api.LoginActivity refused = calledBy("com.campus.card");
			AppRun.loop(1000);
			// Refused: the screen stays open with a toast, and the app is removed from the
			// device's list.
			assertFalse(refused.isFinishing());
			assertEquals("从服务器获取授权失败", ShadowToast.getTextOfLatestToast());
			assertTrue(AppOperationUtil.listEqPackage("com.campus.card").isEmpty());
		} finally {
			synchronized (server.data()) {
				// The app is put back so that later tests on the shared server still find it.
				apps.put(card);
			}
		}
	}

	@Test
	public void signedOutTheUserSignsInFirstAndAnUnknownAppIsRefused() throws Exception {
		// Signed out (from the settings), the user logs in from the screen, and the app is answered.
		signedInWithTheCardApp();
		AppRun.launch(SettingActivity.class, new Intent()).findViewById(R.id.setting_logout).performClick();
		// Waits for signing out to open the next screen.
		assertNotNull(LoginJobTest.nextIntent(5000));
		com.minonix.iportal.api.LoginActivity auth = calledBy("com.campus.card");
		// While signed out, the screen offers to log in first, and the tap opens the host's
		// LoginActivity.
		assertTrue(AppRun.tap(auth.getWindow().getDecorView(), "立即登录"));
		LoginActivity login = (LoginActivity) AppRun.next();
		((EditText) login.findViewById(R.id.username_login)).setText("zhangsan");
		((EditText) login.findViewById(R.id.password_login)).setText("Zs#2026");
		login.findViewById(R.id.btn_login).performClick();
		waitFinished(auth);
		// Once the user is logged in, the waiting screen answers the app and finishes.
		assertEquals("1001", shadowOf(auth).getResultIntent().getStringExtra("iportal.uid"));

		// An app the portal doesn't know: refused, and the screen stays.
		com.minonix.iportal.api.LoginActivity unknown = calledBy("com.unknown.game");
		// The unknown package is refused only after the tap, when the server is asked.
		assertTrue(AppRun.tap(unknown.getWindow().getDecorView(), "授权登录"));
		assertEquals("从服务器获取授权失败", ShadowToast.getTextOfLatestToast());
		assertFalse(unknown.isFinishing());
	}
}
