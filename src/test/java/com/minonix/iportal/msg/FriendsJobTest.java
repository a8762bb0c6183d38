package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.MoreOperationAboutFriendActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 13, jobs 4 to 6: a friend's actions, the friend groups, and searching, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobTest {

	private static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	@Before
	public void signIn() throws Exception {
		// the device starts the providers the manifest declares: Picasso's, for the cards' head pictures
		Robolectric.setupContentProvider(PicassoProvider.class, "com.minonix.iportal.com.squareup.picasso");
		Upgrader.init(RuntimeEnvironment.getApplication());
		LoginJobTest.signIn("zhangsan", "Zs#2026");
	}

	/** The id of the owner's server group that holds the user as a friend; null when none. */
	private static Long serverGroupOf(long owner, long userId) throws Exception {
		synchronized (server.data()) {
			JSONArray groups = server.data().getJSONObject("friendGroups").getJSONObject(String.valueOf(owner)).getJSONArray("groups");
			for (int i = 0; i < groups.length(); i++) {
				if (groups.getJSONObject(i).getJSONArray("friends").toString().contains("\"userId\":" + userId)) {
					return groups.getJSONObject(i).getLong("id");
				}
			}
			return null;
		}
	}

	/** Opens the group picker from the friend's "more" screen, picks the group, and hands its answer back. */
	private static void moveTo(Activity more, String group) throws Exception {
		more.findViewById(R.id.group_layout).performClick();
		Activity picker = AppRun.next();
		ListView list = (ListView) picker.findViewById(R.id.group_select_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (group.equals(((Group) list.getAdapter().getItem(i)).getName())) {
				list.performItemClick(null, i, 0);
			}
		}
		shadowOf(more).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		AppRun.loop(800);
	}

	/** A friend's card from the contacts tab: the group opened, the friend tapped. */
	private static ContactUserDetailActivity friendCard(String group, String shownName) throws Exception {
		MainActivity main = ContactsJobTest.contactsTab();
		ExpandableListView groups = (ExpandableListView) main.findViewById(R.id.listView);
		for (int i = 0; i < groups.getExpandableListAdapter().getGroupCount(); i++) {
			if (group.equals(((Group) groups.getExpandableListAdapter().getGroup(i)).getName())) {
				groups.performItemClick(null, i, i);
			}
		}
		AppRun.loop(500);
		assertTrue(AppRun.texts(main.getWindow().getDecorView()).toString(), ContactsJobTest.tapRow(main.getWindow().getDecorView(), shownName));
		ContactUserDetailActivity card = (ContactUserDetailActivity) AppRun.next();
		AppRun.loop(800);
		return card;
	}

	@Test
	public void friendMovedBlacklistedTakenBackAndDeleted() throws Exception {
		ContactUserDetailActivity card = friendCard("我的好友", "小李");
		card.findViewById(R.id.contactsomeone_moreoption_view).performClick();
		Activity more = AppRun.next();
		AppRun.loop(1500);
		assertTrue(AppRun.texts(more.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("小李", "我的好友")));

		moveTo(more, "同事");
		assertEquals(Long.valueOf(31), serverGroupOf(1001, 1002));
		assertEquals(31L, DBHelper.getInstance(more).getFriendDao().queryForId(5001L).getGroupId());
		moveTo(more, "黑名单");
		assertEquals(Long.valueOf(-10), serverGroupOf(1001, 1002));

		// out of the blacklist the friend comes back under a new entry
		moveTo(more, "我的好友");
		assertEquals(Long.valueOf(-1), serverGroupOf(1001, 1002));
		Friend back = DBHelper.getInstance(more).getFriendDao().queryBuilder().where().eq("userId", 1002L).queryForFirst();
		assertTrue(back.getId() != 5001L);
		assertEquals(-1L, back.getGroupId());
		assertTrue(AppRun.texts(more.getWindow().getDecorView()).contains("我的好友"));

		more.findViewById(R.id.delete_friend).performClick();
		AppRun.shownDialog().findViewById(R.id.dialog_but2).performClick();
		AppRun.loop(800);
		assertNull(serverGroupOf(1001, 1002));
		assertNull(DBHelper.getInstance(more).getFriendDao().queryForId(back.getId()));
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(more.isFinishing());
	}
}
