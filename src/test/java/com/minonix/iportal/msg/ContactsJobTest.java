/*
 * Drives the contacts screens under Robolectric against a PortalServer started once for the class,
 * signing in as zhangsan before each test. The helpers poll the UI. shown and open read and walk
 * directory levels by their ContactItem names. wangwuCard walks the directory down to one
 * contact's card. contactsTab stores a bottom bar and taps into the contacts tab. loggedInFrom
 * replays a login round trip with explicit Instrumentation lifecycle calls. Tests change
 * server.data() while holding its lock to make portal-side changes, then relaunch a screen to
 * check that the next load picks them up.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.BottomBar;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.my.SettingActivity;
import com.minonix.iportal.util.BottomBarUtil;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactItem;
import com.minonix.iportal.app.contact.PictureActivity;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddConfirmActivity;
import com.minonix.iportal.R;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The contacts tab and the organisation directory, favourite contacts, and a
 * contact's card with what it leads to, against the stand-in portal.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

	private static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	@Before
	public void signIn() throws Exception {
		// Robolectric gives each test a fresh application, so the upgrader is initialised for it
		// on every test, before the sign-in that uses it.
		Upgrader.init(RuntimeEnvironment.getApplication());
		LoginJobTest.signIn("zhangsan", "Zs#2026");
	}

	/** The names one directory level shows, once the sync has answered. */
	private static List<String> shown(ContactActivity contacts) throws Exception {
		ListView list = (ListView) contacts.findViewById(R.id.contact_listview);
		List<String> names = new ArrayList<String>();
		// Polls up to 100 times 50 ms, about five seconds, until the adapter has rows. The loop
		// stops after the first pass that reads any names, so none are read twice. If nothing ever
		// loads, the list comes back empty and the caller's assertion fails.
		for (int i = 0; i < 100 && names.isEmpty(); i++) {
			AppRun.loop(50);
			for (int j = 0; j < list.getAdapter().getCount(); j++) {
				names.add(((ContactItem) list.getAdapter().getItem(j)).getName());
			}
		}
		return names;
	}

	/**
	 * Clicks the row whose ContactItem name matches, passing a null view with the position as both
	 * position and id. It then lets the next level load and returns its names through shown.
	 */
	private static List<String> open(ContactActivity contacts, String name) throws Exception {
		ListView list = (ListView) contacts.findViewById(R.id.contact_listview);
		for (int j = 0; j < list.getAdapter().getCount(); j++) {
			if (name.equals(((ContactItem) list.getAdapter().getItem(j)).getName())) {
				list.performItemClick(null, j, j);
				AppRun.loop(200);
				return shown(contacts);
			}
		}
		// A missing name fails with the names that are shown, so the failure message says which
		// level the list is on.
		throw new AssertionError("not shown: " + name + " in " + shown(contacts));
	}

	@Test
	public void directoryFillsThenUpdates() throws Exception {
		// A new Intent with no extras opens the directory at its root.
		ContactActivity contacts = AppRun.launch(ContactActivity.class, new Intent());
		// the only top department opens on its own
		assertEquals(java.util.Arrays.asList("计算机学院", "图书馆"), shown(contacts));
		// searched from this level: everyone in the departments under it
		contacts.findViewById(R.id.title_rightTv).performClick();
		// The search screen started by the title's right button is taken as the next activity.
		Activity search = AppRun.next();
		ListView found = (ListView) search.findViewById(R.id.listView_sc);
		List<String> everyone = new ArrayList<String>();
		for (int i = 0; i < 100 && everyone.isEmpty(); i++) {
			AppRun.loop(50);
			// The search screen sets its adapter only once its data has arrived, so a null adapter
			// counts as nothing found yet and the poll goes on.
			for (int j = 0; found.getAdapter() != null && j < found.getAdapter().getCount(); j++) {
				everyone.add(((SearchContactActivity.SearchSimpleUser) found.getAdapter().getItem(j)).userName);
			}
		}
		search.finish();
		// Exactly three people: the user set under the current level, with no duplicates and
		// nobody from outside it.
		assertTrue(everyone.toString(), everyone.size() == 3 && everyone.containsAll(java.util.Arrays.asList("张三", "李四", "王五")));
		List<String> people = open(contacts, "计算机学院");
		assertTrue(people.toString(), people.contains("王五") && people.contains("张三"));

		// the portal adds 赵六 and renames 图书馆: the next load brings only these changes
		synchronized (server.data()) {
			// Changes to server.data() happen under its lock because the server thread reads the
			// same object. The contactVersion of 2 marks the new user as changed since the last
			// sync.
			server.data().getJSONArray("users").put(new JSONObject().put("userId", 1004).put("loginName", "zhaoliu")
					.put("username", "赵六").put("departmentId", "12").put("contactVersion", 2));
			// Index 2 of departments is the entry shown as 图书馆 above; its bumped contactVersion
			// makes the rename part of the next incremental load.
			server.data().getJSONArray("departments").getJSONObject(2).put("name", "图书与档案馆").put("contactVersion", 2);
		}
		contacts.finish();
		// Only a fresh launch triggers the next sync, so the old screen is finished and a new one
		// started.
		contacts = AppRun.launch(ContactActivity.class, new Intent());
		AppRun.loop(500);
		assertEquals(java.util.Arrays.asList("计算机学院", "图书与档案馆"), shown(contacts));
		people = open(contacts, "计算机学院");
		assertTrue(people.toString(), people.containsAll(java.util.Arrays.asList("王五", "张三", "赵六")));

		// its search keeps those the typed text finds: by name, or by phone with the match shown
		contacts.findViewById(R.id.title_rightTv).performClick();
		search = AppRun.next();
		found = (ListView) search.findViewById(R.id.listView_sc);
		// Waits until the search screen has its adapter, up to about five seconds, before counting
		// rows.
		for (int i = 0; i < 100 && found.getAdapter() == null; i++) {
			AppRun.loop(50);
		}
		assertEquals(3, found.getAdapter().getCount());
		((EditText) search.findViewById(R.id.searchtext_sc)).setText("赵");
		AppRun.loop(200);
		// A local match row shows the name, the login name and the department, in that order.
		assertEquals(java.util.Arrays.asList("赵六", "zhaoliu", "计算机学院"), AppRun.texts(found));
		// the portal's search shows its rows without a phone; the row reused for the next match shows its line
		assertTrue(AppRun.tap(search.getWindow().getDecorView(), "网络搜索"));
		for (int i = 0; i < 100 && !AppRun.texts(found).contains("加好友"); i++) {
			AppRun.loop(50);
		}
		assertEquals(java.util.Arrays.asList("赵六", "计算机学院", "加好友"), AppRun.texts(found));
		((EditText) search.findViewById(R.id.searchtext_sc)).setText("0003");
		AppRun.loop(200);
		assertEquals(java.util.Arrays.asList("王五", "13800000003 wangwu", "计算机学院"), AppRun.texts(found));
		search.finish();
	}

	/** 王五's card, opened from the directory's 计算机学院 once its fields have loaded. */
	private static ContactUserDetailActivity wangwuCard() throws Exception {
		// shown waits for the root level to load before open looks for 计算机学院 in it.
		ContactActivity contacts = AppRun.launch(ContactActivity.class, new Intent());
		shown(contacts);
		open(contacts, "计算机学院");
		ListView list = (ListView) contacts.findViewById(R.id.contact_listview);
		// Clicks every row named 王五 without breaking out of the loop. The card is whichever
		// activity starts next, waited for up to 2000 ms, and a further 1500 ms lets its fields
		// load.
		for (int j = 0; j < list.getAdapter().getCount(); j++) {
			if ("王五".equals(((ContactItem) list.getAdapter().getItem(j)).getName())) {
				list.performItemClick(null, j, j);
			}
		}
		ContactUserDetailActivity card = (ContactUserDetailActivity) AppRun.waitForNext(2000);
		AppRun.loop(1500);
		return card;
	}

	/** The main screen on its contacts tab (a bottom bar with 消息), as a user opens it. */
	static MainActivity contactsTab() throws Exception {
		// Saving a bottom bar of TYPE_MSG named 消息 gives MainActivity a messages tab. 联系人 is then
		// tapped inside that tab.
		BottomBar bar = new BottomBar();
		bar.setType(MainActivity.TYPE_MSG);
		bar.setName("消息");
		BottomBarUtil.save(bar);
		MainActivity main = AppRun.launch(MainActivity.class, new Intent());
		AppRun.loop(300);
		assertTrue(AppRun.tap(main.getWindow().getDecorView(), "联系人"));
		AppRun.loop(1500);
		return main;
	}

	/**
	 * Logs in on the login screen started from the main screen (stopped meanwhile, as the system does), hands
	 * the result back and opens 消息, then 联系人: the texts it shows; the main screen is left stopped.
	 */
	private static List<String> loggedInFrom(MainActivity main, Intent login) throws Exception {
		// Before the login screen starts, main is paused and stopped the way the system would do
		// it. Afterwards it is restarted, started, given the result and resumed, in the order
		// Android delivers an activity result.
		android.app.Instrumentation system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
		system.callActivityOnPause(main);
		system.callActivityOnStop(main);
		// The LoginActivity is built from the very intent main started, so the result goes back
		// against main's own request.
		Activity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		((EditText) screen.findViewById(R.id.username_login)).setText("zhangsan");
		((EditText) screen.findViewById(R.id.password_login)).setText("Zs#2026");
		screen.findViewById(R.id.btn_login).performClick();
		// Waits up to 250 × 20 ms, five seconds, for the login screen to finish after the server
		// answers.
		for (int i = 0; i < 250 && !screen.isFinishing(); i++) {
			AppRun.loop(20);
		}
		system.callActivityOnRestart(main);
		system.callActivityOnStart(main);
		// receiveResult matches the intent to the request main started, which is how both the
		// contacts tab's request and the 我的 fragment's request code are exercised.
		shadowOf(main).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		system.callActivityOnResume(main);
		AppRun.loop(300);
		assertTrue(AppRun.tap(main.getWindow().getDecorView(), "消息"));
		assertTrue(AppRun.tap(main.getWindow().getDecorView(), "联系人"));
		// Polls until the friend list shows its 我的好友 group, so the texts captured include the
		// loaded groups.
		for (int i = 0; i < 100 && !AppRun.texts(main.getWindow().getDecorView()).contains("我的好友"); i++) {
			AppRun.loop(50);
		}
		List<String> texts = AppRun.texts(main.getWindow().getDecorView());
		system.callActivityOnPause(main);
		system.callActivityOnStop(main);
		return texts;
	}

	/** Clicks the row that shows the text: the nearest view around it that takes clicks. */
	static boolean tapRow(View view, String text) {
		// Returns early when the subtree does not hold the text, so only branches that contain it
		// are searched.
		if (!AppRun.texts(view).contains(text)) {
			return false;
		}
		// Depth first: the innermost clickable view around the text wins. For a clickable row
		// holding a plain TextView with the text, the TextView has no listener and returns false,
		// so the row itself performs the click.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (tapRow(((ViewGroup) view).getChildAt(i), text)) {
				return true;
			}
		}
		// A view with the text but no click listener returns false, which passes the click up to
		// its nearest clickable ancestor.
		return view.hasOnClickListeners() && view.performClick();
	}

	/** A device app that takes the intent, as a dialler, SMS or mail app would. */
	private static void deviceApp(Intent intent) {
		// Registers a resolve entry for exactly this intent in the shadow package manager, so the
		// intent resolves to an activity when the card hands it off.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.device";
		info.activityInfo.name = "com.example.device.App";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	@Test
	public void cardShowsSharedFieldsAndSendsMessage() throws Exception {
		ContactUserDetailActivity card = wangwuCard();
		// Reads every text in the card's window, so each field shown anywhere on the card can be
		// checked.
		List<String> texts = AppRun.texts(card.getWindow().getDecorView());
		// shared to all, to the same department, to staff; the unshared signature stays out; not a friend
		assertTrue(texts.toString(), texts.contains("王五") && texts.contains("wangwu@school.example")
				&& texts.contains("138 0000 0003") && texts.contains("025-83790003") && texts.contains("加好友"));
		// A field the contact does not share must never reach the card.
		assertFalse(texts.toString(), texts.contains("不公开的签名"));

		// Waits out the one-second tap guard described in
		// contactsTabShowsFriendsByGroupThenUpdates before the next click.
		Thread.sleep(1000);
		card.findViewById(R.id.send_msg).performClick();
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DialogPersonActivity.class.getName(), chat.getComponent().getClassName());
		// The chat target is the user id 1003 with the u: prefix.
		assertEquals("u:1003", chat.getStringExtra("targetId"));

		// not a friend: 加好友 leads to the request form for this user
		Thread.sleep(1000);
		card.findViewById(R.id.add_friend).performClick();
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MsgFriendsAddConfirmActivity.class.getName(), add.getComponent().getClassName());
		// The request form receives the user id as a long extra.
		assertEquals(1003L, add.getLongExtra("userId", 0));
	}

	@Test
	public void cardOpensPictureCallSmsAndMail() throws Exception {
		ContactUserDetailActivity card = wangwuCard();
		card.findViewById(R.id.user_head).performClick();
		Activity picture = AppRun.next();
		assertTrue(picture instanceof PictureActivity);
		AppRun.loop(500);
		// PictureActivity's content has the image as its first child; a non-null drawable means
		// the picture loaded.
		ImageView shown = (ImageView) ((ViewGroup) picture.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(shown.getDrawable());

		// the mobile offers a call and a text message, the office phone a call
		assertTrue(tapRow(card.getWindow().getDecorView(), "138 0000 0003"));
		Activity popup = AppRun.next();
		assertEquals("callMsg", popup.getIntent().getStringExtra("type"));
		// Registered before the tap so the SMS intent resolves once the popup item is chosen.
		deviceApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:13800000003")));
		assertTrue(AppRun.tap(popup.getWindow().getDecorView(), "发送短信 13800000003"));
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("smsto:13800000003", sms.getDataString());
		// Choosing an item closes the popup.
		assertTrue(popup.isFinishing());
		assertTrue(tapRow(card.getWindow().getDecorView(), "025-83790003"));
		// The office phone row opens a popup of type call, which offers a call only.
		assertEquals("call", AppRun.next().getIntent().getStringExtra("type"));

		deviceApp(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:wangwu@school.example")));
		assertTrue(tapRow(card.getWindow().getDecorView(), "wangwu@school.example"));
		// Mail goes through a chooser; the mailto intent travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("mailto:wangwu@school.example",
				((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}

	/** The favourites' names GeneralContactActivity shows, once the server has answered. */
	private static List<String> favourites(GeneralContactActivity general) throws Exception {
		// Waits a fixed 800 ms with no polling. A slower answer leaves the list with its earlier
		// rows, or with none.
		AppRun.loop(800);
		ListView list = (ListView) general.findViewById(R.id.general_contact_listview);
		List<String> names = new ArrayList<String>();
		for (int j = 0; j < list.getAdapter().getCount(); j++) {
			names.add(((ContactItem) list.getAdapter().getItem(j)).getName());
		}
		return names;
	}

	@Test
	public void favouritesAddedFromDirectoryAndRemoved() throws Exception {
		// favor_top only starts GeneralContactActivity's intent; building it through a controller
		// from that intent lets the test pause and resume it later.
		contactsTab().findViewById(R.id.favor_top).performClick();
		ActivityController<GeneralContactActivity> general = Robolectric.buildActivity(GeneralContactActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		assertEquals(java.util.Arrays.asList("王五"), favourites(general.get()));

		// its add button opens the directory to pick from: 李四 of 图书馆
		general.get().findViewById(R.id.title_rightTv).performClick();
		// The add button opens ContactActivity as a picker. It walks to 图书馆, adds the first row
		// offering 添加, and checks that it turns into 已添加.
		ContactActivity picker = (ContactActivity) AppRun.next();
		shown(picker);
		open(picker, "图书馆");
		assertTrue(AppRun.tap(picker.getWindow().getDecorView(), "添加"));
		AppRun.loop(800);
		assertTrue(AppRun.texts(picker.getWindow().getDecorView()).contains("已添加"));
		picker.finish();
		// Pausing and resuming makes the favourites screen load its list again, now with the added
		// contact.
		general.pause().resume();
		assertEquals(java.util.Arrays.asList("王五", "李四"), favourites(general.get()));

		// a long press removes one, once confirmed
		ListView list = (ListView) general.get().findViewById(R.id.general_contact_listview);
		// Calls the long-click listener directly on position 1, the second favourite, which is 李四
		// here.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
		// dialog_but2 confirms the removal in the dialog it shows.
		AppRun.shownDialog().findViewById(R.id.dialog_but2).performClick();
		assertEquals(java.util.Arrays.asList("王五"), favourites(general.get()));
		synchronized (server.data()) {
			// Favourites are kept on the server per user id; for 1001 only 1003 remains.
			assertEquals("[1003]", server.data().getJSONObject("favoriteContacts").getJSONArray("1001").toString());
		}
		list.performItemClick(null, 0, 0);
		// Tapping a favourite starts an activity with the user's id in the long extra user.
		assertEquals(1003L, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getLongExtra("user", 0));
	}

	@Test
	public void contactsTabShowsFriendsByGroupThenUpdates() throws Exception {
		MainActivity main = contactsTab();
		List<String> texts = AppRun.texts(main.getWindow().getDecorView());
		// each group with its number of friends
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("我的好友", "1", "同事", "0")));
		// 张三 has no group-send role on the portal
		assertFalse(texts.contains("群发消息"));
		// Friend 5001 is already stored locally with its note.
		assertEquals("小李", DBHelper.getInstance(main).getFriendDao().queryForId(5001L).getRemark());

		// the portal adds 王五 to 同事: the next load brings the new list
		synchronized (server.data()) {
			// Bumping the user's group version to 2 tells the client its list changed. Group index
			// 1 is 同事, id 31 as checked below.
			JSONObject own = server.data().getJSONObject("friendGroups").getJSONObject("1001");
			own.put("version", 2).getJSONArray("groups").getJSONObject(1).getJSONArray("friends")
					.put(new JSONObject().put("id", 5002).put("userId", 1003).put("noteName", ""));
		}
		// Relaunching the tab loads the new list into the local Friend table.
		main = contactsTab();
		Friend added = DBHelper.getInstance(main).getFriendDao().queryForId(5002L);
		assertEquals(31L, added.getGroupId());
		assertEquals(1003L, added.getUserId());

		// signed out from the settings, 联系人 sends the user to log in, and the app stays there
		AppRun.launch(SettingActivity.class, new Intent()).findViewById(R.id.setting_logout).performClick();
		// Waits up to 3000 ms for the activity that the logout starts.
		AppRun.waitForNext(3000);
		main = contactsTab();
		// While signed out, the contacts tab starts LoginActivity instead of showing friends.
		Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// logged in there and back: 联系人 shows the search and the user's friends
		texts = loggedInFrom(main, login);
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("搜索", "我的好友", "1", "同事")));

		// signed out again, 联系人 opened, then logged in from 我的 (the fragment's request code): the same
		AppRun.launch(SettingActivity.class, new Intent()).findViewById(R.id.setting_logout).performClick();
		AppRun.waitForNext(3000);
		// A second bar, sorted after the messages bar, adds the 我的 tab.
		BottomBar mine = new BottomBar();
		mine.setId("mine");
		mine.setType(MainActivity.TYPE_MINE);
		mine.setName("我的");
		mine.setSort(1);
		BottomBarUtil.save(mine);
		main = contactsTab();
		// Drops the login intent that 联系人 started, so the next started intent comes from the 我的
		// fragment.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(AppRun.tap(main.getWindow().getDecorView(), "我的"));
		Thread.sleep(1000); // NoFastClickUtil refuses a tap within a second of the last
		assertTrue(AppRun.tap(main.getWindow().getDecorView(), "未登录，点击登录"));
		texts = loggedInFrom(main, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("搜索", "我的好友", "1", "同事")));
	}
}
