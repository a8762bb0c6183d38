/*
 * Drives the home page under Robolectric against a local PortalServer and compares what is shown
 * with the server's own JSON data rather than with fixed lists. The anonymous test calls start()
 * to store the client config and default apps in preferences, then launches MainActivity and
 * checks every server app's name against the visible texts. The signed-in test uses
 * signInOnTheHome() and pull(), which WifiCardTest also calls. Both tests find views by recursive
 * depth-first walks, recommended() and loaded(), rather than by ids.
 */
package com.minonix.iportal.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginJobTest;
import com.minonix.iportal.LuasDownloadCenterActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.app.HomeAppsChoiceTest;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;
import com.minonix.zxing.client.MipcaActivityCapture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * The home page of an anonymous visitor: the server's default apps and its news banner; signed in,
 * the user's own web card with its signed address and the apps recommended to add.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class IndexDefaultFragmentTest {
    /**
     * Started once for the class and shared with the static helpers; its data() JSON is both what
     * the app fetches and what the assertions read, so an edit to it made before a launch changes
     * what the app sees.
     */
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    /** The start's own steps: client config, then the anonymous default apps and the server's bottom bar. */
    public static void start() throws Exception {
        SudyActivity welcome = AppRun.launch(SudyActivity.class, new Intent());
        new InitUtil(welcome).init();
        PreferenceUtil prefs = PreferenceUtil.getInstance(welcome);
        // Polls up to 500 rounds of 20 ms of looper time until both preference flags read "1"; if
        // they never do, the loop simply ends and start() returns without failing.
        for (int i = 0; i < 500 && !("1".equals(prefs.queryPersistSysString("anonyHasDefaultApp"))
                && "1".equals(prefs.queryPersistSysString("Get_Default_App_Anony_URL"))); i++) {
            AppRun.loop(20);
        }
        // Only the stored preferences outlive this screen, so a MainActivity launched afterwards
        // builds itself from them.
        welcome.finish();
    }

    @Test
    public void homeShowsTheServersAppsAndBanner() throws Exception {
        AppRun.onWifi();
        // The server's other navigation bar: a title with side entries in place of the search box.
        server.data().getJSONArray("homeComponents").getJSONObject(0).getJSONObject("navigationBar").put("type", "标题+左右功能入口");
        start();
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        AppRun.loop(1500);
        // The apps on the home page, besides the row of those recommended to add.
        List<String> texts = AppRun.texts(main.getWindow().getDecorView());
        // Removing the recommended row's texts stops an app that is only recommended from counting
        // as shown; removeAll drops every occurrence, so a name shown in both places is dropped
        // entirely.
        texts.removeAll(AppRun.texts(recommended(main.getWindow().getDecorView())));
        // The header's shortcuts, as the server names them.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("扫一扫", "付款", "签到")));
        JSONArray apps = server.data().getJSONArray("apps");
        JSONObject webApp = null;
        for (int i = 0; i < apps.length(); i++) {
            int authType = apps.getJSONObject(i).getInt("authType");
            // An app must be shown exactly when it is default and its authType is 2 or 5. For
            // example, a default app with authType 3 must be absent, and the assertion checks both
            // directions.
            boolean offered = apps.getJSONObject(i).optBoolean("isDefault") && (authType == 2 || authType == 5);
            // Keeps the first offered app of type 4 as the web app tapped below, and later matches
            // leave it unchanged; if no app qualifies, webApp stays null and the grid loop fails
            // on it.
            webApp = webApp == null && offered && apps.getJSONObject(i).getInt("type") == 4 ? apps.getJSONObject(i) : webApp;
            assertEquals(apps.getJSONObject(i).getString("name"), offered,
                    texts.contains(apps.getJSONObject(i).getString("name")));
        }
        // The banner: the server's picture news, with the last and first copied around for wrapping.
        int pics = 0;
        JSONArray news = server.data().getJSONArray("newsArticles");
        for (int i = 0; i < news.length(); i++) {
            // optBoolean counts an article without a pic field as having no picture.
            pics += news.getJSONObject(i).optBoolean("pic") ? 1 : 0;
        }
        assertTrue(pics > 0);
        // With three picture articles, for example, the adapter holds five entries: the last one
        // copied in front of the first, and the first copied after the last. indexArticles is
        // static, so it reflects the latest load.
        assertEquals(pics + 2, IndexRecyclerAdapter.indexArticles.size());
        // The toolbar's left entry and its first right function, as the server's navigation bar names them: the scanner.
        for (int entry : new int[]{R.id.head_iv, R.id.iv}) {
            assertTrue(main.findViewById(entry).isShown());
            main.findViewById(entry).performClick();
            assertEquals(MipcaActivityCapture.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
        // A web app tapped in either grid, the installed apps' and the collected ones', opens in the web container on its address.
        for (Class<?> grid : new Class<?>[]{MicroApp.class, CacheApp.class}) {
            // The same web app must be found as a MicroApp tile and as a CacheApp tile, and in
            // both cases it must open the same page.
            assertTrue(HomeAppsChoiceTest.clickTile(main.getWindow().getDecorView(), grid, webApp.getString("name")));
            Activity web = AppRun.waitForNext(2000);
            assertEquals(WebAppActivity.class, web.getClass());
            WebView page = (WebView) web.findViewById(R.id.app_html_webview);
            // The page loads asynchronously, so this polls up to 100 times at 50 ms for the exact
            // mainUrl before the assertion below.
            for (int i = 0; i < 100 && !webApp.getString("mainUrl").equals(shadowOf(page).getLastLoadedUrl()); i++) {
                AppRun.loop(50);
            }
            assertEquals(webApp.getString("mainUrl"), shadowOf(page).getLastLoadedUrl());
            web.finish();
        }
    }

    @Test
    public void signedInHomeShowsTheWebCardWithItsSignedAddress() throws Exception {
        Upgrader.init(RuntimeEnvironment.getApplication());
        AppRun.onWifi();
        MainActivity main = signInOnTheHome();
        // Pull to refresh: the home page shows the card with the code the portal signed for the user.
        pull(main);
        String card = null;
        // Polls up to 250 rounds of 20 ms for any web view whose last URL contains the card path;
        // the trailing question mark in the pattern means a query string must be present.
        for (int i = 0; i < 250 && card == null; i++) {
            AppRun.loop(20);
            card = loaded(main.getWindow().getDecorView(), "/apps/203/www/card.html?");
        }
        Uri address = Uri.parse(card);
        // Issued codes are keyed as appId_uid, so 203_1001 is app 203's code for the user 1001,
        // and its signature must appear unchanged in the card address.
        JSONObject issued = server.data().getJSONObject("validCodes").getJSONObject("203_1001");
        assertEquals(issued.getString("iportal.signature"), address.getQueryParameter("iportal.signature"));
        assertEquals("1001", address.getQueryParameter("iportal.uid"));

        // The recommended row: the server's apps the user hasn't added yet; a tap opens one.
        GridView recommended = recommended(main.getWindow().getDecorView());
        // The download center entry appearing is taken as the sign that the row has loaded before
        // the row is checked.
        for (int i = 0; i < 250 && !AppRun.texts(recommended).contains("下载中心"); i++) {
            AppRun.loop(20);
        }
        // An app the user already has must not be offered in this row.
        assertTrue(AppRun.texts(recommended).toString(), !AppRun.texts(recommended).contains("课程表"));
        // A web app there opens in the web container on its address.
        assertTrue(HomeAppsChoiceTest.clickTile(recommended, CacheApp.class, "报修"));
        Activity web = AppRun.waitForNext(10000);
        assertEquals(WebAppActivity.class, web.getClass());
        WebView page = (WebView) web.findViewById(R.id.app_html_webview);
        for (int i = 0; i < 100 && shadowOf(page).getLastLoadedUrl() == null; i++) {
            AppRun.loop(50);
        }
        // Only the path suffix is compared, because the host comes from the server's address.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith("/apps/repair.html"));
        web.finish();
        // Goes through performItemClick with the row's index as both position and id, so the
        // grid's own item listener decides what opens; this native entry must open its activity
        // rather than the web container.
        for (int i = 0; i < recommended.getChildCount(); i++) {
            if (AppRun.texts(recommended.getChildAt(i)).contains("下载中心")) {
                recommended.performItemClick(recommended.getChildAt(i), i, i);
            }
        }
        Activity opened = AppRun.waitForNext(10000);
        assertEquals(LuasDownloadCenterActivity.class, opened.getClass());
        opened.finish();
    }

    /** The home page's grid of recommended apps. */
    private static GridView recommended(View view) {
        // Matches the grid by its adapter's type, not by id; the first such grid found depth-first
        // is returned, and null comes back when there is none.
        if (view instanceof GridView && ((GridView) view).getAdapter() instanceof IndexRecommAppAdapter) {
            return (GridView) view;
        }
        GridView grid = null;
        for (int i = 0; view instanceof ViewGroup && grid == null && i < ((ViewGroup) view).getChildCount(); i++) {
            grid = recommended(((ViewGroup) view).getChildAt(i));
        }
        return grid;
    }

    /**
     * A visitor on the main screen logs in and comes back to it; the user's default apps install,
     * the campus card's card (for signed-in users only) with them.
     */
    static MainActivity signInOnTheHome() throws Exception {
        // setup() creates, starts and resumes the screen. Stopping it before the sign-in and
        // restarting it afterwards sends it through its restart path with the new session in
        // place.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        screen.pause().stop();
        LoginJobTest.signIn("zhangsan", "Zs#2026");
        screen.restart().start().resume();
        // Waits up to 250 rounds of 20 ms until AppOperationUtil can load app 203, then gives 500
        // ms more so the home page can redraw with it.
        for (int i = 0; i < 250 && AppOperationUtil.load(203) == null; i++) {
            AppRun.loop(20);
        }
        AppRun.loop(500);
        return screen.get();
    }

    /** Pulls the home page down to refresh it. */
    static void pull(MainActivity main) {
        View refresh = main.findViewById(R.id.pull_to_refresh);
        // One down time covers the whole gesture. Events 10 ms apart move the finger from y 100 to
        // 150 and then to 900, and it lifts at 900. Feeding them to onTouchEvent directly skips
        // any interception by parent views.
        long t = SystemClock.uptimeMillis();
        refresh.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        refresh.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 150, 0));
        refresh.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10, 900, 0));
        refresh.onTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 10, 900, 0));
    }

    /** The address a shown web view loaded that contains the text, or null. */
    private static String loaded(View view, String text) {
        // A web view's own URL is taken first, and children are searched only while nothing has
        // been found yet. Because each call turns a non-matching URL into null, the parent goes on
        // to its next child.
        String url = view instanceof WebView ? shadowOf((WebView) view).getLastLoadedUrl() : null;
        for (int i = 0; view instanceof ViewGroup && url == null && i < ((ViewGroup) view).getChildCount(); i++) {
            url = loaded(((ViewGroup) view).getChildAt(i), text);
        }
        return url == null || url.contains(text) ? url : null;
    }
}

