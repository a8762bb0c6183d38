package com.minonix.iportal.msg;

import static com.minonix.iportal.msg.LiveMessageJobTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.msg.dialog.AllMsgActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogPictureActivity;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.stub.PortalServer;

import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/** The one-to-one chat against the stand-in's messages, XMPP side and files. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobTest {

	private static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	@Before
	public void online() throws Exception {
		LiveMessageJobTest.signInOnline(server);
	}

	/** The screens a test opened: left stopped, so a chat stops listening to the app's bus, which outlives each test. */
	private final ArrayList<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@After
	public void offline() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop();
		}
		LiveMessageJobTest.signOff(server);
	}

	private DialogPersonActivity open(String targetId, String name, Intent extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogPersonActivity.class)
				.putExtra("targetId", targetId).putExtra("targetName", name);
		if (extras != null) {
			intent.putExtras(extras);
		}
		ActivityController<DialogPersonActivity> screen = Robolectric.buildActivity(DialogPersonActivity.class, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	/** The server's newest message. */
	private static JSONObject lastOnServer() throws Exception {
		synchronized (server.data()) {
			JSONArray all = server.data().getJSONArray("messages");
			return all.getJSONObject(all.length() - 1);
		}
	}

	private static JSONObject onServer(String id) throws Exception {
		synchronized (server.data()) {
			JSONArray all = server.data().getJSONArray("messages");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("id").equals(id)) {
					return all.getJSONObject(i);
				}
			}
		}
		return null;
	}

	/** The chat rows as the screen builds them. */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (MessagesTabTest.visibleTexts(row).contains(text)) {
				return row;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The newest message a chat shows (its list's last row); null before any. */
	private static Chat newest(ListView list) {
		return (Chat) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
	}

	/** Long-presses a message and taps the entry at this place of its menu (复制, 转发, 删除). */
	private static void menu(ListView list, String text, int entry) {
		row(list, text).findViewById(R.id.dialog_content_view).performLongClick();
		tapTip(entry);
	}

	/** Taps the entry at this place of the tip bar shown last (entries 56 dp wide). */
	private static void tapTip(int entry) {
		View tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		float x = (entry + 0.5f) * 56 * tip.getResources().getDisplayMetrics().density;
		tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
	}

	private static File file(String name, Bitmap.CompressFormat format) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		if (format != null) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(format, 90, out);
		} else {
			out.write("课程安排".getBytes("UTF-8"));
		}
		out.close();
		return file;
	}

	@Test
	public void historySendAndMessageActions() throws Exception {
		final DialogPersonActivity chat = open("u:1002", "李四", null);
		final ListView list = (ListView) chat.findViewById(R.id.dialogListView);
		waitFor(() -> list.getAdapter().getCount() >= 3);
		// 李四's text, on the screen with a width beside his head
		assertTrue(waitFor(() -> {
			ArrayList<View> shown = new ArrayList<View>();
			list.findViewsWithText(shown, "记得带上实验数据", View.FIND_VIEWS_WITH_TEXT);
			return !shown.isEmpty() && AppRun.reachable(shown.get(0));
		}));
		row(list, "周五的组会改到下午三点");

		// text with a smiley
		((EditText) chat.findViewById(R.id.dialog_content)).setText("明白[s1]");
		chat.findViewById(R.id.dialog_voice_send).performClick();
		waitFor(() -> "明白[s1]".equals(lastOnServer().optString("content")));
		assertEquals("u:1002", lastOnServer().getString("to"));
		final DBHelper db = DBHelper.getInstance(chat);
		final String textId = lastOnServer().getString("id");
		assertEquals(2, waitFor(() -> db.getChatDao().queryForId(textId)).getDeliverStatus());
		CharSequence shown = ((TextView) row(list, "明白[s1]").findViewById(R.id.msg_dialog_detail_text)).getText();
		assertEquals(1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);

		// a picture, a file and a link, each sent as its kind
		shadowOf(chat).callOnActivityResult(1000, Activity.RESULT_OK,
				new Intent().putExtra("realUrl", file("photo.jpg", Bitmap.CompressFormat.JPEG).getPath()));
		waitFor(() -> lastOnServer().getInt("contentType") == 10);
		final JSONObject photo = lastOnServer();
		assertEquals(1, photo.getJSONArray("attachments").length());
		String docName = "2026学年春季学期计算机科学与技术专业全体本科生课程安排总表第二次修订版本.txt";
		ChatFile doc = new ChatFile();
		doc.setPath(file(docName, null).getPath());
		doc.setName(docName);
		ArrayList<ChatFile> docs = new ArrayList<ChatFile>();
		docs.add(doc);
		shadowOf(chat).callOnActivityResult(999, Activity.RESULT_OK, new Intent().putExtra("fileItemSelectList", docs));
		waitFor(() -> lastOnServer().getInt("contentType") == 12);
		assertTrue(lastOnServer().getString("content").contains(docName));
		// its long name on the screen, wider than its icon, with the user's head still on the screen
		assertTrue(waitFor(() -> {
			ArrayList<View> named = new ArrayList<View>();
			list.findViewsWithText(named, docName, View.FIND_VIEWS_WITH_TEXT);
			if (named.isEmpty()) {
				return false;
			}
			View title = named.get(0), row = title;
			while (row.getParent() != list) {
				row = (View) row.getParent();
			}
			View head = row.findViewById(R.id.msg_dialog_my);
			int[] at = new int[2];
			head.getLocationOnScreen(at);
			return AppRun.reachable(title) && title.getWidth() > row.findViewById(R.id.msg_dialog_detail_file_icon).getWidth()
					&& AppRun.reachable(head) && at[0] + head.getWidth() <= chat.getResources().getDisplayMetrics().widthPixels;
		}));
		shadowOf(chat).callOnActivityResult(5020, Activity.RESULT_OK, new Intent().putExtra("linkUrl", server.address() + "/pages/privacy"));
		waitFor(() -> lastOnServer().getInt("contentType") == 14);
		assertTrue(lastOnServer().getString("content"), lastOnServer().getString("content").contains("/pages/privacy"));

		// a voice note: hold to talk for over a second, with what the microphone gave the recorder;
		// a press that the screen takes over (cancel) records nothing
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		chat.findViewById(R.id.dialog_voice_send).performClick();
		View talk = chat.findViewById(R.id.dialog_voice_btn);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		assertTrue(waitFor(() -> !DialogPersonActivity.isRecording));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		Files.write(new File((String) ReflectionHelpers.getField(chat, "fullPath")).toPath(), new byte[] {1, 2, 3, 4});
		AppRun.loop(1200);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 1200, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor(() -> lastOnServer().getInt("contentType") == 11);
		int timeLength = new JSONObject(lastOnServer().getString("content")).getJSONObject("audio").getInt("timeLength");
		assertTrue(timeLength >= 1000);
		// its row shows the user's icon, after the length
		assertTrue(waitFor(() -> {
			ArrayList<View> lengths = new ArrayList<View>();
			list.findViewsWithText(lengths, String.format("%.1f", timeLength / 1000f), View.FIND_VIEWS_WITH_TEXT);
			for (View length : lengths) {
				View icon = ((View) length.getParent()).findViewById(R.id.msg_dialog_detail_sound_my);
				if (AppRun.reachable(length) && AppRun.reachable(icon) && icon.getLeft() >= length.getRight()) {
					return true;
				}
			}
			return false;
		}));

		// the picture opens in the viewer
		AppRun.loop(300);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Chat item = (Chat) list.getAdapter().getItem(i);
			if (item != null && item.getContentType() == 10) {
				list.getAdapter().getView(i, null, list).findViewById(R.id.dialog_content_view).performClick();
			}
		}
		Intent picture = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(DialogPictureActivity.class.getName(), picture.getComponent().getClassName());
		ActivityController<DialogPictureActivity> viewer = Robolectric.buildActivity(DialogPictureActivity.class, picture).setup();
		screens.add(viewer);
		// saved to the phone from where the chat keeps the picture this phone sent
		viewer.get().findViewById(R.id.function_bt).performClick();
		assertTrue(AppRun.tap(AppRun.next().getWindow().getDecorView(), "保存图片"));
		String saved = ShadowToast.getTextOfLatestToast();
		assertTrue(saved, new File(saved.substring(saved.indexOf('：') + 1)).length() > 0);
		// the same picture sent by 李四: viewed, then saved with the bytes the server holds
		final String received = server.xmpp().sendAs("u:1002", "u:1001", 10, photo.getString("content"), null).getString("id");
		int at = waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Chat item = (Chat) list.getAdapter().getItem(i);
				if (item != null && received.equals(item.getId())) {
					return i;
				}
			}
			return null;
		});
		// its row, as the screen builds it, shows the thumbnail the server holds
		String thumbId = new JSONObject(photo.getString("content")).getJSONObject("thumb").getString("resId");
		byte[] thumb = java.util.Base64.getDecoder().decode(server.data().getJSONObject("msgFiles").getJSONObject(thumbId).getString("content"));
		ImageView thumbnail = (ImageView) list.getAdapter().getView(at, null, list).findViewById(R.id.msg_dialog_detail_img);
		assertTrue(waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeByteArray(thumb, 0, thumb.length))));
		// on the screen, the picture alone (its time hidden, as the message before came within minutes), tapped where it shows
		View pictureRow = waitFor(() -> {
			View row = list.getChildAt(at - list.getFirstVisiblePosition());
			return row != null && AppRun.reachable(row.findViewById(R.id.msg_dialog_detail_img)) ? row : null;
		});
		assertNotNull("picture not shown", pictureRow);
		assertEquals(new ArrayList<String>(), AppRun.texts(pictureRow));
		View shownPicture = pictureRow.findViewById(R.id.msg_dialog_detail_img);
		Rect where = new Rect();
		shownPicture.getDrawingRect(where);
		list.offsetDescendantRectToMyCoords(shownPicture, where);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, where.centerX(), where.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, where.centerX(), where.centerY(), 0));
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(DialogPictureActivity.class.getName(), opened.getComponent().getClassName());
		viewer = Robolectric.buildActivity(DialogPictureActivity.class, opened).setup();
		screens.add(viewer);
		View loading = viewer.get().findViewById(R.id.progressbar);
		waitFor(() -> loading.getVisibility() == View.GONE);
		viewer.get().findViewById(R.id.function_bt).performClick();
		assertTrue(AppRun.tap(AppRun.next().getWindow().getDecorView(), "保存图片"));
		saved = ShadowToast.getTextOfLatestToast();
		String resId = photo.getJSONArray("attachments").getString(0);
		assertArrayEquals(java.util.Base64.getDecoder().decode(server.data().getJSONObject("msgFiles").getJSONObject(resId).getString("content")),
				Files.readAllBytes(new File(saved.substring(saved.indexOf('：') + 1)).toPath()));

		// copy, then forward to 王五, then delete
		menu(list, "明白[s1]", 0);
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("明白[s1]", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		server.xmpp().sendAs("u:1003", "u:1001", 0, "在吗", null);
		waitFor(() -> !db.getConversationDao().queryForEq("targetId", "u:1003").isEmpty());
		menu(list, "明白[s1]", 1);
		DialogRefSelectConvActivity select = (DialogRefSelectConvActivity) AppRun.next();
		final ListView convs = (ListView) select.findViewById(R.id.ref_msg_select_conv_listview);
		waitFor(() -> convs.getAdapter().getCount() > 1);
		for (int i = 0; i < convs.getAdapter().getCount(); i++) {
			if ("u:1003".equals(((com.minonix.iportal.db.msg.Conversation) convs.getAdapter().getItem(i)).getTargetId())) {
				convs.performItemClick(null, i, i);
			}
		}
		assertTrue(AppRun.tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发送"));
		Intent forward = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("u:1003", forward.getStringExtra("targetId"));
		open("u:1003", "王五", forward);
		waitFor(() -> "u:1003".equals(lastOnServer().getString("to")));
		assertEquals("明白[s1]", lastOnServer().getString("content"));
		// again, from a picker with more conversations than the window holds: to a group or a friend
		menu(list, "明白[s1]", 1);
		DialogRefSelectConvActivity again = (DialogRefSelectConvActivity) AppRun.next();
		ListView more = (ListView) again.findViewById(R.id.ref_msg_select_conv_listview);
		waitFor(() -> more.getAdapter().getCount() > 3);
		for (String entry : new String[] {"我的群组", "我的好友"}) {
			assertTrue(entry, AppRun.tap(again.getWindow().getDecorView(), entry));
			Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals("明白[s1]", ((Chat) picker.getSerializableExtra("refChat")).getContent());
		}

		menu(list, "明白[s1]", 2);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> db.getChatDao().queryForId(textId) == null);
		assertEquals("[\"u:1001\"]", onServer(textId).getJSONArray("deletedBy").toString());

		// a box's app message: tapped, it is set read on the server (read receipt)
		final String notice = server.xmpp().sendAs("b:5", "u:1001", 20, "<mix>期末考试安排已发布</mix>",
				new JSONObject().put("im_unReadStyle", "app")).getString("id");
		// opened once its arrival is through (stored with its conversation, then handed to the screens shown), so
		// its arrival neither stores it again after the tap nor adds it to the box
		waitFor(() -> !db.getConversationDao().queryForEq("targetId", "b:5").isEmpty());
		AppRun.loop(100);
		// the server kept busy (its data held) while the box opens: it answers the box's history, unread, once the
		// stored notice shows
		final ListView boxList;
		final Chat stored;
		synchronized (server.data()) {
			boxList = (ListView) open("b:5", "教务通知", null).findViewById(R.id.dialogListView);
			stored = waitFor(() -> newest(boxList));
		}
		// tapped before the app has that answer
		for (int i = 0; i < 250 && !onServer(notice).optBoolean("seen"); i++) {
			Thread.sleep(20);
		}
		// the history's rows, stored, replace the ones shown first: the notice stays read
		tapStaysRead(boxList, notice, stored);

		// the web pages of messages: a message's links, all messages
		Intent links = new Intent(RuntimeEnvironment.getApplication(), MsgLinkUrlsActivity.class)
				.putExtra("linkUrls", server.address() + "/pages/privacy");
		Activity page = Robolectric.buildActivity(MsgLinkUrlsActivity.class, links).setup().get();
		assertEquals(server.address() + "/pages/privacy", shadowOf((WebView) page.findViewById(R.id.msg_link)).getLastLoadedUrl());
		page = Robolectric.buildActivity(AllMsgActivity.class).setup().get();
		assertTrue(shadowOf((WebView) page.findViewById(R.id.all_msg)).getLastLoadedUrl().startsWith(server.address()));
	}

	@Test
	public void noticeTappedAfterItsHistoryIsReadStaysRead() throws Exception {
		final String notice = server.xmpp().sendAs("b:5", "u:1001", 20, "<mix>补考报名已开始</mix>",
				new JSONObject().put("im_unReadStyle", "app")).getString("id");
		final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		waitFor(() -> !db.getConversationDao().queryForEq("targetId", "b:5").isEmpty());
		AppRun.loop(100);
		// the box's history held by the server (its data kept busy) until the stored notice shows; from then on the
		// app's background work waits for the test
		final LinkedBlockingQueue<Runnable> held = new LinkedBlockingQueue<Runnable>();
		final ListView boxList;
		final Chat stored;
		synchronized (server.data()) {
			boxList = (ListView) open("b:5", "教务通知", null).findViewById(R.id.dialogListView);
			stored = waitFor(() -> newest(boxList));
			ShadowPausedAsyncTask.overrideExecutor(held::add);
		}
		// the history's rows stored, then read back before the tap, which comes before the screen has them
		for (int i = 0; i < 2; i++) {
			Thread task = new Thread(waitFor(() -> held.poll()));
			task.start();
			task.join();
		}
		ShadowPausedAsyncTask.overrideExecutor(null);
		// the rows read replace the ones shown: the notice stays read
		tapStaysRead(boxList, notice, stored);
	}

	/** Taps the box's unread notice, shown last; once the server has it read and rows replace the shown one, it stays read. */
	private static void tapStaysRead(final ListView boxList, final String notice, final Chat stored) throws Exception {
		View unread = boxList.getAdapter().getView(boxList.getAdapter().getCount() - 1, null, boxList);
		assertEquals(View.VISIBLE, unread.findViewById(R.id.msg_compon_unread).getVisibility());
		unread.findViewById(R.id.msg_compon_layout).performClick();
		assertTrue(waitFor(() -> onServer(notice).optBoolean("dealt")));
		waitFor(() -> newest(boxList) != stored);
		assertEquals(notice, newest(boxList).getId());
		assertTrue(DBHelper.getInstance(RuntimeEnvironment.getApplication()).getChatDao().queryForId(notice).isDeal());
		assertEquals(View.GONE, boxList.getAdapter().getView(boxList.getAdapter().getCount() - 1, null, boxList)
				.findViewById(R.id.msg_compon_unread).getVisibility());
	}

	@Test
	public void failedSendShowsResendAndResendGoesThrough() throws Exception {
		final DialogPersonActivity chat = open("u:1002", "李四", null);
		final ListView list = (ListView) chat.findViewById(R.id.dialogListView);
		waitFor(() -> list.getAdapter().getCount() >= 3);
		server.xmpp().setDown(true);
		// the connection's reader notices the server gone
		waitFor(() -> !(Boolean) ReflectionHelpers.callInstanceMethod(XMPPManager.getInstance(), "isConnected"));
		((EditText) chat.findViewById(R.id.dialog_content)).setText("网络断了吗");
		chat.findViewById(R.id.dialog_voice_send).performClick();
		// the send fails on its own thread meanwhile: a collection before the main thread runs keeps the answer
		Thread.sleep(1000);
		System.gc();
		View failed = waitFor(() -> {
			View r = row(list, "网络断了吗");
			return r.findViewById(R.id.chat_send_fail).getVisibility() == View.VISIBLE ? r : null;
		});

		server.xmpp().setDown(false);
		failed.findViewById(R.id.chat_send_fail).performClick();
		tapTip(0);
		waitFor(() -> "网络断了吗".equals(lastOnServer().optString("content")));
		assertEquals("网络断了吗", lastOnServer().getString("content"));
		assertEquals(View.GONE, waitFor(() -> row(list, "网络断了吗").findViewById(R.id.chat_send_fail)
				.getVisibility() == View.GONE ? View.GONE : null).intValue());
	}
}
