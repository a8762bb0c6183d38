package com.minonix.iportal.msg;

import static com.minonix.iportal.msg.LiveMessageJobTest.nextStarted;
import static com.minonix.iportal.msg.LiveMessageJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.ClusterMember;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.msg.cluster.MsgCluster2MemberSearchActivity;
import com.minonix.iportal.msg.cluster.MsgClusterActivity;
import com.minonix.iportal.msg.cluster.MsgClusterMemberSearchActivity;
import com.minonix.iportal.msg.cluster.MsgClusterMembersActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogClusterChatFragment;
import com.minonix.iportal.msg.dialog.DialogLinkActivity;
import com.minonix.iportal.msg.dialog.DialogMapActivity;
import com.minonix.iportal.msg.dialog.DialogMapDetailActivity;
import com.minonix.iportal.msg.dialog.DialogMapSearchActivity;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.util.MessageSaveUtil;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Groups and members, the group chat, sending a location; against the
 * stand-in's groups (data "clusters") and its XMPP side.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobTest {

	static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
		// said in the group before this phone came online: only the server has it
		server.xmpp().sendAs("u:1003", "b:301", 0, "下周三交期中成绩", null);
	}

	@Before
	public void online() throws Exception {
		AppRun.startProviders();
		LiveMessageJobTest.signInOnline(server);
	}

	@After
	public void offline() {
		// the screens left: a chat stops listening to the app's bus, which outlives each test's application
		for (ActivityController<?> screen : screens) {
			screen.pause().stop();
		}
		screens.clear();
		LiveMessageJobTest.signOff(server);
	}

	/** The texts a list shows once it has rows. */
	static List<String> rows(Activity screen, int list) throws Exception {
		ListView view = (ListView) screen.findViewById(list);
		waitFor(() -> view.getAdapter().getCount() > 0);
		AppRun.loop(100);
		return AppRun.texts(view);
	}

	/** Taps the innermost shown view that listens for taps and shows the text (a row, a cell). */
	static boolean tapCell(View view, String text) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (tapCell(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return view.hasOnClickListeners() && AppRun.texts(view).contains(text) && view.performClick();
	}

	static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	/** The screen the app started next, run as the system runs it. */
	static <T extends Activity> T open(Class<T> type) throws Exception {
		Intent intent = waitFor(LiveMessageJobTest::nextStarted);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	/** The user's way into the group chat: the group list, then the group. */
	static DialogClusterActivity groupChat() throws Exception {
		Activity groups = AppRun.launch(MsgClusterActivity.class, new Intent());
		rows(groups, R.id.cluster_listview);
		((ListView) groups.findViewById(R.id.cluster_listview)).performItemClick(null, 0, 0);
		DialogClusterActivity chat = open(DialogClusterActivity.class);
		mine = mineOnServer("b:301").size();
		return chat;
	}

	/** How many of the user's messages to the group the test has looked at. */
	static int mine;

	/** The user's messages to a group, as the server has them. */
	static List<JSONObject> mineOnServer(String group) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		synchronized (server.data()) {
			JSONArray all = server.data().getJSONArray("messages");
			for (int i = 0; i < all.length(); i++) {
				JSONObject m = all.getJSONObject(i);
				if ("u:1001".equals(m.getString("from")) && group.equals(m.getString("to"))) {
					out.add(m);
				}
			}
		}
		return out;
	}

	/** The next message the user sent to the group, once the server has it. */
	static JSONObject sent() throws Exception {
		assertTrue("sent", waitFor(() -> mineOnServer("b:301").size() > mine));
		return mineOnServer("b:301").get(mine++);
	}

	/** Opens the input bar's "more" page and taps one of its entries; the screen it starts for a result. */
	static Intent more(Activity chat, String entry) throws Exception {
		if (!chat.findViewById(R.id.dialog_view_pager_more).isShown()) {
			chat.findViewById(R.id.dialog_more_icon).performClick();
			AppRun.loop(300);
		}
		assertTrue(entry, tapCell(chat.findViewById(R.id.dialog_view_pager_more), entry));
		return nextStarted();
	}

	static File file(String name, byte[] content) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	static void chooseFile(DialogClusterActivity chat, File file) throws Exception {
		ChatFile chosen = new ChatFile();
		chosen.setPath(file.getPath());
		chosen.setName(file.getName());
		chosen.setSize(file.length());
		Intent files = more(chat, "文件");
		shadowOf(chat).receiveResult(files, Activity.RESULT_OK,
				new Intent().putExtra("fileItemSelectList", new ArrayList<ChatFile>(Arrays.asList(chosen))));
	}

	/** The @-member picker the typed "@" opened: taps the names given, then confirms. */
	static void mention(DialogClusterActivity chat, String... names) throws Exception {
		Intent pick = nextStarted();
		Activity members = AppRun.launch(MsgClusterMembersActivity.class, pick);
		for (String name : names) {
			assertTrue(tapCell(members.getWindow().getDecorView(), name));
		}
		// the system parcels the result as the screen finishes, before it clears its shared
		// selection; here the result holds that same list, so it is handed on as it was sent
		ArrayList<ClusterMember> picked = new ArrayList<ClusterMember>(MsgClusterMembersActivity.dataSelect);
		members.findViewById(R.id.title_rightTv).performClick();
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(members).getResultIntent().putExtra("dataSelect", picked));
		AppRun.loop(700);
	}

	@Test
	public void groupsMembersAndMemberSearch() throws Exception {
		Activity groups = AppRun.launch(MsgClusterActivity.class, new Intent());
		assertEquals(Arrays.asList("计算机学院教师群", "读书会"), rows(groups, R.id.cluster_listview));
		// the groups stored again as the list loads keep the mute the user had set (saved at sign-in)
		Cluster stored = DBHelper.getInstance(groups).getClusterDao().queryForId("301");
		assertEquals("计算机学院教师群", stored.getGroupName());
		assertEquals(1, stored.getMsgToggle());
		((ListView) groups.findViewById(R.id.cluster_listview)).performItemClick(null, 0, 0);
		Activity chat = open(DialogClusterActivity.class);
		assertEquals("b:301", chat.getIntent().getStringExtra("targetId"));

		chat.findViewById(R.id.title_rightTv).performClick();
		Activity members = open(MsgClusterMembersActivity.class);
		// the owner, then managers, then members
		assertEquals(Arrays.asList("张三", "王五", "李四"), rows(members, R.id.cluster_listview));
		assertTrue(AppRun.tap(members.findViewById(R.id.search_layout), "搜索"));
		Activity search = open(MsgClusterMemberSearchActivity.class);
		((EditText) search.findViewById(R.id.search_editText)).setText("wang");
		assertEquals(Arrays.asList("王五"), rows(search, R.id.friend_search_listview));

		// the groups a person is in, from the contacts search
		Activity byMember = AppRun.launch(MsgCluster2MemberSearchActivity.class,
				new Intent().putExtra("searchContent", "李四"));
		assertEquals(Arrays.asList("计算机学院教师群(3)", "包含：李四", "读书会(2)", "包含：李四"),
				rows(byMember, R.id.friend_search_listview));

		// a message forwarded to a group: the list asks, then the group's chat sends it
		Chat forwarded = new Chat();
		forwarded.setId("6002");
		forwarded.setDeliverStatus(2);
		forwarded.setContent("周五停电通知");
		forwarded.setVersion("1");
		forwarded.setAttributes("{}");
		Activity share = AppRun.launch(MsgClusterActivity.class, new Intent().putExtra("refChat", forwarded));
		rows(share, R.id.cluster_listview);
		((ListView) share.findViewById(R.id.cluster_listview)).performItemClick(null, 1, 1);
		assertTrue(AppRun.tap(AppRun.shownDialog().getWindow().getDecorView(), "发送"));
		assertEquals("b:302", open(DialogClusterActivity.class).getIntent().getStringExtra("targetId"));
		assertTrue(waitFor(() -> mineOnServer("b:302").size() == 1));
		assertEquals("周五停电通知", mineOnServer("b:302").get(0).getString("content"));
	}

	@Test
	public void groupChatHistoryEveryKindOfMessageAndMembersMessages() throws Exception {
		DialogClusterActivity chat = groupChat();
		View list = chat.findViewById(R.id.dialogListView);
		assertTrue(waitFor(() -> AppRun.texts(list).contains("下周三交期中成绩")));

		EditText input = (EditText) chat.findViewById(R.id.dialog_content);
		input.setText("大家好");
		chat.findViewById(R.id.dialog_voice_send).performClick();
		assertEquals("大家好", sent().getString("content"));

		// typing "@" picks a member to mention
		input.append("@");
		mention(chat, "李四");
		assertTrue(input.getText().toString().startsWith("@李四<at uid=\"1002\""));
		input.append("请看通知");
		chat.findViewById(R.id.dialog_voice_send).performClick();
		assertEquals("u:1002", sent().getJSONObject("attributes").getString("im_at"));

		// a member's message arrives over XMPP and shows with its speaker
		server.xmpp().sendAs("u:1002", "b:301", 0, "收到，谢谢", null);
		assertTrue(waitFor(() -> AppRun.texts(list).contains("收到，谢谢")));
		assertTrue(AppRun.texts(list).contains("李四"));

		File photo = new File(Environment.getExternalStorageDirectory(), "campus.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent pictures = more(chat, "照片");
		assertEquals(SelectArticlePicWindow.class.getName(), pictures.getComponent().getClassName());
		shadowOf(chat).receiveResult(pictures, Activity.RESULT_OK, new Intent().putExtra("realUrl", photo.getPath()));
		JSONObject picture = sent();
		assertEquals(10, picture.getInt("contentType"));
		assertEquals(1, picture.getJSONArray("attachments").length());

		chooseFile(chat, file("plan.txt", "期中考试安排".getBytes(StandardCharsets.UTF_8)));
		JSONObject document = sent();
		assertEquals(12, document.getInt("contentType"));
		assertEquals(1, document.getJSONArray("attachments").length());

		Intent link = more(chat, "链接");
		Activity linkScreen = AppRun.launch(DialogLinkActivity.class, link);
		((EditText) linkScreen.findViewById(R.id.link_edittext)).setText(server.address() + "/pages/privacy");
		linkScreen.findViewById(R.id.title_rightTv).performClick();
		shadowOf(chat).receiveResult(link, Activity.RESULT_OK, shadowOf(linkScreen).getResultIntent());
		assertEquals("隐私政策", new JSONObject(sent().getString("content")).getString("title"));

		// no screen of the tree answers 5023 (the video entry does nothing): the result a recorder gives
		File video = file("clip.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		chat.getSupportFragmentManager().getFragments().get(0)
				.onActivityResult(5023, Activity.RESULT_OK, new Intent().putExtra("filePath", video.getPath()));
		JSONObject clip = sent();
		assertEquals(15, clip.getInt("contentType"));
		assertEquals(1, clip.getJSONArray("attachments").length());

		// a voice note: hold to talk for over a second; a press that the screen takes over (cancel) records nothing
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		chat.findViewById(R.id.dialog_voice_send).performClick();
		View talk = chat.findViewById(R.id.dialog_voice_btn);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		assertTrue(waitFor(() -> !DialogClusterChatFragment.isRecording));
		assertFalse(chat.findViewById(R.id.dialog_cancel_layout).isShown());
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// what the microphone gave the recorder
		Object fragment = chat.getSupportFragmentManager().getFragments().get(0);
		Files.write(new File((String) ReflectionHelpers.getField(fragment, "fullPath")).toPath(), new byte[] {1, 2, 3, 4});
		AppRun.loop(1200);
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 1200, MotionEvent.ACTION_UP, 5, 5, 0));
		JSONObject voice = sent();
		assertEquals(11, voice.getInt("contentType"));
		assertTrue(new JSONObject(voice.getString("content")).getJSONObject("audio").getInt("timeLength") >= 1000);
	}

	/**
	 * A member's message stored as the group chat opens, its event (the XMPP thread held before it posts it)
	 * delivered after the chat's page shows it: shown once.
	 */
	@Test
	public void membersMessageReadBeforeItsEventShowsOnce() throws Exception {
		final DBHelper db = DBHelper.getInstance(RuntimeEnvironment.getApplication());
		final String id;
		final ListView list;
		synchronized (MessageSaveUtil.class) {
			id = server.xmpp().sendAs("u:1002", "b:301", 0, "明早八点在会议室", null).getString("id");
			waitFor(() -> db.getChatDao().queryForId(id));
			list = groupChat().findViewById(R.id.dialogListView);
			waitFor(() -> LiveMessageJobTest.rows(list).stream().anyMatch(row -> id.equals(row.getId()) && row.getPreMessageId() != null));
		}
		waitFor(() -> !db.getConversationDao().queryForEq("lastMessageId", id).isEmpty());
		AppRun.loop(300);
		assertEquals(1, LiveMessageJobTest.rows(list).stream().filter(row -> id.equals(row.getId())).count());
	}

	@Test
	public void sendLocationAndOpenIt() throws Exception {
		DialogClusterActivity chat = groupChat();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Intent pick = more(chat, "位置");
		Activity map = AppRun.launch(DialogMapActivity.class, pick);
		// the phone's network position, with the place its location service names
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(32.0572);
		here.setLongitude(118.7870);
		Bundle named = new Bundle();
		named.putString("citycode", "025");
		named.putString("desc", "江苏省南京市玄武区四牌楼2号");
		here.setExtras(named);
		shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		// named by the nearest place's address, above the nearby places, nearest first
		List<String> nearby = Arrays.asList("位置分享", "江苏省南京市玄武区四牌楼2号图书馆附近", "图书馆", "江苏省南京市玄武区四牌楼2号图书馆");
		assertTrue(waitFor(() -> AppRun.texts(map.findViewById(R.id.list)).containsAll(nearby)));
		assertEquals(nearby, AppRun.texts(map.findViewById(R.id.list)).subList(0, 4));
		// a place found by name
		map.findViewById(R.id.search_layout).performClick();
		Activity search = open(DialogMapSearchActivity.class);
		((EditText) search.findViewById(R.id.search_editText)).setText("体育馆");
		ListView found = search.findViewById(R.id.list);
		assertTrue(waitFor(() -> AppRun.texts(found).contains("体育馆")));
		assertEquals(Arrays.asList("体育馆", "江苏省南京市玄武区四牌楼2号体育馆"), AppRun.texts(found));
		found.performItemClick(null, 0, 0);
		shadowOf(map).receiveResult(search.getIntent(), Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertTrue(waitFor(() -> AppRun.texts(map.findViewById(R.id.list)).contains("江苏省南京市玄武区四牌楼2号体育馆附近")));

		map.findViewById(R.id.title_rightTv).performClick();
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		JSONObject position = new JSONObject(sent().getString("content"));
		assertEquals("体育馆", position.getString("name"));
		assertEquals("江苏省南京市玄武区四牌楼2号体育馆附近", position.getString("address"));
		assertEquals(118.789, position.getDouble("x"), 1e-6);

		// scrolled down to it, the user taps the place
		ListView list = chat.findViewById(R.id.dialogListView);
		assertTrue(waitFor(() -> {
			list.setSelection(list.getCount() - 1);
			return tapCell(list, "江苏省南京市玄武区四牌楼2号体育馆附近");
		}));
		Activity detail = open(DialogMapDetailActivity.class);
		assertEquals("体育馆", ((TextView) detail.findViewById(R.id.dialog_map_name)).getText().toString());
		assertEquals("江苏省南京市玄武区四牌楼2号体育馆附近", ((TextView) detail.findViewById(R.id.dialog_map_address)).getText().toString());
	}

	/**
	 * The rules the jobs rest on: the group list comes from the server once in twenty minutes; a
	 * mention with no member chosen stays plain text; a file the server does not take is marked
	 * failed and reaches no one.
	 */
	@Test
	public void groupListCacheNoMemberChosenAndFailedUpload() throws Exception {
		DialogClusterActivity chat = groupChat();
		synchronized (server.data()) {
			server.data().getJSONArray("clusters").getJSONObject(1).put("groupName", "读书会（新）");
		}
		Activity groups = AppRun.launch(MsgClusterActivity.class, new Intent());
		assertEquals(Arrays.asList("计算机学院教师群", "读书会"), rows(groups, R.id.cluster_listview));
		synchronized (server.data()) {
			server.data().getJSONArray("clusters").getJSONObject(1).put("groupName", "读书会");
		}

		EditText input = (EditText) chat.findViewById(R.id.dialog_content);
		input.append("@");
		mention(chat);
		input.append("全体注意");
		chat.findViewById(R.id.dialog_voice_send).performClick();
		JSONObject plain = sent();
		assertEquals("@全体注意", plain.getString("content"));
		assertFalse(plain.getJSONObject("attributes").has("im_at"));

		chooseFile(chat, file("empty.txt", new byte[0]));
		DBHelper db = DBHelper.getInstance(chat);
		assertTrue(waitFor(() -> {
			for (Chat chat12 : db.getChatDao().queryForEq("contentType", 12)) {
				if (chat12.getContent().contains("empty.txt")) {
					return chat12.getDeliverStatus() == 3;
				}
			}
			return false;
		}));
		AppRun.loop(500);
		assertEquals(mine, mineOnServer("b:301").size());
	}
}
