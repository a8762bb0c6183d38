/*
 * Checks the start-up popup. Before the app starts, a popupBox entry is put into the server's
 * config; the welcome flow is then run through its privacy agreement, and the popup screen that
 * follows is examined. shownPopup polls Robolectric's queue of started activities for the popup's
 * intent and builds that activity through a controller. tapStartsMain taps text on the popup and
 * expects MainActivity next. An "auto" popup counts down from its showTime of 3 and goes on by
 * itself; a "click" popup is closed by a tap on its words.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.minonix.stub.PortalServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start-up popup the client config carries. */
@RunWith(RobolectricTestRunner.class)
public class StartPopupTest {
    /**
     * Started before the class and stopped after it; each test rewrites its popupBox before
     * starting the app.
     */
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    /** The popup the portal's client config carries, closing by itself ("auto") or on a tap. */
    static void popup(String disappearType) throws Exception {
        // The write holds the data object's lock, so it is not interleaved with other code that
        // takes the same lock.
        synchronized (server.data()) {
            // showTime 3 is the first countdown value the tests read as "3"; the other fields are
            // passed as given.
            server.data().put("popupBox", new JSONObject().put("id", 7).put("url", server.address() + "/popup/7.htm")
                    .put("disappearType", disappearType).put("showTime", 3).put("showCount", 2).put("title", "迎新周"));
        }
    }

    /** The popup the start goes on to, shown. */
    private static ActivityController<PopWindowActivity> shownPopup() throws Exception {
        Intent shown = null;
        // Up to 400 rounds of 20 ms, about eight seconds, taking one started intent per round; the
        // first intent found must be the popup's.
        for (int i = 0; i < 400 && shown == null; i++) {
            AppRun.loop(20);
            shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("popup", shown);
        assertEquals(PopWindowActivity.class.getName(), shown.getComponent().getClassName());
        // setup takes the popup through create, start and resume, so it is on screen like a
        // launched activity.
        return Robolectric.buildActivity(PopWindowActivity.class, shown).setup();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void popupShowsCountsDownAndGoesOn() throws Exception {
        popup("auto");
        StartTest.start("同意");
        Activity popup = AppRun.waitForNext(8000);
        assertNotNull("popup", popup);
        assertEquals(PopWindowActivity.class, popup.getClass());
        // "3" first and "2" after 1.1 s, so the countdown drops by one each second.
        assertTrue(AppRun.texts(popup.getWindow().getDecorView()).contains("3"));
        AppRun.loop(1100);
        assertTrue(AppRun.texts(popup.getWindow().getDecorView()).contains("2"));
        // Within three more seconds the countdown ends, MainActivity starts and the popup
        // finishes.
        Activity next = AppRun.waitForNext(3000);
        assertNotNull("next screen after the countdown", next);
        assertEquals(MainActivity.class, next.getClass());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void autoPopupSkippedByATapStartsTheMainScreenOnce() throws Exception {
        popup("auto");
        Activity welcome = StartTest.start("同意");
        ActivityController<PopWindowActivity> popup = shownPopup();
        // The countdown the user sees, tapped to skip it.
        tapStartsMain(popup, "3");
        // The welcome screen is paused and stopped, as the system does once other screens cover
        // it.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(welcome);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(welcome);
        // Past the countdown's end, no second main screen.
        AppRun.loop(4500);
        // 4.5 s reaches past the 3 s countdown; an empty queue shows the skipped countdown started
        // nothing more.
        assertNull("started once", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void clickPopupClosesOnATapOnItsWords() throws Exception {
        popup("click");
        StartTest.start("同意");
        ActivityController<PopWindowActivity> popup = shownPopup();
        tapStartsMain(popup, "点击消失");
    }

    /** Taps the text on the popup: MainActivity is started and the popup closes (left stopped). */
    static void tapStartsMain(ActivityController<PopWindowActivity> popup, String text) throws Exception {
        // The next intent is read with no loop in between, so the tap must start MainActivity at
        // once.
        assertTrue(AppRun.tap(popup.get().getWindow().getDecorView(), text));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(popup.get().isFinishing());
        // Stopped after finishing, so the popup is not left resumed.
        popup.pause().stop();
    }
}
