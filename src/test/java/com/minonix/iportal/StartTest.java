/*
 * Runs the app's first start from WelcomeActivity: the privacy agreement, the initial loads from
 * the server, and the move to MainActivity, including the cases of a server that is down and a
 * failing bottom-bar call. start launches the welcome screen and taps an answer in the agreement
 * dialog, which dialogWith waits for. retryStartsMainOnce taps 重试 on the failure tip and checks
 * that MainActivity is started exactly once. One test stops the server and brings it back on the
 * same port, reassigning the shared field; another edits the server's apps and then puts them
 * back. link follows the clickable spans in the agreement text to the pages they open.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.BottomBarUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.stub.PortalServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.time.Duration;

/** The first start, against the stand-in portal server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Reassigned when a test restarts the server, so stopServer stops whichever instance is
     * current.
     */
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the app until a dialog showing the given text is up; null after some seconds. */
    static Dialog dialogWith(String text) throws Exception {
        // 250 rounds of 20 ms, about five seconds; each round checks the texts of the dialog shown
        // at that moment.
        for (int i = 0; i < 250; i++) {
            AppRun.loop(20);
            Dialog dialog = AppRun.shownDialog();
            if (dialog != null && AppRun.texts(dialog.getWindow().getDecorView()).contains(text)) {
                return dialog;
            }
        }
        return null;
    }

    /** A new install's start, up to the privacy agreement, answered with the given button. */
    static WelcomeActivity start(String answer) throws Exception {
        WelcomeActivity welcome = AppRun.launch(WelcomeActivity.class, new Intent());
        // The dialog is found by the answer's own text, so the button to tap is known to be on it.
        Dialog privacy = dialogWith(answer);
        assertNotNull("privacy agreement", privacy);
        assertTrue(AppRun.tap(privacy.getWindow().getDecorView(), answer));
        return welcome;
    }

    @Test
    public void newInstallReachesMainScreenWithTheServersBottomBar() throws Exception {
        WelcomeActivity welcome = start("同意");
        // Up to eight seconds for the start's loads and MainActivity.
        Activity next = AppRun.waitForNext(8000);
        assertNotNull("next screen", next);
        assertEquals(MainActivity.class, next.getClass());
        assertTrue(welcome.isFinishing());
        // The stored bottom bar has as many entries as the server's bottomBar array, and the index
        // entry comes first.
        assertEquals(server.data().getJSONArray("bottomBar").length(), BottomBarUtil.listBottomBar().size());
        assertEquals("index", BottomBarUtil.listBottomBar().get(0).getType());
        AppRun.loop(2500);
        // 2.5 s later nothing else has started, so MainActivity came once.
        assertNull("started once", AppRun.next());
        Dao<MicroApp, Long> apps = DBHelper.getInstance(next).getMicroAppDao();
        // After the start, the record with id 201 exists, 202 is marked downloaded, and 203 is
        // absent while no one is logged in.
        assertNotNull("installed as a link", apps.queryForId(201L));
        assertTrue("package downloaded and installed", apps.queryForId(202L).isDownload());
        assertNull("not offered before login", apps.queryForId(203L));
    }

    @Test
    public void serverDownShowsRetryAndRetryAfterItIsBackGoesOn() throws Exception {
        // The port is kept so the server can return at the address the app already uses.
        int port = URI.create(server.address()).getPort();
        server.stop();
        start("同意");
        Dialog failed = dialogWith("初始化失败,是否重试？");
        // Restarted only after the failure tip shows, so the start fails first and only the retry
        // can succeed.
        server = PortalServer.start(port);
        retryStartsMainOnce(failed);
    }

    /**
     * Taps 重试 on the tip, its answers let in with the app's clock held (as on a quick network): MainActivity comes
     * next, once, with no 正在加载… left.
     */
    static void retryStartsMainOnce(Dialog failed) throws Exception {
        assertNotNull("retry dialog", failed);
        assertTrue(AppRun.tap(failed.getWindow().getDecorView(), "重试"));
        PreferenceUtil prefs = PreferenceUtil.getInstance(failed.getContext());
        // Polls up to 250 rounds of 20 ms until the bottom-bar tag is stored as 1. Sleeping in
        // real time lets the server answer, while idle runs the due main-looper tasks without
        // moving the app's clock forward.
        for (int i = 0; i < 250 && prefs.queryPersistSysLong(InitUtil.init_net_bottom_tag) != 1; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Activity next = AppRun.waitForNext(8000);
        assertNotNull("next screen after retry", next);
        assertEquals(MainActivity.class, next.getClass());
        // No dialog left means the loading dialog raised by the retry was dismissed.
        assertNull("no 正在加载… left on the welcome screen", AppRun.shownDialog());
        AppRun.loop(2500);
        assertNull("started once", AppRun.next());
    }

    @Test
    public void bottomBarFailedAloneRetryAsksForItAgain() throws Exception {
        // The config comes in; the bottom bar's call fails (HTTP 500) on an app entry the server can't read.
        org.json.JSONArray apps = server.data().getJSONArray("apps");
        // A string in place of an app object makes the server fail the bottom bar's call; the
        // original array stays in apps so it can be put back.
        server.data().put("apps", new org.json.JSONArray().put("unreadable"));
        start("同意");
        // The moment of agreeing, from which the retry's time below is measured.
        long agreed = SystemClock.uptimeMillis();
        Dialog failed = dialogWith("初始化失败,是否重试？");
        // Restored before the retry, so the retried call succeeds.
        server.data().put("apps", apps);
        // 重试 at +1700 ms: its answer comes before the start's own 2 s check, whose run must not start MainActivity again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, agreed + 1700 - SystemClock.uptimeMillis())));
        // Example: if the tip appeared 600 ms after agreeing, idleFor advances 1100 ms and the tap
        // lands at +1700; if more than 1700 ms had already passed, Math.max keeps the advance at
        // 0.
        retryStartsMainOnce(failed);
    }

    /** The page a title in the agreement's text opens when tapped; null when the title is no link. */
    static Activity link(Dialog agreement, String title) throws Exception {
        android.widget.TextView text = (android.widget.TextView) agreement.findViewById(R.id.agree_dialog_content);
        android.text.Spanned shown = (android.text.Spanned) text.getText();
        // When the title is missing, at is -1 and null is returned, whatever getSpans found.
        int at = shown.toString().indexOf(title);
        android.text.style.ClickableSpan[] links = shown.getSpans(at, at + title.length(), android.text.style.ClickableSpan.class);
        if (at < 0 || links.length == 0) {
            return null;
        }
        // The first span over the title is clicked with the TextView as its widget, and the
        // activity it starts is returned.
        links[0].onClick(text);
        return AppRun.next();
    }

    @Test
    public void declinedAgreementEndsTheApp() throws Exception {
        // The agreement's links: 《使用协议》 opens the portal's agreement page, 《隐私政策》 the terms.
        WelcomeActivity welcome = AppRun.launch(WelcomeActivity.class, new Intent());
        Dialog dialog = dialogWith("不同意");
        Activity agreement = link(dialog, "《使用协议》");
        assertEquals(com.minonix.iportal.my.LuasServiceActivity.class, agreement.getClass());
        // fetch returns an array whose element 1 must be the agreement page's address on the
        // server and element 2 its HTML.
        String[] answer = LoginPagesJobTest.fetch(LoginPagesJobTest.loadedUrl(agreement, R.id.service_webview), null);
        assertEquals(server.address() + "/pages/serviceAgreement", answer[1]);
        assertTrue(LoginPagesJobTest.fetch(answer[1], null)[2].contains("<title>使用协议</title>"));
        agreement.finish();
        Activity terms = link(dialog, "《隐私政策》");
        assertEquals(JluzhTermsActivity.class, terms.getClass());
        terms.finish();
        // Declining finishes the welcome screen; 300 ms later nothing else has been started.
        assertTrue(AppRun.tap(dialog.getWindow().getDecorView(), "不同意"));
        assertTrue(welcome.isFinishing());
        AppRun.loop(300);
        assertNull(AppRun.next());
    }
}
