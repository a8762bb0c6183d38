/*
 * Opens ContactNflsMsgActivity straight away for box b:7, as the messages list would, and checks
 * its read history. The checks cover which messages are listed and in what order, what each row
 * renders, the link a tap opens, a refused forward, and a delete that drops the row and marks the
 * message deleted for u:1001 on the server. shown reads ids and row views from the attached
 * ListView, and pick works the long-press menu.
 */
package com.minonix.iportal.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.HtmlAppActivity;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.mix.ItemDialogMixLayout;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The read-only history of a special conversation (the notices of box b:7), its
 * links, its notices not forwarded, and deleting a message, against the stand-in portal.
 */
@RunWith(RobolectricTestRunner.class)
public class NflsHistoryJobTest {

	private static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	/** The ids of the messages the history shows, and their rows. */
	private static List<String> shown(ListView list, List<View> rows) throws Exception {
		// Runs the looper for 800 ms first so the list has loaded. Only attached children are
		// read.
		AppRun.loop(800);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			int position = list.getPositionForView(row);
			// Children without item_msg are skipped, so ids and rows stay aligned, index for
			// index, in display order.
			if (row.findViewById(R.id.item_msg) != null) {
				ids.add(((Chat) list.getItemAtPosition(position)).getId());
				rows.add(row.findViewById(R.id.item_msg));
			}
		}
		return ids;
	}

	/** Long-presses the row and picks the item of the menu it shows. */
	private static void pick(View row, int item) {
		// The long press opens an AlertDialog list, and the item index picks the action. In this
		// test, 2 is the forward that gets refused and 1 is the delete.
		row.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void readHistoryOpensLinksForwardsAndDeletes() throws Exception {
		Upgrader.init(RuntimeEnvironment.getApplication());
		LoginJobTest.signIn("zhangsan", "Zs#2026");
		// as the messages list opens a conversation that needs special handling
		Activity history = AppRun.launch(ContactNflsMsgActivity.class, new Intent().putExtra("userId", "u:1001")
				.putExtra("targetId", "b:7").putExtra("targetName", "校园通知"));
		ListView list = (ListView) history.findViewById(R.id.listview_nfls_has_read_msg);
		List<View> rows = new ArrayList<View>();
		// the read ones, newest first; the unread m7003 is not among them
		assertEquals("[m7002, m7001]", shown(list, rows).toString());
		assertTrue(AppRun.texts(rows.get(0)).contains("校园通知"));
		// each row draws its notice from the box's mix content
		assertEquals("请查看新学期校历", ((ItemDialogMixLayout) rows.get(0).findViewById(R.id.main_content)).getMixText().getTextContent());
		assertEquals("图书馆周末闭馆", ((ItemDialogMixLayout) rows.get(1).findViewById(R.id.main_content)).getMixText().getTextContent());

		rows.get(0).performClick();
		Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(HtmlAppActivity.class.getName(), link.getComponent().getClassName());
		// The opened address carries the message id as iportal.im.imid, followed by further
		// parameters.
		assertTrue(link.getStringExtra("appUrl").startsWith("https://notice.campus.example/calendar.htm?iportal.im.imid=m7002&"));

		// a notice of the box is not forwarded
		pick(rows.get(0), 2);
		assertEquals("不能转发", ShadowToast.getTextOfLatestToast());
		// Null proves the refused forward started no screen.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		pick(rows.get(1), 1);
		// shown only appends, so rows is cleared before it is read again.
		rows.clear();
		assertEquals("[m7002]", shown(list, rows).toString());
		synchronized (server.data()) {
			// The first message on the server must now list u:1001 in deletedBy.
			assertTrue(server.data().getJSONArray("messages").getJSONObject(0).getJSONArray("deletedBy").toString().contains("u:1001"));
		}
	}
}
