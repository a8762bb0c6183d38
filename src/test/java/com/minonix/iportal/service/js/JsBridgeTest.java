/*
 * Tests drive the JavaScript bridge of HtmlAppActivity without running any script: each test
 * launches the container, takes the interface registered as _suAndroidCall, calls exec with a JSON
 * command, runs the main looper and reads the javascript: URL the bridge loaded last, which holds
 * the callback and its answer. A stub portal server, started once for the class, answers the ajax,
 * download and chat lookups. The first test sends its commands in order and signs in only before
 * the chat steps; the second follows a fingerprint request through a screen that is recreated
 * before the outcome arrives.
 */
package com.minonix.iportal.service.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.FingerprintIdentificationActivity;
import com.minonix.iportal.HtmlAppActivity;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.my.ChangePswActivity;
import com.minonix.stub.PortalServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A light-app page in the app's web container calls window._suAndroidCall.exec as its script would
 * (Robolectric runs no JavaScript), and the answer reaches the page's callback as the
 * javascript: URL the bridge loads.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    /**
     * Shared by both tests; its address prefixes the ajax and download URLs, so it must be running
     * before any test method.
     */
    private static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    /**
     * The callback name onVersion is the page function the answer is loaded into, so the expected
     * URL later begins javascript:onVersion(.
     */
    private static final String VERSION_CMD = "{\"service\":\"VersionService\",\"action\":\"getAppVersion\",\"params\":{},\"callback\":\"onVersion\"}";

    @Test
    public void pageCallsTheBridgeAndItsCallbackGetsTheAnswer() throws Exception {
        // The page's script shows how a real page calls the bridge, but Robolectric never runs it;
        // the test calls exec itself below.
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bridge.html");
        FileOutputStream out = new FileOutputStream(page);
        out.write(("<html><body><script>function onVersion(r){document.title=r.data.version}"
                + "_suAndroidCall.exec('" + VERSION_CMD + "');</script></body></html>").getBytes(StandardCharsets.UTF_8));
        out.close();
        String url = Uri.fromFile(page).toString();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlAppActivity.class);
        intent.putExtra(HtmlAppActivity.AppUrl, url);
        intent.putExtra(HtmlAppActivity.AppName, "桥接测试");
        HtmlAppActivity activity = AppRun.launch(HtmlAppActivity.class, intent);
        WebView webView = (WebView) activity.findViewById(R.id.app_html_webview);
        // The container loads exactly the URL given in the AppUrl extra.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        JsInterface bridge = (JsInterface) shadowOf(webView).getJavascriptInterface("_suAndroidCall");
        // A secure page's insecure content doesn't load beside the bridge.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());

        // An answer from the app itself: the client version.
        assertEquals("", bridge.exec(VERSION_CMD));
        // exec returned an empty string, so the answer comes later as a posted load; running the
        // looper lets it happen.
        AppRun.loop(100);
        assertEquals("javascript:onVersion({\"code\":1,\"data\":{\"version\":\"1.3.1\"}});", shadowOf(webView).getLastLoadedUrl());

        // An unknown service, or an ajax call without its request, takes the error path: code 0 at once.
        assertEquals(0, JSON.parseObject(bridge.exec("{\"service\":\"NoService\",\"action\":\"x\",\"callback\":\"cb\"}")).getIntValue("code"));
        // Params without a request key fail at once: exec itself returns code 0 instead of calling
        // back.
        assertEquals(0, JSON.parseObject(bridge.exec("{\"service\":\"Ajax\",\"action\":\"request\",\"params\":{},\"callback\":\"cb\"}")).getIntValue("code"));

        // An ajax call that reaches the portal server, answered later through the callback.
        JSONObject request = new JSONObject();
        request.put("url", server.address() + "/mobile/queryAppCategory.mo");
        request.put("method", "GET");
        request.put("headers", new JSONObject());
        request.put("async", true);
        request.put("body", "");
        request.put("charset", "UTF-8");
        JSONObject cmd = new JSONObject();
        cmd.put("service", "Ajax");
        cmd.put("action", "request");
        JSONObject params = new JSONObject();
        // The request travels as a JSON string inside params, not as a nested object.
        params.put("request", request.toJSONString());
        cmd.put("params", params);
        cmd.put("callback", "onAjax");
        assertEquals("", bridge.exec(cmd.toJSONString()));
        String answer = null;
        // The ajax answer comes back from the network, so the looper runs in 50 ms steps, at most
        // 100 of them (about 5 s), until the last load is the onAjax callback.
        for (int i = 0; i < 100 && answer == null; i++) {
            AppRun.loop(50);
            String last = shadowOf(webView).getLastLoadedUrl();
            if (last.startsWith("javascript:onAjax(")) {
                // Drops the prefix and the closing two characters ");", so
                // "javascript:onAjax({...});" leaves "{...}".
                answer = last.substring("javascript:onAjax(".length(), last.length() - 2);
            }
        }
        JSONObject result = JSON.parseObject(answer);
        assertEquals(1, result.getIntValue("code"));
        assertEquals(200, result.getJSONObject("data").getIntValue("status"));
        // data.body is the raw response text, itself JSON, so it is parsed a second time.
        JSONObject body = JSON.parseObject(result.getJSONObject("data").getString("body"));
        assertEquals("1", body.getString("result"));
        assertTrue(body.getJSONArray("data").toJSONString().contains("\"办公\""));

        // A download the page asks for comes on the WebView's own bridge thread: the progress shows and the file is saved.
        String download = "{\"service\":\"DownloadService\",\"action\":\"download\",\"params\":{\"downloadUrl\":\""
                + server.address() + "/files/campus-map.png\"},\"callback\":\"onDownload\"}";
        // exec runs off the main looper, on a thread of its own, as a WebView calls its
        // interfaces, so the download has to reach the main thread for its progress and toast.
        HandlerThread bridgeThread = new HandlerThread("JavaBridge");
        bridgeThread.start();
        new Handler(bridgeThread.getLooper()).post(() -> bridge.exec(download));
        // String.valueOf turns a missing toast text into "null", which never matches, so the loop
        // keeps waiting instead of throwing.
        for (int i = 0; i < 100 && !String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("文件保存在:"); i++) {
            AppRun.loop(50);
        }
        // The text after the prefix is the saved path, which must name an existing file.
        assertTrue(new File(ShadowToast.getTextOfLatestToast().substring("文件保存在:".length())).isFile());
        // quitSafely lets messages already queued finish before the thread ends.
        bridgeThread.quitSafely();

        // IMService.openChat of a signed-in user opens the group's or the person's chat, named as the portal names them.
        LoginJobTest.signIn("zhangsan", "Zs#2026");
        // A signed-in user is needed for openChat; "b:301" is expected to open the group chat and
        // "u:1003" the person chat, each named as the portal names them.
        Intent chat = openChat(bridge, "b:301");
        assertEquals(DialogClusterActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("计算机学院教师群", chat.getStringExtra("targetName"));
        chat = openChat(bridge, "u:1003");
        assertEquals(DialogPersonActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u:1003", chat.getStringExtra("targetId"));
        assertEquals("王五", chat.getStringExtra("targetName"));

        // SystemService.startActivity refuses a screen that no other app can start (not exported).
        bridge.exec("{\"service\":\"SystemService\",\"action\":\"startActivity\",\"params\":{\"packageName\":\"com.minonix.iportal\","
                + "\"className\":\"" + ChangePswActivity.class.getName() + "\",\"extras\":\"{}\"},\"callback\":\"onStart\"}");
        // The refusal also goes through the callback, so the looper must run before the last load
        // is read.
        AppRun.loop(100);
        answer = shadowOf(webView).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:onStart(") && answer.contains("\"code\":0"));
        // No screen may be started for a refused request.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        activity.finish();
    }

    @Test
    public void pageAsksForTheFingerprintAndGetsTheOutcomeAfterTheScreenTurns() throws Exception {
        // Hardware present and one enrolled fingerprint is the state under which handleAuth is
        // expected to start the fingerprint screen.
        ShadowFingerprintManager reader = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlAppActivity.class);
        // Only the bridge is used here, so the page itself needn't exist.
        intent.putExtra(HtmlAppActivity.AppUrl, "file:///android_asset/none.html");
        HtmlAppActivity activity = AppRun.launch(HtmlAppActivity.class, intent);
        WebView webView = (WebView) activity.findViewById(R.id.app_html_webview);
        JsInterface bridge = (JsInterface) shadowOf(webView).getJavascriptInterface("_suAndroidCall");

        bridge.exec("{\"service\":\"BiometricsService\",\"action\":\"handleAuth\",\"params\":{},\"callback\":\"onAuth\"}");
        // handleAuth starts the fingerprint screen rather than answering straight away.
        Intent finger = LoginJobTest.nextIntent(1000);
        assertEquals(FingerprintIdentificationActivity.class.getName(), finger.getComponent().getClassName());
        // The screen is built from the started intent so it carries whatever the bridge put in it.
        ActivityController<FingerprintIdentificationActivity> screen = Robolectric.buildActivity(FingerprintIdentificationActivity.class, finger).setup();
        // Turning the screen recreates it; the outcome must still reach the page afterwards.
        screen.recreate();
        // The shadow reports success to the recreated screen's pending authentication.
        reader.authenticationSucceeds();
        AppRun.loop(100);
        String answer = shadowOf(webView).getLastLoadedUrl();
        assertTrue(answer, answer.startsWith("javascript:onAuth(") && answer.contains("\"code\":1"));
        // After success no further screen may start within the short wait.
        assertNull(LoginJobTest.nextIntent(300));
        // Tears the screen down through its lifecycle so it doesn't outlive the test.
        screen.pause().stop().destroy();
        activity.finish();
    }

    /** The chat screen the page's IMService.openChat starts once the portal has answered. */
    private static Intent openChat(JsInterface bridge, String address) throws Exception {
        // The chat target comes from the portal's answer, so the started screen appears only after
        // the network round trip.
        bridge.exec("{\"service\":\"IMService\",\"action\":\"openChat\",\"params\":{\"address\":\"" + address + "\"},\"callback\":\"onChat\"}");
        Intent chat = null;
        // Polls in 50 ms steps, at most 100 times; if nothing starts, null is returned and the
        // caller fails on getComponent.
        for (int i = 0; i < 100 && chat == null; i++) {
            AppRun.loop(50);
            chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return chat;
    }
}
