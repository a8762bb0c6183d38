package com.minonix.iportal.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.stub.PortalServer;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The home page of an anonymous visitor: the server's default apps and its news banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class IndexDefaultFragmentTest {
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @Test
    public void homeShowsTheServersAppsAndBanner() throws Exception {
        // The start's own steps: client config, then the anonymous default apps and bottom bar.
        SudyActivity welcome = AppRun.launch(SudyActivity.class, new Intent());
        new InitUtil(welcome).init();
        PreferenceUtil prefs = PreferenceUtil.getInstance(welcome);
        for (int i = 0; i < 500 && !("1".equals(prefs.queryPersistSysString("anonyHasDefaultApp"))
                && "1".equals(prefs.queryPersistSysString("Get_Default_App_Anony_URL"))); i++) {
            AppRun.loop(20);
        }

        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        AppRun.loop(1500);
        List<String> texts = AppRun.texts(main.getWindow().getDecorView());
        JSONArray apps = server.data().getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            int authType = apps.getJSONObject(i).getInt("authType");
            boolean offered = apps.getJSONObject(i).optBoolean("isDefault") && (authType == 2 || authType == 5);
            assertEquals(apps.getJSONObject(i).getString("name"), offered,
                    texts.contains(apps.getJSONObject(i).getString("name")));
        }
        // The banner: the server's picture news, with the last and first copied around for wrapping.
        int pics = 0;
        JSONArray news = server.data().getJSONArray("newsArticles");
        for (int i = 0; i < news.length(); i++) {
            pics += news.getJSONObject(i).optBoolean("pic") ? 1 : 0;
        }
        assertTrue(pics > 0);
        assertEquals(pics + 2, IndexRecyclerAdapter.indexArticles.size());
    }
}
