/*
 * Feeds chat messages into each push entry point the way the push SDK delivers them: JPush and
 * MiPush broadcasts, vivo's receiver, OPPO's service, and a notification start of WelcomeActivity.
 * It then checks the push table, the posted notification, the server's feedback count, and the
 * screen a tap opens. signIn saves a news bar and a messages bar so that MainActivity has a
 * messages tab. onMessagesTab counts the tab as shown when the add_friend view is visible.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.WelcomeActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.BottomBar;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.service.xmpp.OPushMessageService;
import com.minonix.iportal.util.BottomBarUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A message given to each push receiver as its SDK's stand-in hands it on (JPush,
 * MiPush, vivo, OPPO, Huawei), stored, notified, and opened from the notification; with the rules of
 * a repeated, a muted and an unreadable push.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

	private static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	@Before
	public void signIn() throws Exception {
		Upgrader.init(RuntimeEnvironment.getApplication());
		LoginJobTest.signIn("zhangsan", "Zs#2026");
		// Each bar uses its type as its id; news gets sort 0 and messages sort 1.
		String[][] bars = {{MainActivity.TYPE_NEWS, "新闻"}, {MainActivity.TYPE_MSG, "消息"}};
		for (int i = 0; i < bars.length; i++) {
			BottomBar bar = new BottomBar();
			bar.setId(bars[i][0]);
			bar.setType(bars[i][0]);
			bar.setName(bars[i][1]);
			bar.setSort(i);
			BottomBarUtil.save(bar);
		}
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A chat message from 王五 as the IM server writes it. */
	private static String chat(String id, String content, String attributes) {
		// The JSON is built by concatenation, so content and attributes go in raw. attributes must
		// already be JSON text, such as "{}" or "{\"im_mute\":1}".
		return "{\"id\":\"" + id + "\",\"from\":\"u:1003\",\"fromName\":\"王五\",\"to\":\"u:1001\",\"toName\":\"张三\","
				+ "\"content\":\"" + content + "\",\"contentType\":0,\"timeStamp\":1789000000000,\"attributes\":" + attributes + "}";
	}

	/** What JPush hands on: the custom message broadcast, with the message and its extras. */
	private static void jpush(String message, String extras) throws Exception {
		// Sent as a broadcast for the app's JPush receiver. The 800 ms loop lets storage and the
		// notification finish.
		app().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.putExtra(JPushInterface.EXTRA_MESSAGE, message).putExtra(JPushInterface.EXTRA_EXTRA, extras));
		AppRun.loop(800);
	}

	private static Notification notification() {
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Returns the first posted notification, or null, so assertNull checks that nothing was
		// posted.
		return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
	}

	/** Taps: the screen the pending intent starts, launched. */
	private static Activity open(PendingIntent intent) throws Exception {
		// send() only records the start, and AppRun.next gives the activity it launches.
		intent.send();
		return AppRun.next();
	}

	private static int feedbacks() throws Exception {
		synchronized (server.data()) {
			// Counts the feedback entries the server holds, or 0 while the key is missing.
			return server.data().has("pushFeedbacks") ? server.data().getJSONArray("pushFeedbacks").length() : 0;
		}
	}

	private static boolean onMessagesTab(Activity main) throws Exception {
		AppRun.loop(500);
		return main instanceof MainActivity && main.findViewById(R.id.add_friend) != null && main.findViewById(R.id.add_friend).isShown();
	}

	@Test
	public void jpushChatStoredNotifiedAndOpened() throws Exception {
		// extras is a JSON string nested inside JSON, hence the double escaping. This first push
		// must store the message, notify, and send one feedback.
		jpush(chat("m9001", "下午开会", "{}"), "{\"xmpptype\":0,\"extras\":\"{\\\"pushId\\\":\\\"p1\\\"}\"}");
		assertNotNull(DBHelper.getInstance(app()).getPushDao().queryForId("m9001"));
		Notification shown = notification();
		assertEquals("王五:下午开会", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(1, feedbacks());
		boolean told = false;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			// Searches every broadcast the app sent for FLAG_RECEIVER_PUSH with this message id in
			// its data.
			told |= EventListenerCall.FLAG_RECEIVER_PUSH.equals(sent.getAction()) && sent.getStringExtra("data").contains("m9001");
		}
		assertTrue(told);
		assertTrue(onMessagesTab(open(shown.contentIntent)));

		// the messages list cleared the notification; the same push again, a muted one and one
		// without its type show nothing
		jpush(chat("m9001", "下午开会", "{}"), "{\"xmpptype\":0}");
		assertEquals(1, feedbacks());
		jpush(chat("m9002", "静音消息", "{\"im_mute\":1}"), "{\"xmpptype\":0}");
		// A push without xmpptype is not stored at all, as the assertion on m9003 shows.
		jpush(chat("m9003", "没有类型", "{}"), "{}");
		assertNull(notification());
		assertNull(DBHelper.getInstance(app()).getPushDao().queryForId("m9003"));

		// a message with a link opens the link
		jpush(chat("m9004", "查看通知", "{}"), "{\"xmpptype\":0,\"extras\":\"{\\\"im_linkUrl\\\":\\\"https://notice.campus.example/1.htm\\\"}\"}");
		Activity link = open(notification().contentIntent);
		assertTrue(link instanceof MsgLinkUrlsActivity);
		assertEquals("https://notice.campus.example/1.htm", link.getIntent().getStringExtra("linkUrls"));
	}

	@Test
	public void vendorPushesStoredAndOpened() throws Exception {
		// MiPush: the arrival is stored; a tap opens the messages tab, or the link
		MiPushMessage arrived = new MiPushMessage();
		// MiPush extras carry xmpptype as a string and the whole message JSON under content.
		arrived.getExtra().put("xmpptype", "0");
		arrived.getExtra().put("content", chat("m9101", "小米推送", "{}"));
		app().sendBroadcast(new Intent(PushMessageReceiver.ACTION_ARRIVED).putExtra(PushMessageReceiver.EXTRA_MESSAGE, arrived));
		AppRun.loop(300);
		assertNotNull(DBHelper.getInstance(app()).getPushDao().queryForId("m9101"));
		app().sendBroadcast(new Intent(PushMessageReceiver.ACTION_CLICKED).putExtra(PushMessageReceiver.EXTRA_MESSAGE, arrived));
		AppRun.loop(300);
		assertTrue(onMessagesTab(AppRun.next()));
		// Adding im_linkUrl to the same message turns the next click into opening the link screen.
		arrived.getExtra().put("im_linkUrl", "https://notice.campus.example/2.htm");
		app().sendBroadcast(new Intent(PushMessageReceiver.ACTION_CLICKED).putExtra(PushMessageReceiver.EXTRA_MESSAGE, arrived));
		AppRun.loop(300);
		assertEquals("https://notice.campus.example/2.htm", AppRun.next().getIntent().getStringExtra("linkUrls"));

		// vivo: the registration id is kept; a tapped notification opens the messages tab
		app().sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION).putExtra(OpenClientPushMessageReceiver.EXTRA_REG_ID, "vivo-reg-1"));
		AppRun.loop(300);
		assertEquals("vivo-reg-1", PreferenceUtil.getInstance(app()).queryPersistSysString("PUSH_ID"));
		UPSNotificationMessage tapped = new UPSNotificationMessage();
		// Skip type 4 with the app's own address as skip content, which the tap is expected to
		// turn into the messages tab.
		tapped.setSkipType(4);
		tapped.setSkipContent("iportal://main");
		app().sendBroadcast(new Intent(OpenClientPushMessageReceiver.ACTION).putExtra(OpenClientPushMessageReceiver.EXTRA_NOTIFICATION, tapped));
		AppRun.loop(300);
		assertTrue(onMessagesTab(AppRun.next()));

		// OPPO: the pass-through message starts the push service (declared), which stores it
		assertNotNull(app().getPackageManager().getServiceInfo(new ComponentName(app(), OPushMessageService.class), 0));
		// The extra carries xmpptype and the message JSON together as one JSON string.
		Robolectric.buildService(OPushMessageService.class, new Intent().putExtra(OPushMessageService.EXTRA_CONTENT,
				new JSONObject().put("xmpptype", 0).put("content", chat("m9201", "OPPO推送", "{}")).toString())).create().startCommand(0, 1);
		assertNotNull(DBHelper.getInstance(app()).getPushDao().queryForId("m9201"));

		// Huawei: a tapped notification starts the app with showType 1; the start goes on to the messages tab
		AppRun.launch(WelcomeActivity.class, new Intent(app(), WelcomeActivity.class).putExtra("showType", "1"));
		// A dialog may come up on the start. Tapping its agree button lets the start carry on.
		if (AppRun.shownDialog() != null) {
			AppRun.tap(AppRun.shownDialog().getWindow().getDecorView(), "同意");
		}
		// Waits for the screen the start leads to, with 8000 as the limit, and fails with that
		// screen in the message if it is not the messages tab.
		Activity next = AppRun.waitForNext(8000);
		assertTrue(String.valueOf(next), onMessagesTab(next));
	}
}
