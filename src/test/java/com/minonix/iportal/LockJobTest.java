/*
 * Drives the lock screens end to end under Robolectric, against the stub portal server that
 * LoginJobTest's class hooks start and keep in its static server field. Every test begins signed
 * in: signedIn resets the user, the auth and the cookies, then logs in through
 * LoginJobTest.signIn. The gesture pad is driven by draw, which turns dot numbers into touch
 * events at cell centres, and shown dialogs are read through shows. Robolectric records started
 * activities instead of running them, so each step takes the next Intent with
 * LoginJobTest.nextIntent and launches it by hand through AppRun where the flow goes on.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.lock.LockLoginActivity;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.my.SettingActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.GestureLockView;
import com.minonix.mobile.init.upgrader.Upgrader;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The gesture lock (set it, unlock with it, five wrong
 * patterns send the user to log in again), the kicked-offline screen, the fingerprint unlock turned
 * on in the settings, and the settings' logout, for a user signed in through LoginActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class LockJobTest {

	/**
	 * The server goes into LoginJobTest.server rather than a field of this class, because
	 * LoginJobTest's helpers such as serverUser read that static field.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		LoginJobTest.server = AppRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		LoginJobTest.server.stop();
	}

	/**
	 * Runs before every test. Upgrader is set up first, then the user, the auth and the HTTP
	 * cookies are cleared, so that no session from an earlier test survives into the login.
	 */
	@Before
	public void signedIn() throws Exception {
		Upgrader.init(RuntimeEnvironment.getApplication());
		SeuMobileUtil.clearCurrentUser();
		LoginService.getInstance().clearAuth();
		SeuHttpClient.getClient().cookieStore().clear();
		// signIn asserts that the privacy tips come first and that MainActivity follows within ten
		// seconds, so a failing login here fails every test in this class before its body runs.
		LoginJobTest.signIn("zhangsan", "Zs#2026");
	}

	/** Draws through the given dots (0-8, row by row) with one finger. */
	public static void draw(GestureLockView view, int... dots) {
		// Lets the main looper run 1100 ms of scheduled work first. Any delayed work that the view
		// or activity posted after the previous pattern has then run before the next pattern
		// starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		// The grid is a square of side min(width, height), centred in the view. For example, a
		// 900x1200 view gives cell 300, left (900-900)/2 = 0 and top (1200-900)/2 = 150.
		float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
		float left = (view.getWidth() - cell * 3) / 2, top = (view.getHeight() - cell * 3) / 2;
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < dots.length; i++) {
			// Dot d is in column d%3 and row d/3, at the centre of its cell. In the 900x1200
			// example, dot 5 is column 2, row 1, so x = 0+600+150 = 750 and y = 150+300+150 = 600.
			float x = left + cell * (dots[i] % 3) + cell / 2, y = top + cell * (dots[i] / 3) + cell / 2;
			// The first dot becomes the DOWN and every later dot a MOVE, so the path is one
			// continuous stroke. All events carry the same time t.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
			if (i == dots.length - 1) {
				// UP is sent at the last dot's position, after its own DOWN or MOVE, so a one-dot
				// pattern still gets a full DOWN/UP pair.
				view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
			}
		}
		// Runs whatever the UP posted, so the tip, the toast or the started activity is in place
		// by the time draw returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * True only while a dialog is showing and its window's view tree holds exactly this text.
	 */
	private static boolean shows(String text) {
		Dialog dialog = AppRun.shownDialog();
		return dialog != null && AppRun.texts(dialog.getWindow().getDecorView()).contains(text);
	}

	@Test
	public void gesturePatternIsSetThenUnlocksOrSendsToLogin() throws Exception {
		LockRegisterActivity register = AppRun.launch(LockRegisterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LockRegisterActivity.class));
		GestureLockView pad = (GestureLockView) register.findViewById(R.id.registerview);
		// The first drawing, 0-1-2-5 (the top row, then the right middle dot), moves the tip to
		// the confirmation prompt.
		draw(pad, 0, 1, 2, 5);
		assertEquals("确认解锁图案", ((TextView) register.findViewById(R.id.tip)).getText().toString());
		// A second drawing that differs only in its last dot is refused with a toast. Drawing
		// 0-1-2-5 again is then accepted, so the first pattern stays the one to confirm after a
		// mismatch.
		draw(pad, 0, 1, 2, 6);
		assertEquals("与上一次绘制图案不一致", ShadowToast.getTextOfLatestToast());
		draw(pad, 0, 1, 2, 5);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		// Success ends the screen with RESULT_OK and isOn true. It also stores JSON with openClose
		// 1 under a key made of gestureLock plus the current user's id, so each user has their own
		// pattern.
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertTrue(shadowOf(register).getResultIntent().getBooleanExtra("isOn", false));
		String key = "gestureLock" + SeuMobileUtil.getCurrentUserId();
		PreferenceUtil pref = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(1, new JSONObject(pref.queryPersistSysString(key)).getInt("openClose"));

		LockLoginActivity unlock = AppRun.launch(LockLoginActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), LockLoginActivity.class));
		pad = (GestureLockView) unlock.findViewById(R.id.loginView);
		// The wrong left column 0-3-6 reports four tries left, so the screen allows five in all.
		// The right pattern then starts MainActivity.
		draw(pad, 0, 3, 6);
		assertEquals("密码错误，还可以再试4次", ((TextView) unlock.findViewById(R.id.lock_log_tip_red)).getText().toString());
		draw(pad, 0, 1, 2, 5);
		assertEquals(MainActivity.class.getName(), LoginJobTest.nextIntent(1000).getComponent().getClassName());

		// A freshly launched lock screen starts the count again. Five wrong patterns in a row must
		// start LoginActivity within 5 s.
		unlock = AppRun.launch(LockLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LockLoginActivity.class));
		pad = (GestureLockView) unlock.findViewById(R.id.loginView);
		for (int i = 0; i < 5; i++) {
			draw(pad, 0, 3, 6);
		}
		Intent login = LoginJobTest.nextIntent(5000);
		assertNotNull(login);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The login Intent carries toClass and isGestureLock. The current user is cleared, and the
		// stored pattern is now the empty string rather than the JSON.
		assertEquals(MainActivity.class.getName(), login.getStringExtra("toClass"));
		assertTrue(login.getBooleanExtra("isGestureLock", false));
		assertNull(SeuMobileUtil.getCurrentUser());
		assertEquals("", pref.queryPersistSysString(key));

		// logging in again as the same user offers to set a new pattern
		LoginActivity again = AppRun.launch(LoginActivity.class, login);
		((EditText) again.findViewById(R.id.username_login)).setText("zhangsan");
		((EditText) again.findViewById(R.id.password_login)).setText("Zs#2026");
		// No privacy tips are answered here, unlike in LoginJobTest's refused logins, because this
		// name already logged in successfully in signedIn.
		again.findViewById(R.id.btn_login).performClick();
		String offered = "旧的手势密码已被清除，是否重新设置？";
		// The offer appears only after the server answers, so the test polls the shown dialog
		// every 20 ms for up to 5 s.
		for (long end = System.currentTimeMillis() + 5000; !shows(offered) && System.currentTimeMillis() < end; ) {
			AppRun.loop(20);
		}
		assertTrue(shows(offered));
		Dialog offer = AppRun.shownDialog();
		// Confirming the offer starts LockRegisterActivity with isGestureLock set.
		assertTrue(AppRun.tap(offer.getWindow().getDecorView(), "确定"));
		Intent set = LoginJobTest.nextIntent(1000);
		assertEquals(LockRegisterActivity.class.getName(), set.getComponent().getClassName());
		assertTrue(set.getBooleanExtra("isGestureLock", false));

		// the lock screen's entries: a forgotten pattern asks for the login again, an anonymous visit goes on signed out
		unlock = AppRun.launch(LockLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LockLoginActivity.class));
		// The forgot-pattern entry signs the user out as well as starting LoginActivity.
		assertTrue(AppRun.tap(unlock.getWindow().getDecorView(), "忘记手势密码"));
		assertEquals(LoginActivity.class.getName(), LoginJobTest.nextIntent(5000).getComponent().getClassName());
		assertNull(SeuMobileUtil.getCurrentUser());
		unlock = AppRun.launch(LockLoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LockLoginActivity.class));
		// The anonymous entry starts MainActivity. The user is already null from the step above.
		assertTrue(AppRun.tap(unlock.getWindow().getDecorView(), "匿名访问"));
		assertEquals(MainActivity.class.getName(), LoginJobTest.nextIntent(5000).getComponent().getClassName());
	}

	@Test
	public void kickedOfflineShowsWhereAndLogsInAgainOrExits() throws Exception {
		// startSelfActivity only starts an Intent. The test takes that Intent and launches it,
		// then checks that both the time and the device text appear in the tip.
		ForceOfflineActivity.startSelfActivity(RuntimeEnvironment.getApplication(), "2026-12-14 10:00", "HUAWEI P40");
		Activity offline = AppRun.launch(ForceOfflineActivity.class, LoginJobTest.nextIntent(500));
		assertEquals("您的账号于2026-12-14 10:00在另一台HUAWEI P40手机登录。",
				((TextView) offline.findViewById(R.id.force_offline_tip_view)).getText().toString());
		// Re-login starts LoginActivity with fromOffline set, sets the static MainActivity.isKick
		// and clears the user.
		offline.findViewById(R.id.relogin_view).performClick();
		Intent login = LoginJobTest.nextIntent(5000);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertTrue(login.getBooleanExtra("fromOffline", false));
		assertTrue(MainActivity.isKick);
		assertNull(SeuMobileUtil.getCurrentUser());

		LoginActivity again = AppRun.launch(LoginActivity.class, login);
		((EditText) again.findViewById(R.id.username_login)).setText("zhangsan");
		((EditText) again.findViewById(R.id.password_login)).setText("Zs#2026");
		again.findViewById(R.id.btn_login).performClick();
		// The test waits up to 5 s for LoginActivity to finish. It then checks that the stored
		// user is the server's id 1001 and that isKick has been reset.
		for (long end = System.currentTimeMillis() + 5000; !again.isFinishing() && System.currentTimeMillis() < end; ) {
			AppRun.loop(20);
		}
		assertEquals(1001, SeuMobileUtil.getCurrentUserId());
		assertFalse(MainActivity.isKick);

		offline = AppRun.launch(ForceOfflineActivity.class, new Intent(RuntimeEnvironment.getApplication(), ForceOfflineActivity.class));
		// Exit also clears the user and starts MainActivity.
		offline.findViewById(R.id.exit_view).performClick();
		assertEquals(MainActivity.class.getName(), LoginJobTest.nextIntent(5000).getComponent().getClassName());
		assertNull(SeuMobileUtil.getCurrentUser());
	}

	@Test
	public void settingsTurnFingerprintOnAndLogOut() throws Exception {
		// The shadow reports that hardware is present and one fingerprint is enrolled. Both are
		// needed for the setting to start authenticating.
		ShadowFingerprintManager reader = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
		reader.setIsHardwareDetected(true);
		reader.setDefaultFingerprints(1);
		SettingActivity settings = AppRun.launch(SettingActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class));
		settings.findViewById(R.id.setting_finger).performClick();
		// The shadow fires the success callback. The 50 ms loop lets the screen's follow-up work
		// run before the toast is read.
		reader.authenticationSucceeds();
		AppRun.loop(50);
		assertEquals("指纹解锁已开启", ShadowToast.getTextOfLatestToast());
		PreferenceUtil pref = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
		// Enabling stores the flag and the id (1001) of the user it was enabled for.
		assertTrue(pref.queryPersistSysBoolean(SeuMobileUtil.isFingerPassWord));
		assertEquals(1001, pref.queryPersistSysLong(SeuMobileUtil.fingerPwUserID));

		// Logout starts MainActivity with showType 2, clears the user and leaves the cookie store
		// empty.
		settings.findViewById(R.id.setting_logout).performClick();
		Intent next = LoginJobTest.nextIntent(5000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(2, MainActivity.showType);
		assertNull(SeuMobileUtil.getCurrentUser());
		assertTrue(SeuHttpClient.getClient().cookieStore().getCookies().isEmpty());
	}

	@Test
	public void fingerprintMatchGoesOnAndFailureRefuses() throws Exception {
		FingerprintManager manager = RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class);
		ShadowFingerprintManager reader = Shadow.extract(manager);
		reader.setIsHardwareDetected(true);
		reader.setDefaultFingerprints(1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FingerprintIdentificationActivity.class);

		AppRun.launch(FingerprintIdentificationActivity.class, intent);
		// One successful match starts MainActivity within 1 s.
		reader.authenticationSucceeds();
		Intent next = LoginJobTest.nextIntent(1000);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// The same Intent is launched again. Five failed matches leave the screen showing the
		// failure tip, and nextIntent returning null within 300 ms proves nothing was started.
		Activity finger = AppRun.launch(FingerprintIdentificationActivity.class, intent);
		for (int i = 0; i < 5; i++) {
			reader.authenticationFails();
		}
		AppRun.loop(100);
		assertEquals("指纹验证失败，请重试或使用密码登录", ((TextView) finger.findViewById(R.id.finger_tip)).getText().toString());
		assertNull(LoginJobTest.nextIntent(300));
	}
}
