/*
 * Tests the friend-request conversation b:1 through DialogRequestActivity, with the PortalServer
 * also speaking XMPP. Other users act through server.xmpp().commandAs. The test accepts the seeded
 * request from 王五 into a chosen group with a note, refuses a request that arrives while the box is
 * open, and sees another user's answer to the user's own request. After each step the local
 * database and server.data() are checked, the latter while holding its lock. Dialogs, results and
 * toasts are read through Robolectric shadows.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.msg.friend.AcceptFriendRequestActivity;
import com.minonix.iportal.msg.friend.DealFriendRequestActivity;
import com.minonix.iportal.msg.friend.FriendRequestStateActivity;
import com.minonix.iportal.msg.friend.MsgGroupManageActivity;
import com.minonix.stub.PortalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The friend-request box (b:1): accept with a group and a note, refuse. */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestJobTest {

	private static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	@After
	public void offline() {
		// Runs after every test, failed or not, so the online sign-in from signInOnline never
		// carries over.
		LiveMessageJobTest.signOff(server);
	}

	/** The box's request rows as shown (the list's first row is its header). */
	static java.util.List<String> row(ListView list, int i) {
		// Adapter position i + 1 skips the header row. Each row is built fresh with a null
		// convertView, so it can be read even if it is not laid out.
		return MessagesTabTest.visibleTexts(list.getAdapter().getView(i + 1, null, list));
	}

	@Test
	public void acceptWithGroupAndNoteThenRefuseANewRequest() throws Exception {
		LiveMessageJobTest.signInOnline(server);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), DialogRequestActivity.class)
				.putExtra("userId", "u:1001").putExtra("targetId", "b:1").putExtra("targetName", "新朋友");
		ActivityController<DialogRequestActivity> box = Robolectric.buildActivity(DialogRequestActivity.class, open).setup();
		final ListView list = (ListView) box.get().findViewById(R.id.dialog_request_listview);
		// More than two adapter rows means the header plus at least two requests have loaded.
		LiveMessageJobTest.waitFor(() -> list.getAdapter().getCount() > 2);
		assertTrue(row(list, 0).toString(), row(list, 0).containsAll(java.util.Arrays.asList("王五", "请求添加你为好友(我是王五)", "接受")));

		// accept: into 同事, noted 老王
		list.getAdapter().getView(1, null, list).findViewById(R.id.item_dialog_request_accept).performClick();
		AcceptFriendRequestActivity accept = (AcceptFriendRequestActivity) AppRun.next();
		// Waits for the form to show its default group before opening the picker, which is started
		// for a result.
		LiveMessageJobTest.waitFor(() -> "我的好友".equals(((android.widget.TextView) accept.findViewById(R.id.user_group)).getText().toString()));
		accept.findViewById(R.id.user_group).performClick();
		Intent pick = shadowOf(accept).getNextStartedActivityForResult().intent;
		// The group picker is built by hand from the started intent and its result delivered back
		// with receiveResult; position 1 is 同事.
		Activity groups = Robolectric.buildActivity(MsgGroupManageActivity.class, pick).setup().get();
		ListView groupList = (ListView) groups.findViewById(R.id.group_select_listview);
		groupList.performItemClick(null, 1, 1);
		shadowOf(accept).receiveResult(pick, Activity.RESULT_OK, shadowOf(groups).getResultIntent());
		((EditText) accept.findViewById(R.id.user_remark)).setText("老王");
		accept.findViewById(R.id.title_rightTv).performClick();
		final DBHelper db = DBHelper.getInstance(accept);
		// waitFor returns the Friend row for user 1003 once the acceptance is stored locally.
		Friend friend = LiveMessageJobTest.waitFor(() -> db.getFriendDao().queryForFirst(
				db.getFriendDao().queryBuilder().where().eq("userId", 1003L).prepare()));
		assertEquals(31L, friend.getGroupId());
		assertEquals("老王", friend.getRemark());
		assertEquals("你们已经成为好友", ShadowToast.getTextOfLatestToast());
		// The request's chat row 6005 now has verify state 1.
		assertEquals("1", db.getChatDao().queryForId("6005").getImFriendVerifyState());
		synchronized (server.data()) {
			String friends = server.data().getJSONObject("friendGroups").toString();
			// Both sides change on the server: 同事 gets 1003 with the note 老王, and 1003's list, now
			// at version 2, holds 1001 with 王五's note 小张.
			assertTrue(friends, friends.contains("{\"id\":31,\"name\":\"同事\",\"sort\":1,\"isSystem\":\"0\",\"isBlackList\":\"0\",\"friends\":[{\"id\":6001,\"userId\":1003,\"noteName\":\"老王\"}]}"));
			assertTrue(friends, friends.contains("\"1003\":{\"version\":2,\"groups\":[{\"id\":-1,\"name\":\"我的好友\",\"sort\":0,\"isSystem\":\"1\",\"isBlackList\":\"0\",\"friends\":[{\"id\":6002,\"userId\":1001,\"noteName\":\"小张\"}]}]}"));
		}
		// Pausing and resuming reloads the box, whose first row then reads 已添加.
		box.pause().resume();
		LiveMessageJobTest.waitFor(() -> row(list, 0).contains("已添加"));
		assertTrue(row(list, 0).toString(), row(list, 0).contains("已添加"));

		// 赵六 asks while the box is open; refused with a reason
		synchronized (server.data()) {
			// The portal needs user 1004 on record before it can relay that user's request.
			server.data().getJSONArray("users").put(new JSONObject().put("userId", 1004).put("loginName", "zhaoliu").put("username", "赵六"));
		}
		// Sends an applyAddFriend from u:1004 to u:1001 while the box is open; the new request
		// becomes the first row.
		server.xmpp().commandAs("u:1004", "applyAddFriend", new JSONObject().put("targetUserId", "u:1001")
				.put("targetUserName", "张三").put("myReason", "一起打球").put("categoryId", -1).put("noteName", ""));
		LiveMessageJobTest.waitFor(() -> row(list, 0).contains("赵六"));
		list.performItemClick(null, 1, 1);
		DealFriendRequestActivity deal = (DealFriendRequestActivity) AppRun.next();
		deal.findViewById(R.id.refuse_friend_request).performClick();
		// Refusing asks for a reason in a dialog; confirming it sends the refusal.
		Dialog reason = ShadowDialog.getLatestDialog();
		((EditText) reason.findViewById(R.id.edittext_edit)).setText("不认识");
		reason.findViewById(R.id.plsBtnConfirm).performClick();
		LiveMessageJobTest.waitFor(() -> "好友请求拒绝成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("好友请求拒绝成功", ShadowToast.getTextOfLatestToast());
		synchronized (server.data()) {
			String messages = server.data().getJSONArray("messages").toString();
			// The refusal is stored as a disagree command that carries the reason typed.
			assertTrue(messages, messages.contains("\"im_friendVerifyCommand\":\"disagree\",\"im_fromUserId\":\"u:1001\",\"im_fromUserName\":\"张三\",\"im_myReason\":\"不认识\""));
		}

		// 孙七 takes up 张三's request: the answer shows in the box as added
		server.xmpp().commandAs("u:1001", "applyAddFriend", new JSONObject().put("targetUserId", "u:1005").put("categoryId", -1));
		server.xmpp().commandAs("u:1005", "acceptAddFriend", new JSONObject().put("targetUserId", "u:1001").put("categoryId", -1));
		LiveMessageJobTest.waitFor(() -> row(list, 0).contains("孙七"));
		assertEquals(java.util.Arrays.asList("孙七", "同意了你的好友请求", "已添加"), row(list, 0));
		// the answer's row opens the notice that says accepted
		list.performItemClick(null, 1, 1);
		Activity state = AppRun.next();
		assertTrue(state instanceof FriendRequestStateActivity);
		assertTrue(AppRun.texts(state.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("孙七", "对方同意了你的好友申请")));
		state.finish();
		// Drives the box through to destroy so it does not linger after the test.
		box.pause().stop().destroy();
	}
}
