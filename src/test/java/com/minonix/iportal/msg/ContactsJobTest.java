package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.BottomBar;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.util.BottomBarUtil;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.app.contact.ContactItem;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Issue 13, jobs 1 and 2: the organisation directory and a contact's card, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

	private static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	@Before
	public void signIn() throws Exception {
		Upgrader.init(RuntimeEnvironment.getApplication());
		LoginJobTest.signIn("zhangsan", "Zs#2026");
	}

	/** The names one directory level shows, once the sync has answered. */
	private static List<String> shown(ContactActivity contacts) throws Exception {
		ListView list = (ListView) contacts.findViewById(R.id.contact_listview);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < 100 && names.isEmpty(); i++) {
			AppRun.loop(50);
			for (int j = 0; j < list.getAdapter().getCount(); j++) {
				names.add(((ContactItem) list.getAdapter().getItem(j)).getName());
			}
		}
		return names;
	}

	private static List<String> open(ContactActivity contacts, String name) throws Exception {
		ListView list = (ListView) contacts.findViewById(R.id.contact_listview);
		for (int j = 0; j < list.getAdapter().getCount(); j++) {
			if (name.equals(((ContactItem) list.getAdapter().getItem(j)).getName())) {
				list.performItemClick(null, j, j);
				AppRun.loop(200);
				return shown(contacts);
			}
		}
		throw new AssertionError("not shown: " + name);
	}

	@Test
	public void directoryFillsThenUpdates() throws Exception {
		ContactActivity contacts = AppRun.launch(ContactActivity.class, new Intent());
		// the only top department opens on its own
		assertEquals(java.util.Arrays.asList("计算机学院", "图书馆"), shown(contacts));
		List<String> people = open(contacts, "计算机学院");
		assertTrue(people.toString(), people.contains("王五") && people.contains("张三"));

		// the portal adds 赵六 and renames 图书馆: the next load brings only these changes
		synchronized (server.data()) {
			server.data().getJSONArray("users").put(new JSONObject().put("userId", 1004).put("loginName", "zhaoliu")
					.put("username", "赵六").put("departmentId", "12").put("contactVersion", 2));
			server.data().getJSONArray("departments").getJSONObject(2).put("name", "图书与档案馆").put("contactVersion", 2);
		}
		contacts.finish();
		contacts = AppRun.launch(ContactActivity.class, new Intent());
		AppRun.loop(500);
		assertEquals(java.util.Arrays.asList("计算机学院", "图书与档案馆"), shown(contacts));
		people = open(contacts, "计算机学院");
		assertTrue(people.toString(), people.containsAll(java.util.Arrays.asList("王五", "张三", "赵六")));
	}

	@Test
	public void cardShowsSharedFieldsAndSendsMessage() throws Exception {
		ContactActivity contacts = AppRun.launch(ContactActivity.class, new Intent());
		shown(contacts);
		open(contacts, "计算机学院");
		ListView list = (ListView) contacts.findViewById(R.id.contact_listview);
		for (int j = 0; j < list.getAdapter().getCount(); j++) {
			if ("王五".equals(((ContactItem) list.getAdapter().getItem(j)).getName())) {
				list.performItemClick(null, j, j);
			}
		}
		ContactUserDetailActivity card = (ContactUserDetailActivity) AppRun.waitForNext(2000);
		AppRun.loop(1500);
		List<String> texts = AppRun.texts(card.getWindow().getDecorView());
		// shared to all, to the same department, to staff; the unshared signature stays out; not a friend
		assertTrue(texts.toString(), texts.contains("王五") && texts.contains("wangwu@school.example")
				&& texts.contains("138 0000 0003") && texts.contains("025-83790003") && texts.contains("加好友"));
		assertFalse(texts.toString(), texts.contains("不公开的签名"));

		Thread.sleep(1000);
		card.findViewById(R.id.send_msg).performClick();
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DialogPersonActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("u:1003", chat.getStringExtra("targetId"));

		// not a friend: 加好友 leads to the request form for this user
		Thread.sleep(1000);
		card.findViewById(R.id.add_friend).performClick();
		Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(MsgFriendsAddConfirmActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(1003L, add.getLongExtra("userId", 0));
	}

	@Test
	public void contactsTabShowsFriendsByGroupThenUpdates() throws Exception {
		BottomBar bar = new BottomBar();
		bar.setType(MainActivity.TYPE_MSG);
		bar.setName("消息");
		BottomBarUtil.save(bar);
		MainActivity main = AppRun.launch(MainActivity.class, new Intent());
		AppRun.loop(300);
		assertTrue(AppRun.tap(main.getWindow().getDecorView(), "联系人"));
		AppRun.loop(1500);
		List<String> texts = AppRun.texts(main.getWindow().getDecorView());
		// each group with its number of friends
		assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("我的好友", "1", "同事", "0")));
		assertEquals("小李", DBHelper.getInstance(main).getFriendDao().queryForId(5001L).getRemark());

		// the portal adds 王五 to 同事: the next load brings the new list
		synchronized (server.data()) {
			JSONObject own = server.data().getJSONObject("friendGroups").getJSONObject("1001");
			own.put("version", 2).getJSONArray("groups").getJSONObject(1).getJSONArray("friends")
					.put(new JSONObject().put("id", 5002).put("userId", 1003).put("noteName", ""));
		}
		main = AppRun.launch(MainActivity.class, new Intent());
		AppRun.loop(300);
		assertTrue(AppRun.tap(main.getWindow().getDecorView(), "联系人"));
		AppRun.loop(1500);
		Friend added = DBHelper.getInstance(main).getFriendDao().queryForId(5002L);
		assertEquals(31L, added.getGroupId());
		assertEquals(1003L, added.getUserId());
	}
}
