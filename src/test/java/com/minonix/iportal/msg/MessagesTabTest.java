/*
 * Checks the messages tab of MainActivity against the conversations the PortalServer serves: order
 * and unread badges after sync, which screen a tap opens, search by name, and a swipe delete that
 * reaches the list, the database and the server. Each test signs in first, and the tab exists
 * because a BottomBar of type TYPE_MSG is saved before MainActivity launches. The row helpers
 * create and bind view holders straight from the adapter, so rows scrolled out of view can still
 * be read and clicked. collect and text walk view trees to find what a row shows.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.BottomBar;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRequestActivity;
import com.minonix.iportal.util.BottomBarUtil;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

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
import java.util.Arrays;
import java.util.List;

/** The messages tab against the stand-in portal's messages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTabTest {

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

	/** A conversation row as the list builds it, shown on the screen or not. */
	@SuppressWarnings("unchecked")
	private static View row(RecyclerView list, int i) {
		// A new holder is created and bound outside the list's own layout, so a view exists for
		// any position, including ones never laid out on screen.
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
		adapter.bindViewHolder(holder, i);
		return holder.itemView;
	}

	private static List<String> texts(RecyclerView list, int i) {
		return visibleTexts(row(list, i));
	}

	/** The texts a view built for a list shows, attached to a window or not. */
	static List<String> visibleTexts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// Hidden subtrees are skipped whole, so a hidden badge adds no text.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out too, so an empty badge also counts as not shown.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private static Intent tapRow(RecyclerView list, int i) {
		row(list, i).findViewById(R.id.linearLayout1).performClick();
		// Clicks the row's linearLayout1 view and returns the next recorded activity start, or
		// null if the click started none.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The text view showing this text, shown on screen or not (a swipe menu waits beside its row). */
	public static TextView text(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = text(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void conversationsSyncOpenSearchAndDelete() throws Exception {
		BottomBar bar = new BottomBar();
		bar.setType(MainActivity.TYPE_MSG);
		bar.setName("消息");
		BottomBarUtil.save(bar);
		MainActivity main = AppRun.launch(MainActivity.class, new Intent());
		RecyclerView list = (RecyclerView) main.findViewById(R.id.msg_recy);
		// The rows arrive after the server sync, so this waits up to 100 rounds of 30 ms for four
		// of them.
		for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 4; i++) {
			AppRun.loop(30);
		}
		// newest first, with the unread counts the server keeps
		assertEquals(4, list.getAdapter().getItemCount());
		assertTrue(texts(list, 0).toString(), texts(list, 0).containsAll(Arrays.asList("新朋友", "请求添加你为好友", "1")));
		assertTrue(texts(list, 1).toString(), texts(list, 1).containsAll(Arrays.asList("李四", "记得带上实验数据", "1")));
		// The third row must not contain "1", meaning that conversation shows no unread count.
		assertTrue(texts(list, 2).toString(), texts(list, 2).contains("王五") && !texts(list, 2).contains("1"));
		assertTrue(texts(list, 3).toString(), texts(list, 3).containsAll(Arrays.asList("校园通知", "体检安排已发布", "1")));

		// a tap opens the screen of the conversation's kind
		Intent request = tapRow(list, 0);
		assertEquals(DialogRequestActivity.class.getName(), request.getComponent().getClassName());
		assertEquals("b:1", request.getStringExtra("targetId"));
		assertEquals(ContactNflsMsgActivity.class.getName(), tapRow(list, 3).getComponent().getClassName());

		// scrolled to it, a finger on a conversation's title opens its chat, which shows its messages
		list.scrollToPosition(1);
		assertTrue(AppRun.tap(list, "李四"));
		Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DialogPersonActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("u:1002", chat.getStringExtra("targetId"));
		ActivityController<DialogPersonActivity> opened = Robolectric.buildActivity(DialogPersonActivity.class, chat).setup();
		ListView messages = (ListView) opened.get().findViewById(R.id.dialogListView);
		for (int i = 0; i < 100 && !AppRun.texts(messages).contains("周五的组会改到下午三点"); i++) {
			AppRun.loop(30);
		}
		assertTrue(AppRun.texts(messages).toString(), AppRun.texts(messages).contains("周五的组会改到下午三点"));
		opened.pause().stop();

		// search by name
		assertTrue(AppRun.tap(main.findViewById(R.id.search_layout), "搜索"));
		MsgConversationSearchActivity search = (MsgConversationSearchActivity) AppRun.next();
		((EditText) search.findViewById(R.id.search_editText)).setText("王");
		AppRun.loop(300);
		ListView found = (ListView) search.findViewById(R.id.friend_search_listview);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		assertEquals("u:1003", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("targetId"));

		// swipe delete: gone here, in the database and on the server
		list.scrollToPosition(2);
		AppRun.loop(100);
		((SwipeMenuRecyclerView) list).smoothOpenRightMenu(2);
		AppRun.loop(500);
		View wangwu = null;
		// Keeps the last attached child that holds the text. If no child matches, wangwu stays
		// null.
		for (int i = 0; i < list.getChildCount(); i++) {
			wangwu = text(list.getChildAt(i), "王五") != null ? list.getChildAt(i) : wangwu;
		}
		wangwu.computeScroll(); // the frame that moves the menu in
		((View) text(wangwu, "删除").getParent()).performClick();
		DBHelper db = DBHelper.getInstance(main);
		// The delete completes after the click, so this polls until u:1003's conversation row is
		// gone. Its chat rows must then be gone as well.
		for (int i = 0; i < 100 && !db.getConversationDao().queryForEq("targetId", "u:1003").isEmpty(); i++) {
			AppRun.loop(30);
		}
		assertTrue(db.getConversationDao().queryForEq("targetId", "u:1003").isEmpty());
		assertTrue(db.getChatDao().queryForEq("chatterId", "u:1003").isEmpty());
		// Reads server.data() under its own monitor, the same lock the other tests take when they
		// read server state.
		synchronized (server.data()) {
			// The fourth message in the server's list must be the one from u:1003, as the next
			// line asserts, and it must carry u:1001 in deletedBy.
			JSONObject message = server.data().getJSONArray("messages").getJSONObject(3);
			assertEquals("u:1003", message.getString("from"));
			assertTrue(message.getJSONArray("deletedBy").toString().contains("u:1001"));
		}
		assertEquals(3, list.getAdapter().getItemCount());
	}
}
