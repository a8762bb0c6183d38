/*
 * Runs the scan flow end to end in Robolectric against the shared server, with no camera. QR codes
 * are drawn into PNG files with ZXing's QRCodeWriter and handed to MipcaActivityCapture through
 * its gallery button. The first test goes from the messages toolbar to a web page. The second
 * walks through a blank picture, an app link for an app not yet installed, the same link after a
 * page installs it, a scan driven through the bridge, and an app that survives a logout. Its steps
 * depend on one another: installs, cached parameters and the signed-in user carry forward.
 */
package com.minonix.zxing.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.HtmlAppActivity;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.app.ShtvuAddAppActivity;
import com.minonix.iportal.my.SettingActivity;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.upgrader.Upgrader;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Scanning a QR code: the camera is a device, so the code is read from a picture chosen in the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ScanJobTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppRun.startServer();
    }

    @Test
    public void scanFromTheMessagesToolbarOpensTheLink() throws Exception {
        // The database and a signed-in user must exist before MainActivity reads them.
        Upgrader.init(RuntimeEnvironment.getApplication());
        LoginJobTest.signIn("zhangsan", "Zs#2026");
        // showType 1 opens the screen whose toolbar holds scan_add_friend.
        MainActivity main = AppRun.launch(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("showType", "1"));
        AppRun.loop(300);
        main.findViewById(R.id.scan_add_friend).performClick();
        MipcaActivityCapture capture = (MipcaActivityCapture) AppRun.next();
        // A decoded https link opens HtmlAppActivity on exactly that address, and the capture
        // screen finishes itself.
        pick(capture, picture("https://www.campus.example/notice/12"));
        Activity web = AppRun.waitForNext(3000);
        assertEquals(HtmlAppActivity.class, web.getClass());
        assertEquals("https://www.campus.example/notice/12",
                shadowOf((WebView) web.findViewById(R.id.app_html_webview)).getLastLoadedUrl());
        assertTrue(capture.isFinishing());
    }

    @Test
    public void decodedTextGoesWhereItBelongs() throws Exception {
        Upgrader.init(RuntimeEnvironment.getApplication());
        LoginJobTest.signIn("zhangsan", "Zs#2026");
        // A picture without a code: the scanner asks for another.
        MipcaActivityCapture capture = AppRun.launch(MipcaActivityCapture.class, new Intent());
        File blank = new File(RuntimeEnvironment.getApplication().getCacheDir(), "blank.png");
        // An all-black 200×200 picture holds no code, so the hint text changes and the screen
        // stays open for another pick.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", blank);
        pick(capture, blank);
        assertEquals("未发现二维码，请重新选择图片", ((TextView) capture.findViewById(R.id.capture_hint)).getText().toString());

        // An app link for an app not installed: its parameters are kept, and the user is told.
        pick(capture, picture("iportal-app:com.campus.leave?day=3"));
        assertEquals("应用未安装", ShadowToast.getTextOfLatestToast());
        assertEquals("day=3", PreferenceUtil.getInstance(capture).queryCacheSysString("PARAMS_com.campus.leave"));

        // Once a page has installed it, the same link opens it on its address.
        AppRun.onWifi();
        File page = new File(RuntimeEnvironment.getApplication().getFilesDir(), "install.html");
        // A local HTML file gives the bridge a page to attach to; installing through it with
        // appVersionId 204 must answer with 应用安装成功.
        Files.write(page.toPath(), "<html><body>安装</body></html>".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlAppActivity.class);
        intent.putExtra(HtmlAppActivity.AppUrl, Uri.fromFile(page).toString());
        WebView web = (WebView) AppRun.launch(HtmlAppActivity.class, intent).findViewById(R.id.app_html_webview);
        exec(web, "AppService", "install", "{\"appVersionId\":\"204\"}");
        assertEquals("应用安装成功", answer(web).getString("msg"));
        // Now the same link opens WebAppActivity, which loads /apps/leave.html only after
        // asynchronous work, so the loop polls; String.valueOf keeps a null URL from throwing
        // while it waits.
        pick(capture, picture("iportal-app:com.campus.leave?day=3"));
        Activity app = AppRun.next();
        assertEquals(WebAppActivity.class, app.getClass());
        web = (WebView) app.findViewById(R.id.app_html_webview);
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/apps/leave.html"); i++) {
            AppRun.loop(50);
        }
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/apps/leave.html"));

        // The app (it holds the camera permission) scans through the bridge: the text goes back to its callback.
        exec(web, "ScanService", "scan2DBarCode", "{}");
        capture = (MipcaActivityCapture) AppRun.next();
        pick(capture, picture("A-1024"));
        JSONObject scanned = answer(web);
        assertEquals(1, scanned.getIntValue("code"));
        assertEquals("A-1024", scanned.getJSONObject("data").getString("result"));
        assertTrue(capture.isFinishing());

        // An app for signed-in users, installed by a page, leaves the app centre's cache when a guest
        // opens the add-apps screen; signed in again, its link still opens it.
        web = (WebView) AppRun.launch(HtmlAppActivity.class, intent).findViewById(R.id.app_html_webview);
        exec(web, "AppService", "install", "{\"appVersionId\":\"206\"}");
        assertEquals("应用安装成功", answer(web).getString("msg"));
        // Logging out through settings makes the add-apps screen open as a guest, where the tab
        // labelled 服务 must appear.
        AppRun.launch(SettingActivity.class, new Intent()).findViewById(R.id.setting_logout).performClick();
        ShtvuAddAppActivity add = AppRun.launch(ShtvuAddAppActivity.class, new Intent());
        for (int i = 0; i < 100 && !AppRun.texts(add.findViewById(R.id.tl_2)).contains("服务"); i++) {
            AppRun.loop(50);
        }
        assertTrue(AppRun.texts(add.findViewById(R.id.tl_2)).contains("服务"));
        add.finish();
        // Logging in completes asynchronously, so this waits until SeuMobileUtil reports a current
        // user.
        LoginJobTest.typeAndLogin("zhangsan", "Zs#2026");
        for (int i = 0; i < 100 && SeuMobileUtil.getCurrentUser() == null; i++) {
            AppRun.loop(50);
        }
        capture = AppRun.launch(MipcaActivityCapture.class, new Intent());
        // The library link still opens /apps/library.html after the guest visit.
        pick(capture, picture("iportal-app:com.campus.library?shelf=2"));
        web = (WebView) AppRun.waitForNext(3000).findViewById(R.id.app_html_webview);
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("/apps/library.html"); i++) {
            AppRun.loop(50);
        }
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("/apps/library.html"));
    }

    /**
     * Every request names done as its callback, which is why answer only looks for that prefix;
     * params is inserted as raw JSON.
     */
    private static void exec(WebView page, String service, String action, String params) {
        ((JsInterface) shadowOf(page).getJavascriptInterface("_suAndroidCall")).exec("{\"service\":\"" + service
                + "\",\"action\":\"" + action + "\",\"params\":" + params + ",\"callback\":\"done\"}");
    }

    /** The answer the page's callback got. */
    private static JSONObject answer(WebView page) throws Exception {
        // Polls until the last URL starts with javascript:done(, then strips that prefix and the
        // last two characters before parsing; if the callback never comes, whatever URL is last
        // gets parsed.
        for (int i = 0; i < 100 && !shadowOf(page).getLastLoadedUrl().startsWith("javascript:done("); i++) {
            AppRun.loop(50);
        }
        String js = shadowOf(page).getLastLoadedUrl();
        return JSON.parseObject(js.substring("javascript:done(".length(), js.length() - 2));
    }

    /** A PNG of the QR code of the text. */
    private static File picture(String text) throws Exception {
        // One pixel per matrix cell: black (0) where a module is set and white (0xffffff)
        // elsewhere; each file goes into the cache directory.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xffffff);
            }
        }
        File file = File.createTempFile("code", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Taps 相册 and hands back the picture, as the gallery does; waits for the reading. */
    private static void pick(MipcaActivityCapture capture, File picture) throws Exception {
        // The click must start an ACTION_PICK for a result. The test answers it with RESULT_OK and
        // a file URI, then runs the looper for 1000 ms so the decoding and any screen it opens
        // have happened before the caller checks.
        capture.findViewById(R.id.capture_pick).performClick();
        Intent pick = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        AppRun.loop(1000);
    }
}
