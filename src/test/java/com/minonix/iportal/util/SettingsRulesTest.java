/*
 * Checks settings that the start and the screens read, against a fresh PortalServer started before
 * and stopped after each test. Urls.init reads the saved hosts when it is called, so every change
 * to them is followed by another init. PreferenceUtil is one shared instance whose user-scoped
 * stores follow the login_user value in the system store. DateUtil's windows are tested with fixed
 * millisecond values. Requests go through loopj's SyncHttpClient, so replies are read on the test
 * thread.
 */
package com.minonix.iportal.util;

import android.app.Application;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.minonix.stub.PortalServer;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules the start and the screens rest on: where Urls points, the per-user preference stores,
 * and DateUtil's refresh windows (a plain Application: these need none of the app's start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsRulesTest {

	private PortalServer server;
	private PreferenceUtil pref;

	@Before
	public void setUp() throws Exception {
		server = PortalServer.startForApp();
		pref = PreferenceUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void urlsFollowTheSettingThenTheSavedHosts() throws Exception {
		// With no host saved, both the init-config and the index-app addresses point at the test
		// server.
		Urls.init();
		assertTrue(Urls.URL_APP_INITCONFIG.startsWith(server.address() + "/"));
		assertTrue(Urls.Query_Index_App_URL.startsWith(server.address() + "/"));

		// With isFirst=1 the reply carries an empty version object; with isDebug=1 instead, client
		// 1.3.1 is offered newVersion 1.3.2.
		JSONObject reply = post(Urls.URL_APP_INITCONFIG, "deviceKey=d1&version=1.3.1&clientType=android&isFirst=1");
		assertEquals("1", reply.getString("result"));
		assertEquals(server.address(), reply.getJSONObject("data").getJSONObject("config").getString("host"));
		assertEquals("{}", reply.getJSONObject("data").getJSONObject("version").toString());
		assertEquals("1.3.2", post(Urls.URL_APP_INITCONFIG, "deviceKey=d1&version=1.3.1&clientType=android&isDebug=1")
				.getJSONObject("data").getJSONObject("version").getString("newVersion"));

		// Once a host is saved, the index-app address follows it while the init-config address
		// stays on the server, and the port after the colon in im_server becomes the XMPP port.
		pref.savePersistSys("host", "http://127.0.0.1:1/");
		pref.savePersistSys("im_server", "127.0.0.1:5333");
		Urls.init();
		assertEquals("http://127.0.0.1:1/mobile/queryIndexApp.mo", Urls.Query_Index_App_URL);
		assertTrue(Urls.URL_APP_INITCONFIG.startsWith(server.address() + "/"));
		assertEquals(5333, Urls.URL_IM_XMPP_PORT);
	}

	@Test
	public void userStoresFollowTheLoggedInUser() {
		// Saved while no user is logged in, so the value goes to the anonymous store.
		pref.savePersistSysHasDef("Get_Default_App_URL", "anonymous");
		pref.savePersistSys("login_user", "{\"userId\":7}");
		pref.savePersistUser("k", "seven");
		pref.saveCacheUser("t", 5L);
		// Saved again while user 7 is logged in: user 7 now holds 1 and the anonymous value is
		// left as it was.
		pref.savePersistSysHasDef("Get_Default_App_URL", "1");
		assertEquals("seven", pref.queryPersistUserString("k"));

		// Switching login_user to 8 hides user 7's values: strings read as "" and longs as 0.
		pref.savePersistSys("login_user", "{\"userId\":8}");
		assertEquals("", pref.queryPersistUserString("k"));
		assertEquals(0, pref.queryCacheUserLong("t"));
		assertEquals("", pref.queryPersistSysHasDefString("Get_Default_App_URL"));
		// Clearing login_user brings back the anonymous value.
		pref.savePersistSys("login_user", (String) null);
		assertEquals("anonymous", pref.queryPersistSysHasDefString("Get_Default_App_URL"));

		// After the key is cleared, even the anonymous store reads "".
		pref.clearValueByUserKey("Get_Default_App_URL");
		assertEquals("", pref.queryPersistSysHasDefString("Get_Default_App_URL"));
		// A long saved in the system store reads back as the string 2, and a set key that was
		// never saved gives an empty set.
		pref.savePersistSys("Init_Net_Config_Tag", 2L);
		assertEquals("2", pref.queryPersistSysString("Init_Net_Config_Tag"));
		assertTrue(pref.queryPersistSysStringSet("none").isEmpty());
	}

	@Test
	public void refreshWindowsExcludeTheirEndAndTheFuture() {
		// For a 240-minute window ending at now, a time 1 ms after the window's start is inside,
		// the exact start is outside, and 1 ms after now is outside too.
		long now = 1_000_000_000L;
		assertTrue(DateUtil.isInMinutes(now - 240 * 60_000L + 1, now, 240));
		assertFalse(DateUtil.isInMinutes(now - 240 * 60_000L, now, 240));
		assertFalse(DateUtil.isInMinutes(now + 1, now, 240));
		// 14 minutes before now is within fifteen minutes, 15 minutes after now is not, and time 0
		// is never within twenty.
		assertTrue(DateUtil.isInFifteenMinutes(now, now - 14 * 60_000L));
		assertFalse(DateUtil.isInFifteenMinutes(now, now + 15 * 60_000L));
		assertFalse(DateUtil.isInTwentyMinutes(0));
	}

	/** Posts the way the app does (loopj RequestParams), synchronously. */
	private static JSONObject post(String url, String form) throws Exception {
		// Splits the form at each & and each pair at its first =, so a value may itself contain =.
		// Success and failure both keep the body, so a failed request still parses if the server
		// sent JSON, while a missing body makes the JSONObject constructor throw.
		RequestParams params = new RequestParams();
		for (String pair : form.split("&")) {
			params.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		final String[] body = new String[1];
		new SyncHttpClient().post(url, params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int status, Header[] headers, String response) {
				body[0] = response;
			}

			@Override
			public void onFailure(int status, Header[] headers, String response, Throwable e) {
				body[0] = response;
			}
		});
		return new JSONObject(body[0]);
	}
}
