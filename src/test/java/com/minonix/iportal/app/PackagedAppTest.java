/*
 * Follows a packaged micro-app through the signed-in search. The first open downloads and unpacks
 * the app and loads its entrance file into the WebView. The test then rewrites the server's record
 * to a new id and version and ages the stored app code. A second open must replace the install and
 * obtain a new code. The static server field gives the test direct access to the server's JSON
 * data, both to read installCount and to rewrite the published app.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.search.IndexSearchActivity;
import com.minonix.iportal.search.IndexSearchTest;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SettingManager;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * A packaged micro-app (校园卡) found by the signed-in search: downloaded, unpacked, opened on its
 * entrance page; then upgraded in place, its expired app code renewed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class PackagedAppTest {
    private static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @Test
    public void packagedAppIsDownloadedUnpackedAndOpened() throws Exception {
        Upgrader.init(RuntimeEnvironment.getApplication());
        AppRun.onWifi();
        LoginJobTest.signIn("zhangsan", "Zs#2026");
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        AppRun.loop(1500);
        main.findViewById(R.id.et_search).performClick();
        IndexSearchActivity search = (IndexSearchActivity) AppRun.next();
        IndexSearchTest.search(search, "校园卡");
        assertTrue(HomeAppsChoiceTest.clickItem(search.findViewById(R.id.search_app_recy), "校园卡"));
        // The package is fetched from the store, unpacked into the app's directory and opened on its entrance page.
        Activity web = AppRun.waitForNext(5000);
        assertEquals(WebAppActivity.class, web.getClass());
        // 203 is the app's id in the server data, the same id looked up below for installCount;
        // the entrance page is www/index.html under that app's directory.
        File entrance = new File(SettingManager.getSettingsManager(web).getAppDirectory(203), "www/index.html");
        WebView webView = (WebView) web.findViewById(R.id.app_html_webview);
        // Download and unpack finish later, so this polls up to 100 rounds. String.valueOf keeps
        // the check working while getLastLoadedUrl is still null.
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(webView).getLastLoadedUrl()).endsWith(entrance.getPath()); i++) {
            AppRun.loop(50);
        }
        // The loaded URL is the failure message, so a failure shows what was loaded instead.
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().startsWith("file:"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith(entrance.getPath()));
        // Reading the file back shows the package was actually unpacked on disk, not only that a
        // URL was formed.
        assertTrue(new String(Files.readAllBytes(entrance.toPath()), StandardCharsets.UTF_8).contains("<h1>校园卡</h1>"));
        JSONObject app = null;
        // Finds the record with id 203; if it is absent, app stays null and the getInt below
        // throws.
        JSONArray apps = server.data().getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getInt("id") == 203) {
                app = apps.getJSONObject(i);
            }
        }
        // The first open reports exactly one install to the server.
        assertEquals(1, app.getInt("installCount"));

        // The store publishes 1.1, a new version (id 209) of the same app, and the code the app was
        // given has expired: opening it again installs the new version in place of the old one, and
        // the open, signed by the session, brings a new code.
        synchronized (server.data()) {
            // Changing id and version in the same record makes the server offer 1.1 as a new
            // version of the installed app.
            app.put("id", 209).put("version", "1.1");
        }
        // The cached code under 209_code_1001 gets a timestamp one hour old (current seconds minus
        // 3600), which the test expects to count as expired, so the next open must fetch a new
        // code.
        PreferenceUtil.getInstance(web).saveCacheSys("209_code_1001",
                new JSONObject().put("iportal.timestamp", String.valueOf(System.currentTimeMillis() / 1000 - 3600)).toString());
        IndexSearchTest.search(search, "校园卡");
        assertTrue(HomeAppsChoiceTest.clickItem(search.findViewById(R.id.search_app_recy), "校园卡"));
        webView = (WebView) AppRun.waitForNext(5000).findViewById(R.id.app_html_webview);
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(webView).getLastLoadedUrl()).endsWith(entrance.getPath()); i++) {
            AppRun.loop(50);
        }
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith(entrance.getPath()));
        // orginAppId keeps the first id, 203, so exactly one row means the new version replaced
        // the old one rather than being added beside it.
        List<MicroApp> installed = DBHelper.getInstance(web).getMicroAppDao().queryForEq("orginAppId", 203L);
        assertEquals(1, installed.size());
        assertEquals(209, installed.get(0).getAppId());
        assertEquals("1.1", installed.get(0).getVersion());
        // The count rises to 2 on the same record, which now has id 209.
        assertEquals(2, app.getInt("installCount"));
        assertTrue(DateUtil.isValidTimeStamp(web, installed.get(0)));
        // The server keeps the code it issued under 209_1001, the same app id and number as the
        // cached code's key.
        assertTrue(server.data().getJSONObject("validCodes").has("209_1001"));
    }
}
