package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.minonix.stub.PortalServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 8 job 3: the start-up popup the client config carries. */
@RunWith(RobolectricTestRunner.class)
public class StartPopupTest {
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
        synchronized (server.data()) {
            server.data().put("popupBox", new JSONObject().put("id", 7).put("url", server.address() + "/popup/7.htm")
                    .put("disappearType", "auto").put("showTime", 3).put("showCount", 2).put("title", "迎新周"));
        }
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void popupShowsCountsDownAndGoesOn() throws Exception {
        StartTest.start("同意");
        Activity popup = AppRun.waitForNext(8000);
        assertNotNull("popup", popup);
        assertEquals(PopWindowActivity.class, popup.getClass());
        assertTrue(AppRun.texts(popup.getWindow().getDecorView()).contains("3"));
        AppRun.loop(1100);
        assertTrue(AppRun.texts(popup.getWindow().getDecorView()).contains("2"));
        Activity next = AppRun.waitForNext(3000);
        assertNotNull("next screen after the countdown", next);
        assertEquals(MainActivity.class, next.getClass());
        assertTrue(popup.isFinishing());
    }
}
