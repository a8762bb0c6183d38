/*
 * Drives the app's live XMPP message path end to end under Robolectric, against a PortalServer
 * started once for the class. Before each test, signInOnline waits for the persisted IM server
 * setting, signs in, and runs the recorded PersistentService starts by hand until the server
 * reports u:1001 online. After each test, signOff closes that connection again. The tests push
 * messages with server.xmpp().sendAs and then poll the database, views, notifications and online
 * status through waitFor, which runs AppRun.loop between checks. The static server is shared, so
 * whatever one test leaves on it is seen by the next.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.lock.ForceOfflineActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.service.xmpp.PersistentService;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Live messages over XMPP against the stand-in's XMPP side, and being kicked
 * offline by a login elsewhere.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveMessageJobTest {

	/**
	 * Started once in startServer and never replaced, so every test in the class talks to the same
	 * server.
	 */
	static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	@Before
	public void online() throws Exception {
		// A connection that never comes up fails the test here, before its body runs.
		signInOnline(server);
	}

	@After
	public void offline() {
		// Closing after each test means the next test's signInOnline waits for a fresh connection,
		// not one left over from the last test.
		signOff(server);
	}

	/**
	 * The start's client config (which names the XMPP side), 张三's login, and the XMPP service the
	 * login starts, run as the system runs it, until the stand-in has the connection.
	 */
	/**
	 * Signs the device's connection off. Smack 3.2's writer can miss its shutdown's wake-up and leave
	 * the stream open, with the reader holding what the close waits for: after a few seconds the
	 * stand-in cuts the connection, as a server does with a silent client.
	 */
	public static void signOff(PortalServer server) {
		// The watchdog sleeps 3 s and then takes the server's XMPP side down and up, which drops
		// the device's socket so that a stalled disconnect can return. If disconnect finishes
		// first, the interrupt sent below ends the sleep with InterruptedException, and the catch
		// exits without touching the server.
		Thread cut = new Thread(() -> {
			try {
				Thread.sleep(3000);
				server.xmpp().setDown(true);
				server.xmpp().setDown(false);
			} catch (Exception signedOff) {
				// closed in time
			}
		});
		cut.start();
		// The watchdog is started before this blocking call, so a close that stalls is broken
		// after about 3 s.
		XMPPManager.getInstance().disconnect();
		// Cancels the pending cut, so the server is not cycled after this device has already
		// signed off.
		cut.interrupt();
	}

	/**
	 * Wi-Fi and the upgrader are set up before the welcome screen launches. The loop below then
	 * polls "im_server" up to 250 times, with AppRun.loop(20) between polls, so that sign-in
	 * starts only once init has stored where the IM server is. If the value never fills, the loop
	 * gives up and sign-in goes ahead anyway.
	 */
	public static void signInOnline(PortalServer server) throws Exception {
		AppRun.onWifi();
		Upgrader.init(RuntimeEnvironment.getApplication());
		SudyActivity welcome = AppRun.launch(SudyActivity.class, new Intent());
		new InitUtil(welcome).init();
		PreferenceUtil prefs = PreferenceUtil.getInstance(welcome);
		for (int i = 0; i < 250 && prefs.queryPersistSysString("im_server").isEmpty(); i++) {
			AppRun.loop(20);
		}
		LoginJobTest.signIn("zhangsan", "Zs#2026");
		// Robolectric records service starts instead of running them, so without this step the
		// XMPP service that the login requested would never connect.
		runServices();
		assertTrue("connected", waitFor(() -> server.xmpp().isOnline("u:1001")));
	}

	/** Runs the XMPP service as the system does for each start the app asked for. */
	static void runServices() {
		Intent intent;
		// Drains every recorded start in order. Starts of other services are taken from the queue
		// and dropped, so a later call never replays an earlier start.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (PersistentService.class.getName().equals(intent.getComponent().getClassName())) {
				// Builds a new service for each matching intent and calls onStartCommand with
				// flags 0 and start id 1.
				Robolectric.buildService(PersistentService.class, intent).create().startCommand(0, 1);
			}
		}
	}

	/**
	 * Calls value once, then up to 500 more times with a 20 ms loop before each call, as long as
	 * the result is null or Boolean.FALSE. Any other result, Boolean or not, ends the wait at
	 * once. The last result is returned rather than failing, so callers assert on it. For example,
	 * a query that finds its row on the third call returns that Chat after two loops.
	 */
	static <T> T waitFor(java.util.concurrent.Callable<T> value) throws Exception {
		T result = value.call();
		for (int i = 0; i < 500 && (result == null || Boolean.FALSE.equals(result)); i++) {
			AppRun.loop(20);
			result = value.call();
		}
		return result;
	}

	/**
	 * Returns null when nothing was started, which keeps waitFor polling.
	 */
	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void messageArrivesInOpenChatConversationAndNotification() throws Exception {
		// The chat with u:1002 is in front, so a message from u:1002 must show in it and leave
		// that conversation at zero unread.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogPersonActivity.class)
				.putExtra("targetId", "u:1002").putExtra("targetName", "李四");
		ActivityController<DialogPersonActivity> chat = Robolectric.buildActivity(DialogPersonActivity.class, intent).setup();
		AppRun.loop(500);

		JSONObject sent = server.xmpp().sendAs("u:1002", "u:1001", 0, "下午开会", null);
		final DBHelper db = DBHelper.getInstance(chat.get());
		final String id = sent.getString("id");
		// The server's message id is the key of the Chat row, so this polls for exactly this
		// message to be saved.
		Chat stored = waitFor(() -> db.getChatDao().queryForId(id));
		assertEquals("下午开会", stored.getContent());
		assertEquals("u:1002", stored.getChatterId());
		AppRun.loop(300);
		assertTrue(AppRun.texts(chat.get().getWindow().getDecorView()).contains("下午开会"));
		List<Conversation> convs = db.getConversationDao().queryForEq("targetId", "u:1002");
		assertEquals("下午开会", convs.get(0).getMsgContent());
		assertEquals(0, convs.get(0).getUnReadCount());

		// on another screen: counted unread and notified on the chat channel
		chat.pause().stop();
		// With the chat stopped, MainActivity is in front, so a message from u:1003 must give a
		// notification and one unread.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		server.xmpp().sendAs("u:1003", "u:1001", 0, "周报交了吗", null);
		NotificationManager nm = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
		// Yields null while nothing is posted, which keeps waitFor polling. Otherwise it yields
		// the first notification.
		Notification note = waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0));
		assertEquals("CHAT", note.getChannelId());
		assertEquals(1, db.getConversationDao().queryForEq("targetId", "u:1003").get(0).getUnReadCount());

		// the app goes to the background when its last screen stops, and comes back to the front
		SeuMobileApplication.mFinalCount = 1; // this screen is the one left open (the sign-in's are closed)
		// Stopping this last counted screen is expected to close the XMPP connection. Restarting
		// the screen, then running the recorded service starts, must connect it again.
		main.pause().stop();
		assertTrue("disconnected", waitFor(() -> !server.xmpp().isOnline("u:1001")));
		main.restart().start().resume();
		runServices();
		assertTrue("connected again", waitFor(() -> server.xmpp().isOnline("u:1001")));
	}

	/** The messages a chat's list shows, oldest first. */
	static List<Chat> rows(ListView list) {
		// Adapter items that are not Chat are left out, so only messages count.
		List<Chat> rows = new ArrayList<Chat>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Chat) {
				rows.add((Chat) list.getAdapter().getItem(i));
			}
		}
		return rows;
	}

	/**
	 * Three races between saving an incoming message and the chat loading its rows. Each race
	 * asserts that the message is listed exactly once.
	 */
	@Test
	public void messageArrivingAsTheChatOpensShowsOnce() throws Exception {
		// stored before the chat resumes (waited for without running the main thread), its event, handed to the main
		// thread, delivered after, once the chat shows
		final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		final String id = server.xmpp().sendAs("u:1002", "u:1001", 0, "开会前看下材料", null).getString("id");
		// This wait uses Thread.sleep, not AppRun.loop, so the message is saved while the main
		// thread stays idle and its event is still queued when the chat is set up. The wait is at
		// most 250 × 20 ms.
		for (int i = 0; i < 250 && db.getConversationDao().queryForEq("lastMessageId", id).isEmpty(); i++) {
			Thread.sleep(20);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogPersonActivity.class)
				.putExtra("targetId", "u:1002").putExtra("targetName", "李四");
		ActivityController<DialogPersonActivity> chat = Robolectric.buildActivity(DialogPersonActivity.class, intent).setup();
		// shown once, also when the server's page has replaced the stored rows
		final ListView list = (ListView) chat.get().findViewById(R.id.dialogListView);
		// The check waits for a row with a preMessageId, so the count below runs against the
		// server's page and not the stored rows.
		waitFor(() -> rows(list).stream().anyMatch(row -> row.getPreMessageId() != null));
		assertEquals(1, rows(list).stream().filter(row -> id.equals(row.getId())).count());
		chat.pause().stop();

		// stored as the chat opens again, its event (the XMPP thread held before it posts it) delivered after the
		// server's page shows it: shown once too
		final String later;
		final ListView again;
		// The message is saved and the reopened chat lists it while the MessageSaveUtil class
		// monitor is held. The event is let through only when the block ends.
		synchronized (MessageSaveUtil.class) {
			later = server.xmpp().sendAs("u:1002", "u:1001", 0, "材料在群文件里", null).getString("id");
			waitFor(() -> db.getChatDao().queryForId(later));
			chat = Robolectric.buildActivity(DialogPersonActivity.class, intent).setup();
			again = (ListView) chat.get().findViewById(R.id.dialogListView);
			waitFor(() -> rows(again).stream().anyMatch(row -> later.equals(row.getId()) && row.getPreMessageId() != null));
		}
		// The conversation's lastMessageId turning to this id shows that the held step has
		// finished. The loop after it gives the event time to reach the list.
		waitFor(() -> !db.getConversationDao().queryForEq("lastMessageId", later).isEmpty());
		AppRun.loop(300);
		assertEquals(1, rows(again).stream().filter(row -> later.equals(row.getId())).count());
		chat.pause().stop();

		// stored while another screen shows, its event (handed to the main thread) delivered right after the chat
		// comes back and listens again, before the chat reads its newer rows: shown once
		final String back = server.xmpp().sendAs("u:1002", "u:1001", 0, "收到材料了吗", null).getString("id");
		for (int i = 0; i < 250 && db.getConversationDao().queryForEq("lastMessageId", back).isEmpty(); i++) {
			Thread.sleep(20);
		}
		// The extra 100 ms lets the saved message's event reach the main thread before the chat
		// restarts.
		Thread.sleep(100);
		chat.restart().start().resume();
		waitFor(() -> rows(again).stream().anyMatch(row -> back.equals(row.getId())));
		AppRun.loop(300);
		assertEquals(1, rows(again).stream().filter(row -> back.equals(row.getId())).count());
		chat.pause().stop();
	}

	/**
	 * Signs the same account in from another serial number over plain HTTP. The server must then
	 * force this device offline.
	 */
	@Test
	public void loginOnAnotherPhoneKicksThisOneOffline() throws Exception {
		HttpURLConnection login = (HttpURLConnection) new URL(server.address() + "/mobile/login.mo").openConnection();
		login.setDoOutput(true);
		// The body is form-encoded: %23 is '#' and %20 is a space, so the password matches the one
		// signInOnline uses.
		login.getOutputStream().write("username=zhangsan&password=Zs%232026&serialNo=another-phone&deviceName=Mate%2060"
				.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, login.getResponseCode());

		Intent kicked = waitFor(LiveMessageJobTest::nextStarted);
		assertEquals(ForceOfflineActivity.class.getName(), kicked.getComponent().getClassName());
		ForceOfflineActivity offline = AppRun.launch(ForceOfflineActivity.class, kicked);
		String tip = ((TextView) offline.findViewById(R.id.force_offline_tip_view)).getText().toString();
		// Only the start and end of the tip are fixed. The login time shown between them is not
		// checked.
		assertTrue(tip, tip.startsWith("您的账号于20") && tip.endsWith("在另一台Mate 60手机登录。"));
		offline.findViewById(R.id.relogin_view).performClick();
		assertEquals(LoginActivity.class.getName(), waitFor(LiveMessageJobTest::nextStarted).getComponent().getClassName());
		// After relogin is tapped, the device must no longer be online on the XMPP side.
		assertFalse(server.xmpp().isOnline("u:1001"));
	}

	@Test
	public void lostConnectionComesBackAndMessagesFlowAgain() throws Exception {
		// Taking the XMPP side down for a 500 ms loop drops the live connection. No service start
		// is run here, so the client has to reconnect on its own.
		server.xmpp().setDown(true);
		AppRun.loop(500);
		server.xmpp().setDown(false);
		assertTrue("reconnected", waitFor(() -> server.xmpp().isOnline("u:1001")));
		final String id = server.xmpp().sendAs("u:1003", "u:1001", 0, "还在吗", null).getString("id");
		final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		assertEquals("还在吗", waitFor(() -> db.getChatDao().queryForId(id)).getContent());
	}
}
