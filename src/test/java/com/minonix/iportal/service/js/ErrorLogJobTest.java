/*
 * Follows error logs from the device to the portal server, which records what it receives in
 * server.data(). First, the test writes a crash file and runs the start screen, which uploads and
 * deletes that file. Second, a page reports an error through the bridge and commits it while a
 * user is signed in. Third, with the current user cleared, the commit needs a verification code
 * that the test reads from the server's data. The steps share one page, one bridge and the uploads
 * array, so they must run in this order.
 */
package com.minonix.iportal.service.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.HtmlAppActivity;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.WelcomeActivity;
import com.minonix.iportal.util.CrashHandler;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Error logs reach the server: a page's error through the bridge, committed and uploaded by
 * MyUtil.submitErrorLog; and the crash files the start (WelcomeActivity) sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorLogJobTest {
    private static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @Test
    public void errorLogsReachTheServer() throws Exception {
        // A crash is written to a file, and the next start sends it.
        CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new IllegalStateException("boom at 42"));
        File[] crashes = new File(FileUtil.PERSONAL_PATH + "/crash/").listFiles();
        // Exactly one file, so crashes[0] below is this crash.
        assertEquals(1, crashes.length);

        AppRun.launch(WelcomeActivity.class, new Intent());
        // The start screen first shows a dialog that must be agreed to; only after that does it
        // send the crash files.
        assertTrue(AppRun.tap(AppRun.shownDialog().getWindow().getDecorView(), "同意"));
        // The upload runs in the background, so the test polls up to 100 times 50 ms for the sent
        // file to disappear.
        for (int i = 0; i < 100 && crashes[0].exists(); i++) {
            AppRun.loop(50);
        }
        // The server keeps the crash text; the sent file is deleted.
        assertFalse(crashes[0].exists());
        JSONArray logs = server.data().getJSONArray("errorLogs");
        assertEquals(1, logs.length());
        assertTrue(logs.getJSONObject(0).getString("remark").contains("java.lang.IllegalStateException: boom at 42"));

        // The start goes on to the main screen before the user signs in.
        Intent main = null;
        for (int i = 0; i < 200 && main == null; i++) {
            AppRun.loop(50);
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // A page's error, logged and committed through the bridge by a signed-in user.
        LoginJobTest.signIn("zhangsan", "Zs#2026");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlAppActivity.class);
        intent.putExtra(HtmlAppActivity.AppUrl, server.address() + "/apps/repair.html");
        intent.putExtra(HtmlAppActivity.AppName, "报修");
        HtmlAppActivity page = AppRun.launch(HtmlAppActivity.class, intent);
        WebView webView = (WebView) page.findViewById(R.id.app_html_webview);
        JsInterface bridge = (JsInterface) shadowOf(webView).getJavascriptInterface("_suAndroidCall");

        // The error is stored on the device, so checkHasErrorLog turns true until a commit sends
        // it.
        bridge.exec("{\"service\":\"LogService\",\"action\":\"error\",\"params\":{\"content\":\"TypeError: x is undefined\"},\"callback\":\"cb\"}");
        AppRun.loop(100);
        assertTrue(SeuLogUtil.checkHasErrorLog());
        bridge.exec("{\"service\":\"LogService\",\"action\":\"commitLog\",\"params\":{},\"callback\":\"cb\"}");
        for (int i = 0; i < 100 && SeuLogUtil.checkHasErrorLog(); i++) {
            AppRun.loop(50);
        }
        // The server got the zipped log with the page's error; the sent log is cleared on the device.
        assertFalse(SeuLogUtil.checkHasErrorLog());
        JSONArray uploads = server.data().getJSONArray("mobileErrorLogs");
        assertEquals(1, uploads.length());
        assertEquals("android", uploads.getJSONObject(0).getString("clientType"));
        assertTrue(uploads.getJSONObject(0).getJSONArray("entries").getJSONObject(0).getString("text").contains("TypeError: x is undefined"));

        // The app run again with the user stored but not signed in: the log goes anonymously, after the code
        // of the portal's picture; a wrong code is refused and the log kept, the picture's code sends it.
        SeuMobileUtil.clearCurrentUser();
        bridge.exec("{\"service\":\"LogService\",\"action\":\"error\",\"params\":{\"content\":\"ReferenceError: y\"},\"callback\":\"cb\"}");
        commitWithCode(bridge, "12345");
        // The commit flag stays set while the wrong code is being refused; the test waits for it
        // to drop before checking that nothing was sent.
        for (int i = 0; i < 100 && ErrorLogCall.isJscommit; i++) {
            AppRun.loop(50);
        }
        assertTrue(SeuLogUtil.checkHasErrorLog());
        // uploads is the same array the server keeps adding to, so its length still reflects later
        // uploads; it stays at 1 after the refused code.
        assertEquals(1, uploads.length());
        commitWithCode(bridge, null);
        for (int i = 0; i < 100 && SeuLogUtil.checkHasErrorLog(); i++) {
            AppRun.loop(50);
        }
        assertEquals(2, uploads.length());
        // The anonymous upload carries no userId.
        assertFalse(uploads.getJSONObject(1).has("userId"));
        assertTrue(uploads.getJSONObject(1).getJSONArray("entries").getJSONObject(0).getString("text").contains("ReferenceError: y"));
        page.finish();
    }

    /**
     * Commits the log from the bridge's own thread, as a WebView calls it; once the code dialog shows the portal's
     * picture on the page, sends this code, or the picture's own (null).
     * Memory is collected while the picture loads: the main looper, once it has started the commit, hands it over only after.
     */
    private static void commitWithCode(JsInterface bridge, String code) throws Exception {
        // exec runs on its own thread, which is joined before the main looper runs, the order a
        // WebView's bridge call has.
        Thread bridgeThread = new Thread(() -> bridge.exec("{\"service\":\"LogService\",\"action\":\"commitLog\",\"params\":{},\"callback\":\"cb\"}"));
        bridgeThread.start();
        bridgeThread.join();
        // Runs the tasks the commit posted to the main looper, which opens the code dialog and
        // starts loading the picture.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 5; i++) {
            Thread.sleep(100);
            System.gc();
        }
        Dialog dialog = null;
        // Polls until a dialog shows and its confirm button is enabled, which only happens once
        // the picture has loaded.
        for (int i = 0; i < 100 && (dialog == null || !dialog.findViewById(R.id.identify_code_plsBtnConfirm).isEnabled()); i++) {
            AppRun.loop(50);
            dialog = AppRun.shownDialog();
        }
        // shown on the page
        Context shownOn = dialog.getContext();
        // Unwraps ContextWrapper layers until it reaches the activity, to prove the dialog belongs
        // to the page and not to another context.
        while (shownOn instanceof ContextWrapper && !(shownOn instanceof HtmlAppActivity)) {
            shownOn = ((ContextWrapper) shownOn).getBaseContext();
        }
        assertTrue(shownOn instanceof HtmlAppActivity);
        assertNotNull(((ImageView) dialog.findViewById(R.id.identify_code_imageview)).getDrawable());
        assertTrue(dialog.findViewById(R.id.identify_code_plsBtnConfirm).isEnabled());
        if (code == null) {
            // The server thread writes this data, so it is read under the same lock.
            synchronized (server.data()) {
                JSONObject codes = server.data().getJSONObject("errorLogCodes");
                // Takes the code stored under the first key of errorLogCodes.
                code = codes.getString(codes.keys().next());
            }
        }
        ((EditText) dialog.findViewById(R.id.identify_code_edittext_edit)).setText(code);
        assertTrue(dialog.findViewById(R.id.identify_code_plsBtnConfirm).isShown());
        dialog.findViewById(R.id.identify_code_plsBtnConfirm).performClick();
    }
}
