package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.SearchContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.db.user.Group;
import com.minonix.iportal.msg.cluster.MsgCluster2MemberSearchActivity;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.msg.friend.GroupManageActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.msg.friend.FriendRequestStateActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddConfirmActivity;
import com.mobeta.android.dslv.DragSortListView;
import com.minonix.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A friend request and a remark (over XMPP), a friend's actions, the friend
 * groups, and searching people, friends and groups; with the rules they rest on (a blacklisted
 * friend, an empty search, a refused move, a refused request), against the stand-in portal.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsJobTest {

	private static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	@Before
	public void signIn() throws Exception {
		AppRun.startProviders();
		// signed in and online, as the XMPP commands of requests and remarks need
		LiveMessageJobTest.signInOnline(server);
		// each job starts from the portal's friends and groups as its data file has them
		JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/com/minonix/stub/portal.json")), "UTF-8"));
		synchronized (server.data()) {
			server.data().put("friendGroups", file.getJSONObject("friendGroups"));
			server.data().put("clusters", file.getJSONArray("clusters"));
		}
	}

	@After
	public void offline() {
		LiveMessageJobTest.signOff(server);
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
		assertTrue(AppRun.tap(more.getWindow().getDecorView(), "移动分组"));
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

	/** The names of the groups a list shows. */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((Group) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	/** Types the text into the shown group name dialog and confirms it. */
	private static void answer(String text) throws Exception {
		Dialog dialog = AppRun.shownDialog();
		((EditText) dialog.findViewById(R.id.edittext_edit)).setText(text);
		dialog.findViewById(R.id.plsBtnConfirm).performClick();
		AppRun.loop(800);
	}

	/** Confirms the shown confirm dialog. */
	static void confirm() throws Exception {
		AppRun.shownDialog().findViewById(R.id.dialog_but2).performClick();
		AppRun.loop(800);
	}

	/** The contacts tab once the portal has moved 李四 from 我的好友 to the group at this place (1 同事, 2 黑名单). */
	private static MainActivity contactsTabWithLisiIn(int group) throws Exception {
		synchronized (server.data()) {
			JSONArray groups = server.data().getJSONObject("friendGroups").getJSONObject("1001").getJSONArray("groups");
			groups.getJSONObject(group).getJSONArray("friends").put(groups.getJSONObject(0).getJSONArray("friends").remove(0));
		}
		return ContactsJobTest.contactsTab();
	}

	@Test
	public void groupsManagedAndFriendPickedFromAGroup() throws Exception {
		MainActivity main = contactsTabWithLisiIn(1);
		ExpandableListView tab = (ExpandableListView) main.findViewById(R.id.listView);
		tab.getOnItemLongClickListener().onItemLongClick(tab, null, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		GroupManageActivity manage = (GroupManageActivity) AppRun.next();
		DragSortListView list = (DragSortListView) manage.findViewById(R.id.group_listview);
		assertEquals(Arrays.asList("同事"), names(list));

		manage.findViewById(R.id.title_rightTv).performClick();
		answer("家人");
		list.performItemClick(null, 1, 0);
		answer("亲人");
		assertEquals(Arrays.asList("同事", "亲人"), names(list));
		// 同事 holds 李四: once confirmed he goes to the default group
		AppRun.loop(200);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (AppRun.texts(list.getChildAt(i)).contains("同事")) {
				list.getChildAt(i).findViewById(R.id.img_delete_group).performClick();
			}
		}
		confirm();
		assertEquals(Long.valueOf(-1), serverGroupOf(1001, 1002));
		assertEquals(-1L, DBHelper.getInstance(manage).getFriendDao().queryForId(5001L).getGroupId());
		manage.findViewById(R.id.title_rightTv).performClick();
		answer("同学");
		assertEquals(Arrays.asList("亲人", "同学"), names(list));

		// 同学 dragged to the top: leaving sends the order
		AppRun.loop(200);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, list.getWidth() / 2, 1, 0));
		assertEquals(Arrays.asList("同学", "亲人"), names(list));
		manage.onBackPressed();
		AppRun.loop(800);
		assertTrue(manage.isFinishing());
		synchronized (server.data()) {
			JSONArray groups = server.data().getJSONObject("friendGroups").getJSONObject("1001").getJSONArray("groups");
			assertEquals("[我的好友, 黑名单, 亲人, 同学]", names(groups, "name"));
			assertEquals("[0, 99, 2, 1]", names(groups, "sort"));
		}

		// forwarding a message: my friends, a group opened, a friend picked
		Chat chat = new Chat();
		chat.setContent("周五开会");
		Activity forward = AppRun.launch(DialogRefSelectConvActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DialogRefSelectConvActivity.class).putExtra("refChat", chat));
		assertTrue(AppRun.tap(forward.getWindow().getDecorView(), "我的好友"));
		Activity pick = AppRun.next();
		AppRun.loop(500);
		((ExpandableListView) pick.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		AppRun.loop(500);
		assertTrue(ContactsJobTest.tapRow(pick.getWindow().getDecorView(), "小李"));
		confirm();
		Intent chatWith = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("u:1002", chatWith.getStringExtra("targetId"));
		assertEquals("周五开会", ((Chat) chatWith.getSerializableExtra("refChat")).getContent());
		// or found by name, among this user's friends only: not a friend that another account left on the device
		Friend others = new Friend();
		others.setId(5201L);
		others.setUserId(1005L);
		others.setUserName("李明");
		others.setOwnerId(1003L);
		DBHelper.getInstance(pick).getFriendDao().create(others);
		assertTrue(AppRun.tap(pick.getWindow().getDecorView(), "搜索"));
		Activity search = AppRun.next();
		((EditText) search.findViewById(R.id.search_editText)).setText("李");
		ListView found = (ListView) search.findViewById(R.id.friend_search_listview);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		confirm();
		Intent chatFound = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("u:1002", chatFound.getStringExtra("targetId"));
		assertEquals("u:1001", chatFound.getStringExtra("userId"));
	}

	private static String names(JSONArray items, String key) throws Exception {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			names.add(items.getJSONObject(i).getString(key));
		}
		return names.toString();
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
		confirm();
		assertNull(serverGroupOf(1001, 1002));
		assertNull(DBHelper.getInstance(more).getFriendDao().queryForId(back.getId()));
		assertEquals(MainActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(more.isFinishing());
	}

	/** The contacts tab's search bar (the messages tab has one of the same id). */
	private static View contactsSearchBar(MainActivity main) {
		View view = main.findViewById(R.id.listView);
		while (view.findViewById(R.id.search_layout) == null) {
			view = (View) view.getParent();
		}
		return view.findViewById(R.id.search_layout);
	}

	/** The text of the latest toast. */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The class name of the next screen the app started, with its intent. */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Searches the portal from the add-friend screen the messages toolbar opens. */
	private static Activity addFriendSearch(MainActivity main, String keyword) throws Exception {
		main.findViewById(R.id.add_friend).performClick();
		Activity add = AppRun.next();
		((EditText) add.findViewById(R.id.friend_add_search_edit)).setText(keyword);
		add.findViewById(R.id.friend_add_search_btn).performClick();
		AppRun.loop(800);
		return add;
	}

	@Test
	public void peopleFriendsAndGroupsSearched() throws Exception {
		MainActivity main = ContactsJobTest.contactsTab();
		// the directory's search asks the portal, and offers to add a found person
		main.findViewById(R.id.conncat_top).performClick();
		Activity directory = AppRun.next();
		AppRun.loop(1500);
		directory.findViewById(R.id.title_rightTv).performClick();
		Activity people = AppRun.next();
		((EditText) people.findViewById(R.id.searchtext_sc)).setText("王");
		people.findViewById(R.id.remote_search_layout).performClick();
		AppRun.loop(800);
		ListView found = (ListView) people.findViewById(R.id.listView_sc);
		assertEquals(Arrays.asList("王五", "计算机学院"), AppRun.texts(found.getChildAt(0)).subList(0, 2));
		found.performItemClick(null, 0, found.getAdapter().getItemId(0));
		assertEquals(1003L, started().getLongExtra("user", 0));
		assertTrue(AppRun.tap(found.getChildAt(0), "加好友"));
		AppRun.loop(800);
		Intent request = started();
		assertEquals(MsgFriendsAddConfirmActivity.class.getName(), request.getComponent().getClassName());
		assertEquals(1003L, request.getLongExtra("userId", 0));

		// the contacts tab's search: friends and people of the directory at once
		assertTrue(AppRun.tap(contactsSearchBar(main), "搜索"));
		Activity search = AppRun.next();
		((EditText) search.findViewById(R.id.search_editText)).setText("李");
		AppRun.loop(200);
		assertEquals("[小李]", AppRun.texts(search.findViewById(R.id.friend_search_listview)).toString());
		assertTrue(AppRun.texts(search.findViewById(R.id.user_search_listview)).contains("李四"));
		((ListView) search.findViewById(R.id.friend_search_listview)).performItemClick(null, 0, 0);
		assertEquals(5001L, started().getLongExtra("user", 0));
		// a word that finds nobody: the lists found before are no longer shown
		((EditText) search.findViewById(R.id.search_editText)).setText("孙");
		assertFalse(search.findViewById(R.id.friend_search_listview).isShown());
		assertFalse(search.findViewById(R.id.user_search_listview).isShown());
		// four of 张三's groups hold 李四, once 群组 has brought them: three are listed, then 查看更多群组
		synchronized (server.data()) {
			JSONArray clusters = server.data().getJSONArray("clusters");
			for (String boxId : new String[]{"304", "305"}) {
				clusters.put(new JSONObject(clusters.getJSONObject(1).toString()).put("boxId", boxId));
			}
		}
		assertTrue(AppRun.tap(main.getWindow().getDecorView(), "群组"));
		Activity groups = AppRun.next();
		GroupChatJobTest.rows(groups, R.id.cluster_listview);
		groups.finish();
		((EditText) search.findViewById(R.id.search_editText)).setText("李四");
		assertTrue(AppRun.tap(search.getWindow().getDecorView(), "查看更多群组"));
		Intent moreGroups = started();
		assertEquals(MsgCluster2MemberSearchActivity.class.getName(), moreGroups.getComponent().getClassName());
		assertEquals("李四", moreGroups.getStringExtra("searchContent"));
		// its "more" for friends
		Activity friends = AppRun.launch(MsgFriendsSearchActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MsgFriendsSearchActivity.class).putExtra("searchContent", "李"));
		((ListView) friends.findViewById(R.id.friend_search_listview)).performItemClick(null, 0, 0);
		assertEquals("friend", started().getStringExtra("fromType"));

		// adding a friend from the messages toolbar
		Activity add = addFriendSearch(main, "王");
		assertTrue(AppRun.tap(add.getWindow().getDecorView(), "添加"));
		AppRun.loop(800);
		assertEquals(1003L, started().getLongExtra("userId", 0));
	}

	@Test
	public void blacklistedFriendEmptySearchAndRefusedMove() throws Exception {
		MainActivity main = contactsTabWithLisiIn(2);
		// nothing to look for, or nobody found
		Activity add = addFriendSearch(main, " ");
		assertEquals("请输入查找内容", toast());
		((EditText) add.findViewById(R.id.friend_add_search_edit)).setText("赵");
		add.findViewById(R.id.friend_add_search_btn).performClick();
		AppRun.loop(800);
		assertEquals("没有找到相关人员", toast());
		assertTrue(AppRun.tap(contactsSearchBar(main), "搜索"));
		Activity search = AppRun.next();
		// the notice is blank before a search and after a clear, 无结果 after each search without a hit
		assertTrue(AppRun.texts(search.findViewById(R.id.empty_friend_search)).isEmpty());
		((EditText) search.findViewById(R.id.search_editText)).setText("赵");
		assertTrue(search.findViewById(R.id.empty_friend_search).isShown());
		assertEquals(Arrays.asList("无结果"), AppRun.texts(search.findViewById(R.id.empty_friend_search)));
		search.findViewById(R.id.clear_sc).performClick();
		assertTrue(AppRun.texts(search.findViewById(R.id.empty_friend_search)).isEmpty());
		((EditText) search.findViewById(R.id.search_editText)).setText("赵");
		assertEquals(Arrays.asList("无结果"), AppRun.texts(search.findViewById(R.id.empty_friend_search)));
		Activity people = AppRun.launch(SearchContactActivity.class, new Intent());
		people.findViewById(R.id.remote_search_layout).performClick();
		assertEquals("请输入搜索内容", toast());

		// a blacklisted friend: adding asks first, the card offers adding, the remark stays
		((EditText) add.findViewById(R.id.friend_add_search_edit)).setText("李");
		add.findViewById(R.id.friend_add_search_btn).performClick();
		AppRun.loop(800);
		assertTrue(AppRun.tap(add.getWindow().getDecorView(), "添加"));
		AppRun.loop(800);
		assertTrue(AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("该人员已经在你的黑名单中，是否继续添加好友？"));
		confirm();
		assertEquals(MsgFriendsAddConfirmActivity.class.getName(), started().getComponent().getClassName());
		((ListView) add.findViewById(R.id.friend_add_listview)).performItemClick(null, 0, 0);
		ContactUserDetailActivity card = (ContactUserDetailActivity) AppRun.next();
		AppRun.loop(1000);
		assertTrue(AppRun.texts(card.getWindow().getDecorView()).contains("加好友"));
		card.findViewById(R.id.contactsomeone_moreoption_view).performClick();
		Activity more = AppRun.next();
		AppRun.loop(1500);
		more.findViewById(R.id.remark_layout).performClick();
		assertEquals("黑名单人员无法修改别名！", toast());

		// 李四 no longer has 张三 as a friend: taking him back is refused, a new request is needed
		synchronized (server.data()) {
			server.data().getJSONObject("friendGroups").getJSONObject("1002").getJSONArray("groups")
					.getJSONObject(0).getJSONArray("friends").remove(0);
		}
		moveTo(more, "我的好友");
		assertEquals(Long.valueOf(-10), serverGroupOf(1001, 1002));
		assertEquals(MsgFriendsAddActivity.class.getName(), started().getComponent().getClassName());

		// a remark is at most 8 characters
		Activity remark = AppRun.launch(ContactMarkEditActivity.class, new Intent().putExtra("userId", 1003L).putExtra("fromType", "user"));
		((EditText) remark.findViewById(R.id.mark_edit_text)).setText("计算机学院的王老师");
		remark.findViewById(R.id.title_rightTv).performClick();
		assertEquals("输入的长度超过最大长度", toast());
	}

	@Test
	public void friendRequestSentThenRefusedByTheOther() throws Exception {
		Activity add = addFriendSearch(ContactsJobTest.contactsTab(), "王");
		assertTrue(AppRun.tap(add.getWindow().getDecorView(), "添加"));
		AppRun.loop(800);
		Activity confirm = AppRun.next();
		assertTrue(AppRun.texts(confirm.getWindow().getDecorView()).containsAll(Arrays.asList("王五", "我是张三", "我的好友")));
		((EditText) confirm.findViewById(R.id.friend_confirm_reason)).setText("一起做项目");
		((EditText) confirm.findViewById(R.id.friend_confirm_remark)).setText("王老师");
		confirm.findViewById(R.id.title_rightTv).performClick();
		assertTrue(LiveMessageJobTest.waitFor(confirm::isFinishing));
		assertEquals("好友申请已发送", toast());
		JSONObject request;
		synchronized (server.data()) {
			JSONArray messages = server.data().getJSONArray("messages");
			request = messages.getJSONObject(messages.length() - 1);
		}
		assertEquals("b:1 u:1003", request.getString("from") + " " + request.getString("to"));
		assertEquals("{\"im_sysSubtype\":\"im_friendVerify\",\"im_friendVerifyCommand\":\"apply\",\"im_fromUserId\":\"u:1001\","
				+ "\"im_fromUserName\":\"张三\",\"im_myReason\":\"一起做项目\",\"im_friendVerifyState\":\"0\",\"im_categoryId\":-1,"
				+ "\"im_noteName\":\"王老师\"}", request.getJSONObject("attributes").toString());

		// 王五 refuses it: 张三's request box shows the refusal, which opens read-only
		server.xmpp().commandAs("u:1003", "rejectAddFriend", new JSONObject().put("targetUserId", "u:1001")
				.put("targetUserName", "张三").put("myReason", "不认识").put("messageId", request.getString("id")));
		Activity box = AppRun.launch(DialogRequestActivity.class, new Intent().putExtra("targetId", "b:1"));
		ListView list = (ListView) box.findViewById(R.id.dialog_request_listview);
		LiveMessageJobTest.waitFor(() -> FriendRequestJobTest.row(list, 0).contains("拒绝了你的好友请求(不认识)"));
		assertEquals(Arrays.asList("王五", "拒绝了你的好友请求(不认识)"), FriendRequestJobTest.row(list, 0));
		list.performItemClick(null, 1, 1);
		Activity state = AppRun.next();
		assertTrue(state instanceof FriendRequestStateActivity);
		assertTrue(AppRun.texts(state.getWindow().getDecorView()).containsAll(Arrays.asList("王五", "不认识", "对方拒绝了你的好友申请")));
	}

	/** Saves the remark in the editor the screen opened (request 3003) and hands its answer back. */
	private static void saveRemark(Activity screen, String remark) throws Exception {
		Activity edit = AppRun.next();
		((EditText) edit.findViewById(R.id.mark_edit_text)).setText(remark);
		edit.findViewById(R.id.title_rightTv).performClick();
		assertTrue(LiveMessageJobTest.waitFor(edit::isFinishing));
		shadowOf(screen).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	/** 张三's note name for 李四 on the portal. */
	private static String lisiNoteOnServer() throws Exception {
		synchronized (server.data()) {
			return server.data().getJSONObject("friendGroups").getJSONObject("1001").getJSONArray("groups")
					.getJSONObject(0).getJSONArray("friends").getJSONObject(0).getString("noteName");
		}
	}

	@Test
	public void remarkSavedFromTheCardAndTheFriendScreen() throws Exception {
		MainActivity main = ContactsJobTest.contactsTab();
		// the directory once opened holds 李四 locally
		main.findViewById(R.id.conncat_top).performClick();
		AppRun.next();
		AppRun.loop(1500);
		Activity add = addFriendSearch(main, "李");
		((ListView) add.findViewById(R.id.friend_add_listview)).performItemClick(null, 0, 0);
		ContactUserDetailActivity card = (ContactUserDetailActivity) AppRun.next();
		AppRun.loop(1000);
		assertTrue(AppRun.texts(card.getWindow().getDecorView()).containsAll(Arrays.asList("备注", "小李")));
		card.findViewById(R.id.set_mark_layout).performClick();
		saveRemark(card, "老李");
		assertTrue(AppRun.texts(card.getWindow().getDecorView()).contains("老李"));
		assertEquals("老李", DBHelper.getInstance(card).getUserDao().queryForId(1002L).getRemark());
		assertEquals("老李", lisiNoteOnServer());

		// the friend's screen from the card's "more" has it too, and changes it again
		card.findViewById(R.id.contactsomeone_moreoption_view).performClick();
		Activity more = AppRun.next();
		AppRun.loop(1500);
		assertTrue(AppRun.texts(more.getWindow().getDecorView()).contains("老李"));
		more.findViewById(R.id.remark_layout).performClick();
		saveRemark(more, "李老师");
		assertTrue(AppRun.texts(more.getWindow().getDecorView()).contains("李老师"));
		assertEquals("李老师", DBHelper.getInstance(card).getFriendDao().queryForId(5001L).getRemark());
		assertEquals("李老师", lisiNoteOnServer());
		// moved to another group on the same screen, the friend keeps it
		moveTo(more, "同事");
		assertEquals(31L, DBHelper.getInstance(card).getFriendDao().queryForId(5001L).getGroupId());
		assertEquals("李老师", DBHelper.getInstance(card).getFriendDao().queryForId(5001L).getRemark());
		more.onBackPressed();
		shadowOf(card).receiveResult(more.getIntent(), shadowOf(more).getResultCode(), shadowOf(more).getResultIntent());
		AppRun.loop(1000);
		assertTrue(AppRun.texts(card.getWindow().getDecorView()).contains("李老师"));
	}
}
