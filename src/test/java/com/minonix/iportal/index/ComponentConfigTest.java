/*
 * Checks editing of the home page's cards. startServer adds three web cards to the first app in
 * the server data before any request is made. The test waits for two persisted flags from the
 * start before it opens the home page. Edits go through the configuration screen's views, except
 * the drag, which calls the screen's onDrop listener directly. homeCards reads
 * IndexDefaultFragment's static components list to see what the home page holds after saving, and
 * clickBeside finds the button in a card's row by the card's name.
 */
package com.minonix.iportal.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.minonix.iportal.AppRun;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.componment.ComponentConfigActivity;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.stub.PortalServer;
import com.mobeta.android.dslv.DragSortListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Configuring the home cards: remove one, add it back, reorder, save; the home page shows the new set. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class ComponentConfigTest {
    /**
     * The running server, kept so startServer can edit its data.
     */
    static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
        // The timetable app (open to visitors) offers three web cards.
        JSONArray widgets = new JSONArray();
        // The ids 2011 to 2013 and sort values 1 to 3 follow the array order, the order the home
        // page is expected to show.
        String[] names = {"今日课程", "考试安排", "成绩查询"};
        for (int i = 0; i < names.length; i++) {
            widgets.put(new JSONObject().put("id", String.valueOf(2011 + i)).put("name", names[i]).put("type", "4")
                    .put("iconUrl", "").put("height", "100").put("entrance", "https://jw.campus.example/card" + i)
                    .put("verticalTouchEvent", "false").put("index", "1").put("sort", String.valueOf(i + 1)));
        }
        // The cards are set on the component of the first app in the server data; homeCards later
        // keeps only the cards of app 201.
        server.data().getJSONArray("apps").getJSONObject(0).getJSONObject("component").put("widget", widgets);
    }

    @Test
    public void removeAddReorderAndSave() throws Exception {
        AppRun.onWifi();
        SudyActivity welcome = AppRun.launch(SudyActivity.class, new Intent());
        new InitUtil(welcome).init();
        PreferenceUtil prefs = PreferenceUtil.getInstance(welcome);
        // Both persisted flags must read "1" before the home page opens, with at most 500 rounds
        // of waiting.
        for (int i = 0; i < 500 && !("1".equals(prefs.queryPersistSysString("anonyHasDefaultApp"))
                && "1".equals(prefs.queryPersistSysString("Get_Default_App_Anony_URL"))); i++) {
            AppRun.loop(20);
        }
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        AppRun.loop(1500);
        assertEquals(Arrays.asList("今日课程", "考试安排", "成绩查询"), homeCards());

        // The home page's footer opens the card configuration.
        assertTrue(main.findViewById(R.id.add_bot_base).performClick());
        Activity config = AppRun.waitForNext(2000);
        assertEquals(ComponentConfigActivity.class, config.getClass());
        AppRun.loop(1000);
        View added = config.findViewById(R.id.added_componment_recy);
        View unadded = config.findViewById(R.id.unadd_componment_recy);

        // Remove the first card (after confirming): the server's list offers it again.
        assertTrue(clickBeside(added, "今日课程", R.id.componment_del));
        AppRun.loop(100);
        assertTrue(AppRun.tap(AppRun.shownDialog().getWindow().getDecorView(), "确定"));
        AppRun.loop(1000);
        // The removed card shows up in the list of cards not added.
        assertTrue(AppRun.texts(unadded).contains("今日课程"));
        assertTrue(!AppRun.texts(added).contains("今日课程"));

        // Add it back: it goes last; then drag the first card one down and save.
        assertTrue(clickBeside(unadded, "今日课程", R.id.componment_add));
        AppRun.loop(300);
        assertEquals(Arrays.asList("考试安排", "成绩查询", "今日课程"), AppRun.texts(added));
        // The drop from 0 to 1 turns [考试安排, 成绩查询, 今日课程] into [成绩查询, 考试安排, 今日课程], the order checked
        // after saving.
        ReflectionHelpers.<DragSortListView.DropListener>getField(config, "onDrop").drop(0, 1);
        assertTrue(config.findViewById(R.id.confirm_edit).performClick());
        AppRun.loop(1500);
        // The home page's list after saving matches the edited order, so the save was applied.
        assertEquals(Arrays.asList("成绩查询", "考试安排", "今日课程"), homeCards());
    }

    /** The web cards of the timetable app on the home page, in order. */
    private static List<String> homeCards() {
        List<String> names = new ArrayList<String>();
        // Read from the fragment's static components field; cards of other apps are skipped by the
        // appId check.
        for (Component c : ReflectionHelpers.<List<Component>>getStaticField(IndexDefaultFragment.class, "components")) {
            if (c.getAppId() == 201) {
                names.add(c.getName());
            }
        }
        return names;
    }

    /** Clicks the view with the given id in the row that shows the text. */
    private static boolean clickBeside(View view, String text, int id) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            // Climbs from the label to the nearest ancestor that contains a view with the id,
            // which is the card's row, and clicks that view.
            for (View row = view; row != null; row = (View) row.getParent()) {
                if (row.findViewById(id) != null) {
                    return row.findViewById(id).performClick();
                }
            }
        }
        // Recurses through children when no match has clicked yet; the ViewGroup test in the loop
        // condition ends the search at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickBeside(((ViewGroup) view).getChildAt(i), text, id)) {
                return true;
            }
        }
        return false;
    }
}
