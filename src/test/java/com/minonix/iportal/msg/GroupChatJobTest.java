package com.minonix.iportal.msg;

import static com.minonix.iportal.msg.LiveMessageJobTest.nextStarted;
import static com.minonix.iportal.msg.LiveMessageJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.cluster.MsgCluster2MemberSearchActivity;
import com.minonix.iportal.msg.cluster.MsgClusterActivity;
import com.minonix.iportal.msg.cluster.MsgClusterMemberSearchActivity;
import com.minonix.iportal.msg.cluster.MsgClusterMembersActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.stub.PortalServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Issue 12, jobs 1, 2 and 6: groups and members, group chat, sending a location. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatJobTest {

	static PortalServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	@Before
	public void online() throws Exception {
		// the system installs the app's content providers at its start (Picasso's gives it its context)
		Robolectric.setupContentProvider(PicassoProvider.class, "com.minonix.iportal.com.squareup.picasso");
		LiveMessageJobTest.signInOnline(server);
	}

	@After
	public void offline() {
		XMPPManager.getInstance().disconnect();
	}

	/** The texts a list shows once it has rows. */
	static List<String> rows(Activity screen, int list) throws Exception {
		ListView view = (ListView) screen.findViewById(list);
		waitFor(() -> view.getAdapter().getCount() > 0);
		AppRun.loop(100);
		return AppRun.texts(view);
	}

	static Activity open(Class<? extends Activity> type) throws Exception {
		Activity next = AppRun.waitForNext(3000);
		assertEquals(type, next.getClass());
		return next;
	}

	@Test
	public void groupsMembersAndMemberSearch() throws Exception {
		Activity groups = AppRun.launch(MsgClusterActivity.class, new Intent());
		assertEquals(Arrays.asList("计算机学院教师群", "读书会"), rows(groups, R.id.cluster_listview));
		((ListView) groups.findViewById(R.id.cluster_listview)).performItemClick(null, 0, 0);
		Activity chat = open(DialogClusterActivity.class);
		assertEquals("b:301", chat.getIntent().getStringExtra("targetId"));

		chat.findViewById(R.id.title_rightTv).performClick();
		Activity members = open(MsgClusterMembersActivity.class);
		// the owner, then managers, then members
		assertEquals(Arrays.asList("张三", "王五", "李四"), rows(members, R.id.cluster_listview));
		members.findViewById(R.id.search_layout).performClick();
		Activity search = open(MsgClusterMemberSearchActivity.class);
		((EditText) search.findViewById(R.id.search_editText)).setText("wang");
		assertEquals(Arrays.asList("王五"), rows(search, R.id.friend_search_listview));

		// the groups a person is in, from the contacts search
		Activity byMember = AppRun.launch(MsgCluster2MemberSearchActivity.class,
				new Intent().putExtra("searchContent", "李四"));
		assertEquals(Arrays.asList("计算机学院教师群(3)", "包含：李四", "读书会(2)", "包含：李四"),
				rows(byMember, R.id.friend_search_listview));
	}
}
