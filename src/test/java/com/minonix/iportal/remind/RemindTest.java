/*
 * Drives the reminders tab from start to finish against the portal server that AppRun starts once
 * for the class. The test signs in, opens the main screen and switches to the reminders tab. It
 * then checks the pending list and the processed count, follows the processed and flow-tracking
 * lists into the web container, and ends on the ZenTao page. Sign-in state lives in static fields
 * and singletons, so the @After hook clears it after every test to keep tests independent.
 */
package com.minonix.iportal.remind;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.MainActivityTest;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.index.IndexDefaultFragmentTest;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.PortalServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A signed-in user's work reminders from the main screen's reminders tab: affairs, flow tracking, ZenTao. */
@RunWith(RobolectricTestRunner.class)
public class RemindTest {

    /**
     * Kept so the assertions can build the expected page URLs from the running server's address.
     */
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void signOut() {
        // The three places that hold sign-in state are all reset: the static login flag, the
        // stored current user and the login service's auth.
        MainActivity.isLogin = false;
        SeuMobileUtil.clearCurrentUser();
        LoginService.getInstance().clearAuth();
    }

    @Test
    public void pendingProcessedFlowTrackingAndZentao() throws Exception {
        IndexDefaultFragmentTest.start();
        LoginJobTest.signIn("zhangsan", "Zs#2026");
        // The main screen the login goes on to, on the reminders tab of the server's bottom bar.
        MainActivity host = AppRun.launch(MainActivity.class, new Intent());
        // Lets the screen's requests and their main-thread callbacks finish before the tab is
        // looked for, because the bottom bar comes from the server.
        AppRun.loop(1500);
        assertTrue(MainActivityTest.tapTab(host.getWindow().getDecorView(), "提醒"));
        AppRun.loop(1500);

        List<String> texts = AppRun.texts(host.getWindow().getDecorView());
        // The header counts two pending affairs, the two titles checked in the pending list below.
        assertTrue(texts.toString(), texts.contains("事务 2"));
        List<String> pending = AppRun.texts(host.findViewById(R.id.undealt_list));
        assertTrue(pending.toString(), pending.contains("学院公章使用") && pending.contains("实验室空调报修"));
        // Neither leave request is pending: one is on the processed screen and the other under
        // flow tracking.
        assertFalse(pending.toString(), pending.contains("李四的请假申请") || pending.contains("张三的请假申请"));
        // The processed badge reads 1, the single affair that the processed screen lists first.
        assertEquals("1", AppRun.texts(host.findViewById(R.id.handled_count_tv)).get(0));

        assertTrue(AppRun.tap(host.getWindow().getDecorView(), "已处理"));
        ProcessedActivity processed = (ProcessedActivity) AppRun.next();
        AppRun.loop(1000);
        ListView list = (ListView) processed.findViewById(R.id.processed_rv);
        // subList(0, 1) keeps only the first text of the list, so any text that follows the title
        // in the row does not affect the check.
        assertEquals("[李四的请假申请]", String.valueOf(AppRun.texts(list).subList(0, 1)));
        // Clicking the first row opens its form in WebAppActivity, which exposes the URL and title
        // through the static fields checked next.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(WebAppActivity.class.getName(), AppRun.next().getClass().getName());
        assertEquals(server.address() + "/flow/1.htm", WebAppActivity.AppUrl);
        assertEquals("请假审批", WebAppActivity.Title);

        // Flow tracking: the affairs the user started, whoever handles them.
        assertTrue(AppRun.tap(host.getWindow().getDecorView(), "流程跟踪"));
        FlowPathActivity flows = (FlowPathActivity) AppRun.next();
        AppRun.loop(1000);
        list = (ListView) flows.findViewById(R.id.flowpath_rv);
        assertTrue(AppRun.texts(list).toString(), AppRun.texts(list).contains("张三的请假申请") && !AppRun.texts(list).contains("李四的请假申请"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(WebAppActivity.class.getName(), AppRun.next().getClass().getName());
        assertEquals(server.address() + "/flow/4.htm", WebAppActivity.AppUrl);

        // The ZenTao tab: its page on the server the app is set to.
        assertTrue(AppRun.tap(host.getWindow().getDecorView(), "禅道"));
        AppRun.loop(200);
        WebView zentao = (WebView) host.findViewById(R.id.zentao_wv);
        // No page renders under Robolectric, so the WebView's shadow reports the last URL that was
        // asked for.
        assertEquals(server.address() + "/_web/chandao/www/app/page/index.html", shadowOf(zentao).getLastLoadedUrl());
    }
}
