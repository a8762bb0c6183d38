/*
 * Walks through the app centre tab of the home screen against a server started once for the class.
 * It covers categories and their apps, an icon loaded by Glide, collecting and uncollecting an app
 * through the add screen, and opening a web app. clickItem clicks the nearest clickable ancestor
 * of a shown TextView with the exact text, and waitFor polls until a text appears. addScreenTaps
 * drives the add screen and hands its result back to MainActivity by hand; afterwards both
 * AppCollectUtil's stored list and the tab's grid are checked. waitFor is public and also used by
 * MainActivityTest.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.msg.MessagesTabTest;
import com.minonix.iportal.service.js.JsInterface;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app centre tab (TargetType 320: SudaAppFragment): categories and their apps from the portal,
 * an app collected and uncollected through the add tile's screen, and a web app opened from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCentreTest {
    private static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @Test
    public void categoriesAppsAndCollecting() throws Exception {
        Upgrader.init(RuntimeEnvironment.getApplication());
        AppRun.onWifi();
        // openHome gives a controller that is already set up; every tap searches its activity's
        // decor view.
        MainActivity main = HomeAppsChoiceTest.openHome().get();
        View screen = main.getWindow().getDecorView();
        assertTrue(clickItem(screen, "应用"));
        // The apps arrive from the server after the tab opens, so 请假 is waited for before anything
        // is read.
        waitFor(screen, "请假");
        List<String> texts = AppRun.texts(screen);
        // Its own categories (type 0) with their apps; a signed-in-only app is not offered to a guest.
        assertTrue(texts.containsAll(Arrays.asList("办公", "服务", "请假", "报修", "添加应用")));
        assertFalse(texts.contains("学习"));
        assertFalse(texts.contains("图书馆"));
        // An app's tile shows its icon, fetched from the portal: the picture fitted into the tile.
        ImageView icon = (ImageView) ((View) MessagesTabTest.text(main.findViewById(R.id.suda_app_rv), "请假").getParent()).findViewById(R.id.app_iv);
        // Glide puts a TransitionDrawable in place once the fetched picture fades in over the
        // placeholder; polled for up to about five seconds.
        for (int i = 0; i < 100 && !(icon.getDrawable() instanceof TransitionDrawable); i++) {
            AppRun.loop(50);
        }
        assertTrue("icon loaded", icon.getDrawable() instanceof TransitionDrawable);
        // iconFetches records the icon files the server sent, so app204.png shows the icon came
        // from the portal.
        assertTrue(server.data().getJSONObject("iconFetches").has("app204.png"));
        Drawable loaded = ((TransitionDrawable) icon.getDrawable()).getDrawable(1).getCurrent();
        // Layer 1 holds the loaded picture; its bitmap is as wide as the ImageView, so Glide
        // scaled it to the tile.
        assertEquals(icon.getWidth(), ((GlideBitmapDrawable) loaded).getBitmap().getWidth());
        // Tapping a category brings its row: an app in two categories shows in both.
        assertTrue(clickItem(screen, "服务"));
        AppRun.loop(200);
        texts = AppRun.texts(screen);
        assertEquals(2, count(texts, "服务"));
        assertTrue(texts.contains("报修"));

        // Collect 请假 through the add tile, and come back to the tab.
        addScreenTaps(main, "请假");
        // Read in stored order: the new app goes after the two already collected.
        assertEquals(Arrays.asList("课程表", "通讯录", "请假"), collected());
        View grid = main.findViewById(R.id.suda_collect_rv);
        waitFor(grid, "请假");
        // The grid shows the collected apps in the same order, with the add tile last.
        assertEquals(Arrays.asList("课程表", "通讯录", "请假", "添加应用"), AppRun.texts(grid));

        // Uncollect it the same way.
        addScreenTaps(main, "请假");
        assertEquals(Arrays.asList("课程表", "通讯录"), collected());
        // The same taps toggle the app off. The grid is read without waiting beyond addScreenTaps'
        // 200 ms loop, so it must already be updated.
        assertEquals(Arrays.asList("课程表", "通讯录", "添加应用"), AppRun.texts(grid));

        // Open a web app from the category list: it is installed from the store and opened on its
        // address in the web container, with the JavaScript bridge on the page.
        assertTrue(clickItem(main.findViewById(R.id.suda_app_rv), "报修"));
        Activity web = AppRun.next();
        assertEquals(WebAppActivity.class, web.getClass());
        WebView webView = (WebView) web.findViewById(R.id.app_html_webview);
        String address = server.address() + "/apps/repair.html";
        // Polls until the web view's last loaded URL is the app's address.
        for (int i = 0; i < 100 && !address.equals(shadowOf(webView).getLastLoadedUrl()); i++) {
            AppRun.loop(50);
        }
        assertEquals(address, shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getJavascriptInterface("_suAndroidCall") instanceof JsInterface);
        JSONArray apps = server.data().getJSONArray("apps");
        // Looks up id 205 in the server's app list; a clickNum of 1 shows the open was reported
        // once.
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getInt("id") == 205) {
                assertEquals(1, apps.getJSONObject(i).getInt("clickNum"));
            }
        }
        // Left as a user leaves them, so that Glide lets go of the tab's icon loads.
        for (Activity left : Arrays.asList(web, main)) {
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(left);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(left);
        }
    }

    /** Taps the add tile, then the app's tile in the add screen's category list, then 确定; the result goes back to the tab. */
    private static void addScreenTaps(MainActivity main, String app) throws Exception {
        assertTrue(clickItem(main.getWindow().getDecorView(), "添加应用"));
        Activity add = AppRun.next();
        assertNotNull(add);
        View addScreen = add.getWindow().getDecorView();
        View categories = add.findViewById(R.id.app_Recy);
        waitFor(categories, app);
        assertTrue(clickItem(categories, app));
        AppRun.loop(200);
        assertTrue(AppRun.tap(addScreen, "确定"));
        // 确定 must finish the add screen before its result is delivered.
        assertTrue(add.isFinishing());
        // The result is handed back by hand with the add screen's own intent and RESULT_OK,
        // carrying no data; the loop after it lets the tab refresh.
        shadowOf(main).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        AppRun.loop(200);
    }

    private static List<String> collected() {
        List<String> names = new ArrayList<String>();
        // Kept in AppCollectUtil's order, so the assertions check order as well as content.
        for (CacheApp app : AppCollectUtil.listCollect()) {
            names.add(app.getAppName());
        }
        return names;
    }

    public static void waitFor(View screen, String text) throws InterruptedException {
        // 100 rounds of 50 ms, about five seconds; the final assertion names the missing text.
        for (int i = 0; i < 100 && !AppRun.texts(screen).contains(text); i++) {
            AppRun.loop(50);
        }
        assertTrue(text, AppRun.texts(screen).contains(text));
    }

    private static int count(List<String> texts, String text) {
        int n = 0;
        for (String t : texts) {
            if (t.equals(text)) {
                n++;
            }
        }
        return n;
    }

    /** Clicks the tile that shows the text: the nearest clickable view around the first such text. */
    private static boolean clickItem(View view, String text) {
        // Views that are not shown are skipped with their whole subtree, so tiles on hidden tabs
        // or pages are never clicked.
        if (!view.isShown()) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // Climbs from the matching text towards the root until a view has a click listener. If
            // none does, this match gives false and the search goes on with the remaining views.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
            return false;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order; the first successful click stops the search.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickItem(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
