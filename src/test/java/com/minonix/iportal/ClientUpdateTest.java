/*
 * Checks the update dialog shown at start when the server lists a newer release. Each test appends
 * a release to the server's data, starts the app through StartTest, finds the dialog by its title
 * text and taps its buttons. The whole class shares one server, and added releases are removed
 * after each test.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The client update the client config offers at start. */
@RunWith(RobolectricTestRunner.class)
public class ClientUpdateTest {
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The server offers a newer release than the client's 1.3.1. */
    static JSONObject release(String version, int forceUpdate) throws Exception {
        // The download path follows the version; for example, 1.3.5 gives
        // /mobile/download/iportal-1.3.5.apk.
        JSONObject release = new JSONObject().put("version", version).put("file", "/mobile/download/iportal-" + version + ".apk")
                .put("content", "修复了若干问题").put("forceUpdate", forceUpdate);
        // The server's data is changed only while holding its lock, as everywhere in these tests.
        synchronized (server.data()) {
            server.data().getJSONArray("releases").put(release);
        }
        // The same object stays in the server's list, so counts the server adds to it, such as
        // downloads, can be read from it.
        return release;
    }

    @After
    public void withdrawReleases() throws Exception {
        synchronized (server.data()) {
            JSONArray releases = server.data().getJSONArray("releases");
            // Every release past the first two is dropped, so releases added by one test never
            // reach the next.
            while (releases.length() > 2) {
                releases.remove(2);
            }
        }
    }

    @Test
    public void updateDialogShowsTheReleaseAndSkipGoesOn() throws Exception {
        release("1.3.5", 0);
        StartTest.start("同意");
        Dialog update = StartTest.dialogWith("新版本发布啦");
        assertNotNull("update dialog", update);
        // The dialog text joins the version and the notes with CRLF.
        assertTrue(AppRun.texts(update.getWindow().getDecorView()).contains("最新版本：1.3.5\r\n修复了若干问题"));
        assertTrue(AppRun.tap(update.getWindow().getDecorView(), "跳过"));
        Activity next = AppRun.waitForNext(5000);
        assertNotNull("next screen", next);
        assertEquals(MainActivity.class, next.getClass());
    }

    @Test
    public void forcedUpdateCannotBeSkippedAndDownloadsTheRelease() throws Exception {
        JSONObject release = release("1.3.6", 1);
        // A new process takes this from its own storage; this JVM keeps the first test's.
        SettingManager.DIALOG_APK_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + SeuUtil.SUDY_TAG + "/apk/";
        StartTest.start("同意");
        Dialog update = StartTest.dialogWith("新版本发布啦");
        assertNotNull("update dialog", update);
        assertFalse("no skip", AppRun.tap(update.getWindow().getDecorView(), "跳过"));
        // A forced update has no skip button on screen and cannot be dismissed.
        assertFalse(shadowOf(update).isCancelable());
        assertTrue(AppRun.tap(update.getWindow().getDecorView(), "更新"));
        Intent install = null;
        // Polls up to 100 times at 50 ms each, about five seconds, for the download to finish and
        // hand the file to the installer.
        for (int i = 0; i < 100 && install == null; i++) {
            AppRun.loop(50);
            install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("handed to the installer", install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The server counted exactly one download of this release.
        assertEquals(1, release.getInt("downloads"));
    }
}
