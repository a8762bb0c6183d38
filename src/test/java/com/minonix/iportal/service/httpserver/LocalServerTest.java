package com.minonix.iportal.service.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.HtmlAppActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactSomeOneDetailActivity;
import com.minonix.iportal.my.ChangePswActivity;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.util.Urls;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The local servers the app's start runs in HttpService: SimpleServer hands pages the library
 * www/cordova.js on Urls.HTTPPORT (a free port here), and IOServer, on the port its code fixes
 * (127.0.0.1:3388), opens a screen a page asks for by a jsonp request.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppRun.startServer();
    }

    @Test
    public void pageLoadsCordovaAndOpensAScreenThroughTheLocalServers() throws Exception {
        ServerSocket probe = new ServerSocket(0);
        Urls.HTTPPORT = probe.getLocalPort();
        probe.close();
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!HttpService.class.getName().equals(started.getComponent().getClassName()));
        ServiceController<HttpService> service = Robolectric.buildService(HttpService.class, started).create().startCommand(0, 1);

        // A page in the web container is told, once loaded, where the library is.
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.html");
        Files.write(page.toPath(), "<html><body>轻应用</body></html>".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlAppActivity.class);
        intent.putExtra(HtmlAppActivity.AppUrl, Uri.fromFile(page).toString());
        intent.putExtra(HtmlAppActivity.AppName, "轻应用");
        WebView web = (WebView) AppRun.launch(HtmlAppActivity.class, intent).findViewById(R.id.app_html_webview);
        shadowOf(web).getWebViewClient().onPageFinished(web, Uri.fromFile(page).toString());
        String js = shadowOf(web).getLastLoadedUrl();
        String context = js.substring(js.indexOf("window.iPortal.context = ") + "window.iPortal.context = ".length());
        String libPath = ((JSONObject) new JSONTokener(context).nextValue()).getString("libPath");
        assertEquals("http://localhost:" + Urls.HTTPPORT + "/www/cordova.js", libPath);
        assertEquals(new String(read(RuntimeEnvironment.getApplication().getAssets().open("www/cordova.js")), StandardCharsets.UTF_8),
                new String(fetch(libPath), StandardCharsets.UTF_8));
        // After the context comes the library (www/cordova-src.js): it marks the page ready and hands
        // each call to the bridge as a command naming its callback, which the answer calls.
        String library = js.substring(js.indexOf("window.iPortal.context = "));
        assertTrue(js, library.contains("iPortal.isReady=true") && library.contains("window._suAndroidCall.exec(JSON.stringify(cmd))")
                && library.contains("{service:service,action:action,params:params||{},callback:'iPortal.callbacks.'+name}"));
        ((JsInterface) shadowOf(web).getJavascriptInterface("_suAndroidCall"))
                .exec("{\"service\":\"VersionService\",\"action\":\"getAppVersion\",\"params\":{},\"callback\":\"iPortal.callbacks.c1\"}");
        AppRun.loop(100);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:iPortal.callbacks.c1({\"code\":1,"));

        // A page's request to IOServer opens a user's card with the user it names; IOServer answers its ping.
        String answer = new String(fetch("http://127.0.0.1:3388/?package=com.minonix.iportal&class="
                + ContactSomeOneDetailActivity.class.getName() + "&jsonpcallback=opened&userId=1003&userName=%E7%8E%8B%E4%BA%94"), StandardCharsets.UTF_8);
        assertEquals("opened(true);", answer);
        AppRun.loop(100);
        Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ContactSomeOneDetailActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(1003L, card.getLongExtra("user", 0));
        assertEquals("王五", card.getStringExtra("userName"));
        assertEquals("IOServer", card.getStringExtra("fromActivity"));
        assertEquals("ok", ping());
        // A screen that no other app can start (not exported) isn't opened for a page either.
        assertEquals("opened(false);", new String(fetch("http://127.0.0.1:3388/?package=com.minonix.iportal&class="
                + ChangePswActivity.class.getName() + "&jsonpcallback=opened"), StandardCharsets.UTF_8));
        AppRun.loop(100);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // The service stops, and the library's server with it.
        // (a closed server socket stops listening once its accepting thread has woken up)
        service.destroy();
        try {
            for (int i = 0; i < 40; i++, Thread.sleep(50)) {
                new Socket("127.0.0.1", Urls.HTTPPORT).close();
            }
            fail("SimpleServer still listens");
        } catch (ConnectException expected) {
        }
    }

    /** Reads a local address, once its server listens (it starts on a thread of its own). */
    private static byte[] fetch(String address) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return read(new URL(address).openStream());
            } catch (ConnectException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    private static String ping() throws Exception {
        Socket socket = new Socket("127.0.0.1", 3388);
        PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
        writer.println("test://ping");
        String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        socket.close();
        return status;
    }

    private static byte[] read(InputStream in) throws Exception {
        assertNotNull(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
