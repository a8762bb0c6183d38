/*
 * Drives the real home page against the portal server started once per class, and checks that
 * choosing apps on the add screen changes both the stored collection and the home grid. openHome
 * runs the start's init and polls a persisted flag before building MainActivity. choose goes
 * through the add tile, the 服务 tab and 确定. It stops the home activity while the add screen is in
 * front and restarts it afterwards. clickTile finds grid tiles by their adapter items, and
 * clickItem finds list tiles by their text; both are public and other tests reuse them.
 */
package com.minonix.iportal.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.AppCollectUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Choosing the home page's apps: the home's add tiles open ShtvuAddAppActivity, an app added or removed there shows on the home page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class HomeAppsChoiceTest {
    @BeforeClass
    public static void startServer() throws Exception {
        // The server must be up before any activity starts, so the requests the start makes get
        // answers.
        AppRun.startServer();
    }

    @Test
    public void addAndRemoveByCategoryShowsOnHome() throws Exception {
        ActivityController<MainActivity> main = openHome();
        // The home page's row of the apps chosen (the recommended row offers the others).
        View home = main.get().findViewById(R.id.collect_viewpager);
        // Before any choice the chosen row lacks 报修, so the later assertions see a change this
        // test made and not a leftover.
        assertFalse(AppRun.texts(home).contains("报修"));
        // The installed apps' add tile opens the same screen.
        assertTrue(clickTile(main.get().getWindow().getDecorView(), MicroApp.class, null));
        Activity add = AppRun.next();
        assertEquals(ShtvuAddAppActivity.class, add.getClass());
        // Only the screen the tile opens is checked here; the choosing itself is done in choose.
        add.finish();

        // Add 报修 from the 服务 category.
        choose(main, "报修");
        // The two default apps keep their order and the added app is appended after them.
        assertEquals(Arrays.asList("课程表", "通讯录", "报修"), collected());
        assertTrue(AppRun.texts(home).contains("报修"));

        // Remove it the same way.
        choose(main, "报修");
        assertEquals(Arrays.asList("课程表", "通讯录"), collected());
        assertFalse(AppRun.texts(home).contains("报修"));
    }

    /** The anonymous home page after the start's own steps (client config, default apps). */
    static ActivityController<MainActivity> openHome() throws Exception {
        SudyActivity welcome = AppRun.launch(SudyActivity.class, new Intent());
        new InitUtil(welcome).init();
        PreferenceUtil prefs = PreferenceUtil.getInstance(welcome);
        // Waits for the persisted flag to read "1", at most 500 rounds of AppRun.loop(20); after
        // that the home is built anyway, and the assertions fail if the apps are missing.
        for (int i = 0; i < 500 && !"1".equals(prefs.queryPersistSysString("Get_Default_App_Anony_URL")); i++) {
            AppRun.loop(20);
        }
        // setup() runs create, start and resume, so choose can later pause, stop and restart this
        // same activity through the controller.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        AppRun.loop(1500);
        return main;
    }

    /** From the home page: the add tile, the 服务 tab, the app's tile in that category's row, 确定; back on the home page. */
    private static void choose(ActivityController<MainActivity> main, String app) throws Exception {
        // CacheApp selects the grid of chosen apps rather than the MicroApp grid; its last item is
        // that grid's add tile.
        assertTrue(clickTile(main.get().getWindow().getDecorView(), CacheApp.class, null));
        Activity add = AppRun.next();
        assertEquals(ShtvuAddAppActivity.class, add.getClass());
        // Stopping the home page while the add screen is in front lets the restart below run its
        // lifecycle callbacks again, which the grid checks after choose rely on.
        main.pause().stop();
        AppRun.loop(500);
        // The category tabs appear only after a load, so this polls until the tab row shows 服务, at
        // most 100 rounds.
        for (int i = 0; i < 100 && !AppRun.texts(add.findViewById(R.id.tl_2)).contains("服务"); i++) {
            AppRun.loop(50);
        }
        assertTrue(AppRun.tap(add.findViewById(R.id.tl_2), "服务"));
        AppRun.loop(100);
        ViewGroup rows = (ViewGroup) add.findViewById(R.id.app_Recy);
        // The 服务 category's row is the last child of the list, as the next assertion checks before
        // clicking inside it.
        View row = rows.getChildAt(rows.getChildCount() - 1);
        assertTrue(AppRun.texts(row).contains("服务"));
        assertTrue(clickItem(row, app));
        AppRun.loop(200);
        // 确定 saves the choice and finishes the add screen, which the next line checks.
        assertTrue(AppRun.tap(add.getWindow().getDecorView(), "确定"));
        assertTrue(add.isFinishing());
        main.restart().start().resume();
        AppRun.loop(500);
    }

    /**
     * Names of the stored chosen apps in listCollect's order, compared with the expected home
     * order.
     */
    private static List<String> collected() {
        List<String> names = new ArrayList<String>();
        for (CacheApp app : AppCollectUtil.listCollect()) {
            names.add(app.getAppName());
        }
        return names;
    }

    /** Clicks the nearest clickable view around the first text shown (a tile in a list). */
    public static boolean clickItem(View view, String text) {
        // Depth-first over the view tree. At a TextView whose text matches exactly, it climbs the
        // parents until one has a click listener, so tapping a label inside a tile clicks the
        // tile.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // The climb ends at the root, whose parent is not a View, giving null.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
            return false;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickItem(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Clicks the tile of the app named, or the last tile (the add tile) for null, in the shown home grid of that kind of app (installed or collected). */
    public static boolean clickTile(View view, Class<?> kind, String name) {
        // Only a shown adapter view counts, so hidden pages of the home's pager are skipped. An
        // item matches when it is an instance of the class and also either isLast (for a null
        // name) or carries that app name.
        if (view instanceof AdapterView && view.isShown()) {
            AdapterView<?> grid = (AdapterView<?>) view;
            for (int i = 0; i < grid.getCount(); i++) {
                Object item = grid.getItemAtPosition(i);
                if (kind.isInstance(item) && (name == null ? ((IportalApp) item).isLast() : name.equals(((IportalApp) item).getAppName()))) {
                    // Passes the child at the same index as the view and the position as the id,
                    // which runs the grid's item click listener.
                    return grid.performItemClick(grid.getChildAt(i), i, i);
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickTile(((ViewGroup) view).getChildAt(i), kind, name)) {
                    return true;
                }
            }
        }
        return false;
    }
}
