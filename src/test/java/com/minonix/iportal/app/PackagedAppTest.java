package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.search.IndexSearchActivity;
import com.minonix.iportal.util.SettingManager;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** A packaged micro-app (校园卡) found by the signed-in search: downloaded, unpacked, opened on its entrance page. */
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
        EditText field = (EditText) search.findViewById(R.id.sreach_edit);
        field.setText("校园卡");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppRun.loop(1500);
        assertTrue(HomeAppsChoiceTest.clickItem(search.findViewById(R.id.search_app_recy), "校园卡"));
        // The package is fetched from the store, unpacked into the app's directory and opened on its entrance page.
        Activity web = AppRun.waitForNext(5000);
        assertEquals(WebAppActivity.class, web.getClass());
        File entrance = new File(SettingManager.getSettingsManager(web).getAppDirectory(203), "www/index.html");
        WebView webView = (WebView) web.findViewById(R.id.app_html_webview);
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(webView).getLastLoadedUrl()).endsWith(entrance.getPath()); i++) {
            AppRun.loop(50);
        }
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().startsWith("file:"));
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith(entrance.getPath()));
        assertTrue(new String(Files.readAllBytes(entrance.toPath()), StandardCharsets.UTF_8).contains("<h1>校园卡</h1>"));
        JSONArray apps = server.data().getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getInt("id") == 203) {
                assertEquals(1, apps.getJSONObject(i).getInt("installCount"));
            }
        }
    }
}
