/*
 * Sets up the bottom bar directly through InitUtil.analyzeBottomBar with three entries: index, an
 * html link, and a light app named by the fourth server app's appName. It then opens MainActivity
 * and taps the html and light-app tabs by their labels. After each tap, shown() picks the visible
 * fragment, and its class, title and SeuWebView's last loaded URL are compared with the menu and
 * with the server's app record.
 */
package com.minonix.iportal.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.app.LightAppFragment;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.view.SeuWebView;
import com.minonix.stub.PortalServer;
import com.minonix.mobile.init.upgrader.Upgrader;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The HTML tab and the light-app tab: each shows its page in SeuWebView with its title and address. */
@RunWith(RobolectricTestRunner.class)
public class TabPagesTest {
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @Test
    public void htmlAndLightAppTabsShowTheirPages() throws Exception {
        Upgrader.init(RuntimeEnvironment.getApplication());
        AppRun.onWifi();
        // The fourth server app supplies both the light-app tab's link, its appName, and the title
        // and page expected for that tab.
        JSONObject leave = server.data().getJSONArray("apps").getJSONObject(3);
        // The JSON uses unquoted keys and single quotes, which org.json's lenient parser accepts;
        // sort gives the tabs the order 1 to 3.
        new InitUtil(AppRun.launch(SudyActivity.class, new Intent())).analyzeBottomBar(RuntimeEnvironment.getApplication(),
                new JSONObject("{bottomMenu:{config:["
                        + "{name:'首页',icon:'/i/1.png',type:'index',sort:'1',link:''},"
                        + "{name:'校园网',icon:'/i/2.png',type:'html',sort:'2',link:'https://www.campus.example/'},"
                        + "{name:'请假',icon:'/i/3.png',type:'lightApp',sort:'3',link:'" + leave.getString("appName") + "'}]}}"));

        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        AppRun.loop(300);
        assertTrue(tapTab(main.getWindow().getDecorView(), "校园网"));
        AppRun.loop(100);
        Fragment html = shown(main);
        assertEquals(HtmlFragment.class, html.getClass());
        assertEquals("校园网", ((TextView) html.getView().findViewById(R.id.title_name)).getText().toString());
        assertEquals("https://www.campus.example/",
                shadowOf((SeuWebView) html.getView().findViewById(R.id.shop_fragment)).getLastLoadedUrl());

        // The light app is not cached yet: its details come from the server by package name; it shows
        // its name and its page on the server.
        assertTrue(tapTab(main.getWindow().getDecorView(), "请假"));
        // Waits longer than for the html tab because the light app's details are fetched from the
        // server first.
        AppRun.loop(1500);
        Fragment light = shown(main);
        assertEquals(LightAppFragment.class, light.getClass());
        assertEquals(leave.getString("name"), ((TextView) light.getView().findViewById(R.id.title_name)).getText().toString());
        // The expected URL is the server's address followed by the app's mainUrl, so a relative
        // mainUrl must be resolved against the server.
        assertEquals(server.address() + leave.getString("mainUrl"),
                shadowOf((SeuWebView) light.getView().findViewById(R.id.light_app_webview)).getLastLoadedUrl());
    }

    /** A tap on a tab lands on the tab around its name. */
    private static boolean tapTab(View view, String name) {
        // Looks depth-first for a TextView whose text equals the name exactly and clicks its
        // parent, where the tab's click handling sits. It returns false when no such text exists
        // or the parent has no click listener.
        if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            return ((View) view.getParent()).performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapTab(((ViewGroup) view).getChildAt(i), name)) {
                return true;
            }
        }
        return false;
    }

    private static Fragment shown(MainActivity main) {
        // Of the fragments that have a view and are not hidden, the last one in the manager's list
        // wins; the result is null when none qualifies.
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && !f.isHidden()) {
                shown = f;
            }
        }
        return shown;
    }
}
