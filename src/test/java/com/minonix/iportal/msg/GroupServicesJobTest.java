/*
 * Drives the app's group notices, album, group send and group files end to end under Robolectric,
 * against a PortalServer started once for the class. Each test signs in, opens screens by tapping
 * labels or launching activities, then checks both the views' texts and the JSON the server
 * recorded in server.data(). Activities the app starts are picked up with AppRun.next() or built
 * from the application's next started intent. Results are handed back by hand with receiveResult,
 * so the calling screen reacts as it would on a device. The waitUntil helper runs the main looper
 * in 50 ms steps until a condition holds.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.cluster.Cluster;
import com.minonix.iportal.db.msg.group.AlbumPicture;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.msg.cluster.album.DialogClusterAlbumActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogClusterAlbumListActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgEditContentActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgSelectReceiverActivity;
import com.minonix.iportal.msg.file.MsgFileSelectActivity;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.Upgrader;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A group's notices, files and album, reached from the group chat's
 * tabs, and group send, against the stand-in portal.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupServicesJobTest {

	/**
	 * Shared by all tests in the class. Its seeded group 301 data (notices, albums, files, sends)
	 * is what the assertions below expect, and whatever a test writes to it stays there for later
	 * tests.
	 */
	private static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once per class rather than per test, so server state is not reset between tests.
		server = AppRun.startServer();
	}

	@Before
	public void onWifi() {
		AppRun.onWifi();
		// Runs before every test because Robolectric gives each test a fresh application object,
		// which Upgrader must be initialised with again.
		Upgrader.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void offline() {
		// Signs the session off after each test, so the next test's sign-in starts from a
		// signed-out state.
		LiveMessageJobTest.signOff(server);
	}

	/** Group 301 as the group list stores it for 张三 (signed in), and its chat opened on a tab. */
	private static DialogClusterActivity openGroup(String tab) throws Exception {
		// The same DBHelper the app uses. The login stores its groups in the background, so the
		// chat is not opened until at least two cluster rows exist.
		Dao<Cluster, String> clusters = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getClusterDao();
		// Fails with this message if the rows do not arrive within waitUntil's roughly ten seconds
		// of looper time.
		assertTrue("the login's group settings", waitUntil(() -> clusters.countOf() >= 2));
		// createOrUpdate on box id 301 replaces the row the login stored, making user 1001 both
		// creator and the row's user, as the tests that act as the group's master need.
		Cluster cluster = new Cluster();
		cluster.setBoxId("301");
		cluster.setGroupName("计算机学院教师群");
		cluster.setCreaterId("1001");
		cluster.setCreaterName("张三");
		cluster.setUserId("1001");
		clusters.createOrUpdate(cluster);
		// The "u:" and "b:" prefixes match how the app addresses users and group boxes. The file
		// test later finds its sent message by the "to" value "b:301".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogClusterActivity.class)
				.putExtra("userId", "u:1001").putExtra("targetId", "b:301").putExtra("targetName", "计算机学院教师群");
		DialogClusterActivity group = AppRun.launch(DialogClusterActivity.class, intent);
		// Switches to the tab by its visible label, then gives the tab 300 ms of looper time to
		// load its list from the server.
		AppRun.tap(group.getWindow().getDecorView(), tab);
		AppRun.loop(300);
		return group;
	}

	/** A photo on the device. */
	private static File photo(String name) throws Exception {
		// Written into the app's cache dir so the app can read it by path, as it would a gallery
		// file.
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A blank 40×30 ARGB bitmap compressed to JPEG at quality 90 gives a small but valid
			// image. Calling photo again with the same name rewrites the same file.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return photo;
	}

	/** Runs the looper until the condition holds (or about ten seconds pass). */
	private static boolean waitUntil(Callable<Boolean> condition) throws Exception {
		// At most 200 rounds of 50 ms, about ten seconds. The condition is checked before each
		// round, so one already true returns without running the looper.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			AppRun.loop(50);
		}
		// Checked once more, so the result reflects the final state rather than why the loop
		// stopped.
		return condition.call();
	}

	@Test
	public void noticesListAddOpenReadersAndRemind() throws Exception {
		// Signs in as the account openGroup stores as user 1001, the group's creator.
		LoginJobTest.signIn("zhangsan", "Zs#2026");
		DialogClusterActivity group = openGroup("公告");
		View tab = group.findViewById(R.id.msg_group_notice_listview);
		// The seeded notice shows in the list with its author line and an unread count of one.
		assertTrue(AppRun.texts(tab).containsAll(Arrays.asList("周五组会改到下午", "来自   张三", "1人未读")));

		// the master adds one with a picture from the gallery
		group.findViewById(R.id.msg_group_notice_add).performClick();
		// The screen the add button just started.
		Activity add = AppRun.next();
		add.findViewById(R.id.msg_notice_photo).performClick();
		// The picker the photo button started is never run; its result is faked, giving the same
		// JPEG as both realUrl and thumbUrl.
		shadowOf(add).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra("realUrl", photo("notice.jpg").getPath()).putExtra("thumbUrl", photo("notice.jpg").getPath()));
		((EditText) add.findViewById(R.id.msg_notice_subject)).setText("实验室搬迁");
		((EditText) add.findViewById(R.id.msg_notice_content)).setText("实验室下周搬到信息楼三楼，请各位提前整理好自己的物品。");
		// The title bar's right text submits. The add screen finishes only after the save
		// completes, hence the wait.
		add.findViewById(R.id.title_rightTv).performClick();
		assertTrue(waitUntil(add::isFinishing));
		// Passes the add screen's result back to the chat by hand, so it reloads the notice list.
		shadowOf(group).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		AppRun.loop(100);
		assertEquals("实验室搬迁", AppRun.texts(tab).get(0));
		// The new notice is entry 1 of group 301's notices, after the seeded one. Its picture's
		// pic field is itself a JSON string, parsed again to reach the resId of the uploaded file,
		// which must be recorded as sent from u:1001.
		JSONObject stored = server.data().getJSONObject("clusterNotices").getJSONArray("301").getJSONObject(1);
		String resId = new JSONObject(new JSONArray(stored.getString("pictures")).getJSONObject(0).getString("pic")).getString("resId");
		assertEquals("u:1001", server.data().getJSONObject("msgFiles").getJSONObject(resId).getString("from"));

		// opened, it shows the server's page, and its author deletes it there
		ListView list = (ListView) tab;
		// Opens the newly added notice, whose noticeId the loaded URL must carry.
		list.performItemClick(null, 1, 1);
		Activity detail = AppRun.next();
		// The detail is a WebView on the server's notice page, addressed by boxId and noticeId as
		// query parameters.
		assertEquals(Urls.GROUP_QUERY_NOTICE_DETAIL_URL + "?boxId=301&noticeId=" + stored.getString("noticeId"),
				shadowOf((WebView) detail.findViewById(R.id.msg_group_notice)).getLastLoadedUrl());
		// Deleting from the detail's title bar finishes it. Its result, passed back, makes the
		// list show the seeded notice first again, and the server keeps just one notice.
		detail.findViewById(R.id.title_rightTv).performClick();
		assertTrue(waitUntil(detail::isFinishing));
		shadowOf(group).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
		AppRun.loop(100);
		assertEquals("周五组会改到下午", AppRun.texts(tab).get(0));
		assertEquals(1, server.data().getJSONObject("clusterNotices").getJSONArray("301").length());

		// who has read the first one; the master reminds the others
		list.getChildAt(1).findViewById(R.id.msg_group_notice_unread_layout).performClick();
		Activity readers = AppRun.next();
		AppRun.loop(300);
		List<String> shown = AppRun.texts(readers.getWindow().getDecorView());
		// One member under the unread count and two under the read count. The shown texts form the
		// failure message.
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("未读  (1)", "李四", "已读  (2)", "张三", "王五")));
		readers.findViewById(R.id.msg_notice_warn).performClick();
		// The reminder request completes on the looper, so the toast is polled for.
		assertTrue(waitUntil(() -> "提醒成功".equals(ShadowToast.getTextOfLatestToast())));
		// The server records the reminded user ids on the notice: only 1002, the one unread
		// member.
		assertEquals("[1002]", server.data().getJSONObject("clusterNotices").getJSONArray("301").getJSONObject(0)
				.getJSONArray("reminded").toString());
	}

	/** Chooses the pictures in the upload screen's picker, as SelectArticlePicWindow returns them, and uploads. */
	private static void uploadPictures(Activity album, File... photos) throws Exception {
		// On the album screen the title bar's right text opens the upload screen.
		album.findViewById(R.id.title_rightTv).performClick();
		Activity upload = AppRun.next();
		GridView grid = upload.findViewById(R.id.dialog_group_album_upload_photos);
		// Cell 0 of the upload grid opens the picture picker, whose result is built below instead
		// of run.
		grid.performItemClick(null, 0, 0);
		ArrayList<ImageFile> chosen = new ArrayList<ImageFile>();
		for (File photo : photos) {
			ImageFile image = new ImageFile(photo.getPath());
			// Each ImageFile uses its own path as thumbnail too, since the picker would supply
			// both.
			image.setThumbPath(image.getPath());
			chosen.add(image);
		}
		shadowOf(upload).receiveResult(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("selectImages", chosen));
		upload.findViewById(R.id.title_rightTv).performClick();
		// The upload screen finishes straight away on submit while uploading continues, which is
		// why callers poll the server or database afterwards.
		assertTrue(upload.isFinishing());
	}

	@Test
	public void albumCreateUploadAndOpenAPicture() throws Exception {
		LoginJobTest.signIn("zhangsan", "Zs#2026");
		DialogClusterActivity group = openGroup("其他");
		group.findViewById(R.id.msg_group_other_album_layout).performClick();
		Activity list = AppRun.next();
		AppRun.loop(300);
		// The seeded album is listed with a count of zero pictures.
		assertTrue(AppRun.texts(list.getWindow().getDecorView()).containsAll(Arrays.asList("秋游", "0张")));

		// the master makes an album
		list.findViewById(R.id.right).performClick();
		Activity add = AppRun.next();
		((EditText) add.findViewById(R.id.dialog_group_album_name)).setText("毕业照");
		add.findViewById(R.id.title_rightTv).performClick();
		assertTrue(waitUntil(add::isFinishing));
		// The creation screen returns no data; its result code alone makes the list reload.
		shadowOf(list).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
		AppRun.loop(100);
		ListView albums = list.findViewById(R.id.group_album_listview);
		List<String> names = AppRun.texts(albums);
		// indexOf proves the new album is present (at least 0) and listed above the seeded one.
		assertTrue(names.toString(), names.indexOf("毕业照") >= 0 && names.indexOf("毕业照") < names.indexOf("秋游"));

		// opens it and uploads two pictures; they show once uploaded, and one opens full screen
		albums.performItemClick(null, 1, 1);
		// Built from the intent the list just started, keeping a controller so the test can pause
		// and resume the album screen.
		ActivityController<DialogClusterAlbumActivity> album = Robolectric.buildActivity(DialogClusterAlbumActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		uploadPictures(album.get(), photo("p1.jpg"), photo("p2.jpg"));
		// Entry 1 of group 301's albums on the server, the one just made; both uploads must land
		// in its photos array.
		JSONObject stored = server.data().getJSONObject("clusterAlbums").getJSONArray("301").getJSONObject(1);
		assertTrue(waitUntil(() -> stored.getJSONArray("photos").length() == 2));
		AppRun.loop(300);
		// Pause and resume run the album screen's resume handling after the uploads end, before
		// the grid is read.
		album.pause().resume();
		GridView photos = album.get().findViewById(R.id.dialog_group_album_photos);
		assertEquals(2, photos.getAdapter().getCount());
		// Item 1 opens the second picture, so the counter reads "2/2".
		photos.performItemClick(null, 1, 1);
		Activity picture = AppRun.next();
		assertEquals("2/2", ((TextView) picture.findViewById(R.id.text)).getText().toString());

		// swiped to the other photo, the master deletes the one on screen from the title bar's menu
		String opened = picture.getIntent().getStringExtra("currentPhotoId");
		((ViewPager) picture.findViewById(R.id.viewPager)).setCurrentItem(0, false);
		assertEquals("1/2", ((TextView) picture.findViewById(R.id.text)).getText().toString());
		picture.findViewById(R.id.title_rightTv).performClick();
		Activity menu = AppRun.next();
		// tap returns true only when it found the label.
		assertTrue(AppRun.tap(menu.getWindow().getDecorView(), "删除"));
		assertTrue(waitUntil(menu::isFinishing));
		assertEquals(1, stored.getJSONArray("photos").length());
		assertEquals(opened, stored.getJSONArray("photos").getJSONObject(0).getString("photoId"));
	}

	@Test
	public void aPictureOverTheServersLimitIsLeftFailedToRetry() throws Exception {
		LoginJobTest.signIn("zhangsan", "Zs#2026");
		// Launches the album list directly for box 301 with type "0", without going through the
		// chat.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogClusterAlbumListActivity.class)
				.putExtra("boxId", "301").putExtra("type", "0");
		Activity list = AppRun.launch(DialogClusterAlbumListActivity.class, intent);
		AppRun.loop(300);
		((ListView) list.findViewById(R.id.group_album_listview)).performItemClick(null, 1, 1);
		ActivityController<DialogClusterAlbumActivity> album = Robolectric.buildActivity(DialogClusterAlbumActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		File big = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.jpg");
		try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
			// setLength gives a file of 11 × 1024 × 1024 = 11,534,336 bytes without writing data.
			file.setLength(11 * 1024 * 1024);
		}
		uploadPictures(album.get(), big);
		Dao<AlbumPicture, String> pictures = DBHelper.getInstance(RuntimeEnvironment.getApplication()).getAlbumPictureDao();
		// Polls the app's local AlbumPicture table until exactly one row is in the failure state,
		// so the picture is kept to retry rather than dropped.
		assertTrue(waitUntil(() -> pictures.queryForEq("state", AlbumPicture.STATE_FAILURE).size() == 1));
		album.pause().resume();
		TextView uploading = album.get().findViewById(R.id.dialog_group_album_uploading);
		// After resume, the uploading banner still counts the failed picture as one in progress.
		assertEquals("1张照片正在上传", uploading.getText().toString());
		uploading.performClick();
		Activity queue = AppRun.next();
		// The queue opened from the banner offers a retry for it.
		assertTrue(AppRun.texts(queue.getWindow().getDecorView()).contains("重试"));
	}

	/** Taps 添加 on the shown row of the list with this name. */
	private static void add(View list, String name) throws Exception {
		// Gives the list 300 ms to load before its rows are read.
		AppRun.loop(300);
		ViewGroup rows = (ViewGroup) list;
		// Only rows laid out on screen are children. A name scrolled out of view is not found, and
		// the error then lists the texts that are shown.
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView row = rows.getChildAt(i).findViewById(R.id.contacter_name);
			if (row != null && name.equals(row.getText().toString())) {
				// Acts on the first matching row only.
				rows.getChildAt(i).findViewById(R.id.group_msg_add_view).performClick();
				return;
			}
		}
		throw new AssertionError("no row " + name + " in " + AppRun.texts(list));
	}

	private static <T extends Activity> ActivityController<T> started(Class<T> type) {
		// Takes the activity the app last started through setup, returning a controller usable for
		// pause, resume or newIntent.
		return Robolectric.buildActivity(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
	}

	@Test
	public void groupSendToARoleOrganisationAndPeopleThenListAndDetail() throws Exception {
		// Signs in as another account, whose sent list holds a seeded send.
		LoginJobTest.signIn("wangwu", "Ww#2026");
		ActivityController<GroupMsgActivity> sent = Robolectric.buildActivity(GroupMsgActivity.class, new Intent()).setup();
		AppRun.loop(300);
		assertTrue(AppRun.texts(sent.get().findViewById(R.id.groupmessage_listView)).contains("下周一召开全院大会"));

		// as the role 计算机学院, on the channel 消息
		sent.get().findViewById(R.id.btn_new_construction).performClick();
		Activity roles = AppRun.next();
		AppRun.loop(300);
		assertTrue(AppRun.texts(roles.getWindow().getDecorView()).contains("计算机学院"));
		// Goes on with the role list's default choice.
		roles.findViewById(R.id.btn_next_step).performClick();
		ActivityController<GroupMsgEditContentActivity> edit = started(GroupMsgEditContentActivity.class);
		AppRun.loop(300);
		((AdapterView<?>) edit.get().findViewById(R.id.horizontallistview_group_msg)).performItemClick(null, 0, 0);
		((EditText) edit.get().findViewById(R.id.group_msg_content)).setText("周三下午实验室安全检查");
		// Sending before any receiver is chosen only shows a toast; the screen stays open.
		edit.get().findViewById(R.id.send_receiver_txtview).performClick();
		assertEquals("请选择收信人", ShadowToast.getTextOfLatestToast());

		// a person found by name, one sent to before, and a department of the organisation
		edit.get().findViewById(R.id.add_receiver_view).performClick();
		ActivityController<GroupMsgSelectReceiverActivity> receivers = started(GroupMsgSelectReceiverActivity.class);
		assertTrue(AppRun.tap(receivers.get().getWindow().getDecorView(), "搜索"));
		Activity search = AppRun.next();
		((EditText) search.findViewById(R.id.search_edit)).setText("王");
		search.findViewById(R.id.search_img).performClick();
		add(search.findViewById(R.id.app_search_listview), "王五");
		// Pausing and resuming the receiver screen after the search refreshes it before its
		// recent-contacts list is used.
		receivers.pause().resume();
		add(receivers.get().findViewById(R.id.latest_contacter_lsitview), "张三");
		assertTrue(AppRun.tap(receivers.get().getWindow().getDecorView(), "机构联系人"));
		Activity org = AppRun.next();
		add(org.findViewById(R.id.org_contacter_lsitview), "计算机学院");
		org.findViewById(R.id.title_rightTv).performClick();
		// Confirming the organisation screen starts the edit screen again. The intent is delivered
		// to the existing edit controller as a new intent, carrying the receivers in the order
		// they were added, joined by commas.
		edit.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals("王五,张三,计算机学院", ((TextView) edit.get().findViewById(R.id.receiver_end_view)).getText().toString());
		edit.get().findViewById(R.id.send_receiver_txtview).performClick();
		assertTrue(waitUntil(edit.get()::isFinishing));
		JSONArray sends = server.data().getJSONArray("groupSends");
		// The last send, since earlier entries are seeded.
		JSONObject stored = sends.getJSONObject(sends.length() - 1);
		// Recipients are stored as prefixed strings: uc_u:(id)name for a user and uc_o:(id)name
		// for an organisation. The author is the role chosen first, and channel item 0 is stored
		// as channel 1.
		assertEquals("[\"uc_u:(1003)王五\",\"uc_u:(1001)张三\",\"uc_o:(12)计算机学院\"]", stored.getJSONArray("recipients").toString());
		assertEquals("uc_o:(12)计算机学院", stored.getString("sendAuthor"));
		assertEquals("[1]", stored.getJSONArray("channels").toString());

		// the sent list shows it first; its detail has the receivers
		sent.pause().resume();
		AppRun.loop(300);
		ListView list = sent.get().findViewById(R.id.groupmessage_listView);
		assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains("周三下午实验室安全检查"));
		list.performItemClick(null, 1, 1);
		List<String> detail = AppRun.texts(AppRun.next().getWindow().getDecorView());
		assertTrue(detail.toString(), detail.containsAll(Arrays.asList("周三下午实验室安全检查", "王五,张三,计算机学院")));
	}

	/** Clicks the nearest view that takes clicks around the shown text under the root. */
	private static void click(View root, String text) {
		// Walks from the matched text view up through its parents to the first one with a click
		// listener, since a row's text is often not clickable itself.
		for (View view = find(root, text); view != null; view = (View) view.getParent()) {
			if (view.hasOnClickListeners()) {
				view.performClick();
				return;
			}
		}
		throw new AssertionError("nothing to click for " + text + " in " + AppRun.texts(root));
	}

	private static View find(View view, String text) {
		// Depth-first, pre-order: the first TextView with exactly this text that is shown wins.
		// isShown skips views that are hidden themselves or through an ancestor.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		// The loop condition repeats the instanceof check, so a view that is not a ViewGroup
		// simply returns null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void groupFilesListDownloadOpenAndUploadAChosenFile() throws Exception {
		// This test needs an online session on the server rather than the plain sign-in.
		LiveMessageJobTest.signInOnline(server);
		DialogClusterActivity group = openGroup("文件");
		ListView files = group.findViewById(R.id.msg_group_notice_listview);
		// The seeded file row: its name, its size of 67 bytes with the uploader, and a download
		// button.
		assertTrue(AppRun.texts(files).containsAll(Arrays.asList("成员分工.txt", "67B  来自  王五", "下载")));

		// downloaded from the server and opened by the phone's viewer
		files.performItemClick(null, 1, 1);
		Activity detail = AppRun.next();
		click(detail.getWindow().getDecorView(), "下载文件");
		// The download runs in the background; the button's text changes once it is done.
		assertTrue(waitUntil(() -> find(detail.getWindow().getDecorView(), "打开文件") != null));
		click(detail.getWindow().getDecorView(), "打开文件");
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer intent's URI ends in the office folder and the percent-encoded UTF-8 file
		// name.
		assertTrue(view.getData().toString().endsWith("/office/%E6%88%90%E5%91%98%E5%88%86%E5%B7%A5.txt"));
		File downloaded = new File(FileUtil.getFilePathByFormat(group, "txt"), "成员分工.txt");
		// The downloaded bytes must equal the server's content exactly, trailing newline included.
		assertEquals("课题组成员分工：张三负责需求，王五负责测试。\n", new String(Files.readAllBytes(downloaded.toPath()), "UTF-8"));

		// a document on the phone, chosen from the chat's 文件 and sent to the group
		File doc = new File(FileUtil.OFFICE_FILEPATH_SOURCE, "开题报告.docx");
		doc.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(doc)) {
			out.write("开题报告：课题管理".getBytes("UTF-8"));
		}
		AppRun.tap(group.getWindow().getDecorView(), "聊天");
		AppRun.loop(300);
		group.findViewById(R.id.dialog_more_icon).performClick();
		AppRun.loop(300);
		click(group.findViewById(R.id.dialog_view_pager_more), "文件");
		Activity select = AppRun.next();
		AppRun.tap(select.getWindow().getDecorView(), "本机文件");
		AppRun.loop(300);
		click(select.getWindow().getDecorView(), "开题报告.docx");
		select.findViewById(R.id.btn_send).performClick();
		// Handing the picker's result to the chat makes it send the chosen file as a group
		// message.
		shadowOf(group).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		Callable<JSONObject> last = () -> {
			JSONArray all = server.data().optJSONArray("messages");
			// An empty object while no messages exist, so optString on it returns an empty string
			// and the poll keeps going.
			return all == null ? new JSONObject() : all.getJSONObject(all.length() - 1);
		};
		assertTrue(waitUntil(() -> "b:301".equals(last.call().optString("to"))));
		JSONObject sent = last.call();
		// The message content is a JSON string holding file.resId. The server keeps the file's
		// bytes Base64-encoded under that id.
		String resId = new JSONObject(sent.getString("content")).getJSONObject("file").getString("resId");
		assertEquals("开题报告：课题管理", new String(Base64.getDecoder().decode(
				server.data().getJSONObject("msgFiles").getJSONObject(resId).getString("content")), "UTF-8"));

		// the group's files, opened again, have it first
		group = openGroup("文件");
		List<String> shown = AppRun.texts(group.findViewById(R.id.msg_group_notice_listview));
		// 27B is the note's UTF-8 length: nine characters, each taking three bytes.
		assertEquals(Arrays.asList("开题报告.docx", "27B  来自  张三"), shown.subList(0, 2));

		// the file screens for a local and a network file, from the file browser
		MsgFileSelectActivity.startActivity(group, MsgFileSelectActivity.FROM_TYPE_2, null);
		Activity browse = AppRun.next();
		AppRun.loop(300);
		click(browse.getWindow().getDecorView(), "开题报告.docx");
		List<String> net = AppRun.texts(AppRun.next().getWindow().getDecorView());
		AppRun.tap(browse.getWindow().getDecorView(), "本机文件");
		AppRun.loop(300);
		click(browse.getWindow().getDecorView(), "开题报告.docx");
		List<String> local = AppRun.texts(AppRun.next().getWindow().getDecorView());
		assertEquals(Arrays.asList("文件预览", "开题报告.docx", "打开文件"), net);
		assertEquals(net, local);
	}
}
