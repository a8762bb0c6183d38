/*
 * Drives MainActivity under Robolectric against a portal server started once for the class, and
 * checks which support fragment is on screen after each way of changing tabs. The first test
 * writes a four-entry bottom bar through InitUtil.analyzeBottomBar before MainActivity is
 * launched, so the tabs come from that config. It then switches tabs by tap, by a
 * ChooseNavigatorEvent on the shared bus, and by a showType "1" intent, both to a running activity
 * and at launch. The second test logs in through LoginActivity from the 我的 tab and checks the
 * rebuilt home against what the server recorded. tapTab and assertShown are the shared helpers:
 * one clicks a tab by its label, the other requires exactly one visible fragment of the expected
 * class.
 */
package com.minonix.iportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.minonix.iportal.app.AppCentreTest;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.ChooseNavigatorEvent;
import com.minonix.iportal.index.IndexDefaultFragment;
import com.minonix.iportal.index.IndexDefaultFragmentTest;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.my.MineFragment;
import com.minonix.iportal.remind.RemindFragment;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.InitUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The main screen: its tabs from the bottom bar, a tap, a notification's showType "1", ChooseNavigatorEvent, a login from 我的. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Started once in startServer; the login test reads its recorded data to count how often the
     * default apps were asked for.
     */
    private static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @Test
    public void tabsFollowTheBottomBar() throws Exception {
        Upgrader.init(RuntimeEnvironment.getApplication());
        // The bottom bar is stored before MainActivity is launched, because MainActivity builds
        // its tabs when it starts; the launched SudyActivity serves as InitUtil's constructor
        // argument.
        new InitUtil(AppRun.launch(SudyActivity.class, new Intent())).analyzeBottomBar(RuntimeEnvironment.getApplication(),
                new JSONObject("{bottomMenu:{config:["
                        + "{name:'首页',icon:'/i/1.png',type:'index',sort:'1',link:''},"
                        + "{name:'事务',icon:'/i/2.png',type:'remind',sort:'2',link:''},"
                        + "{name:'消息',icon:'/i/3.png',type:'msg',sort:'3',link:''},"
                        + "{name:'我的',icon:'/i/4.png',type:'mine',sort:'4',link:''}]}}"));

        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        // Gives the launch time to build the tabs before their labels are read from the decor
        // view.
        AppRun.loop(300);
        assertTrue(AppRun.texts(main.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("首页", "事务", "消息", "我的")));
        assertShown(main, IndexDefaultFragment.class);

        // tapTab returns false when no TextView carries the label, so a missing tab fails here
        // instead of leaving the previous fragment in place.
        assertTrue(tapTab(main.getWindow().getDecorView(), "我的"));
        AppRun.loop(100);
        assertShown(main, MineFragment.class);

        // A page asks for a process list: the reminders tab, on the tab it names.
        ChooseNavigatorEvent event = new ChooseNavigatorEvent();
        // The number is passed as a string; "2" matches the remind entry, which is second in the
        // bar and has sort '2'.
        event.setNum("2");
        // Posted through BusProvider rather than called on main, so the switch depends on
        // MainActivity receiving the event from the bus.
        BusProvider.getInstance().post(event);
        AppRun.loop(100);
        assertShown(main, RemindFragment.class);

        // A notification tapped while the app is open: the messages tab.
        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("showType", "1"));
        AppRun.loop(100);
        assertShown(main, MsgMainFragment.class);
        assertTrue(tapTab(main.getWindow().getDecorView(), "首页"));
        // No loop runs between the tap and this check, so the tap's switch must take effect at
        // once.
        assertShown(main, IndexDefaultFragment.class);

        // A notification opens the closed app on the messages tab.
        MainActivity fromPush = AppRun.launch(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("showType", "1"));
        AppRun.loop(100);
        // A fresh MainActivity reads showType from its launch intent and must reach the same tab
        // that onNewIntent reached.
        assertShown(fromPush, MsgMainFragment.class);
    }

    /** Logged in from 我的, the tabs built anew: the new home asks for the user's default apps once and keeps 校园卡余额 added. */
    @Test
    @Config(qualifiers = "w400dp-h2400dp")
    public void loginFromMineLoadsTheNewHomeOnce() throws Exception {
        Upgrader.init(RuntimeEnvironment.getApplication());
        AppRun.onWifi();
        IndexDefaultFragmentTest.start();
        // Built through a controller rather than AppRun.launch, so the test can pause, stop,
        // restart and resume it around the login, as the system would.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        AppRun.loop(1500);
        assertTrue(AppRun.tap(main.get().getWindow().getDecorView(), "我的"));
        Thread.sleep(1000); // NoFastClickUtil refuses a tap within a second of the last
        // The login entry starts LoginActivity; its intent is captured so that receiveResult below
        // can hand the result back against it.
        assertTrue(AppRun.tap(main.get().getWindow().getDecorView(), "未登录，点击登录"));
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The main screen is paused and stopped while the login form covers it.
        main.pause().stop();
        LoginActivity form = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) form.findViewById(R.id.username_login)).setText("wangwu");
        ((EditText) form.findViewById(R.id.password_login)).setText("Ww#2026");
        // The click raises an agreement that LoginJobTest.agreePrivacy answers before the login
        // goes on.
        form.findViewById(R.id.btn_login).performClick();
        AppRun.loop(50);
        LoginJobTest.agreePrivacy(form);
        // Polls up to 250 rounds of 20 ms, about five seconds, until the form finishes; the loop
        // does not fail by itself, so a login that hangs shows up in the later assertions.
        for (int i = 0; i < 250 && !form.isFinishing(); i++) {
            AppRun.loop(20);
        }
        // restart and start, then the result, then resume: the order in which Android delivers
        // onActivityResult, ahead of onResume.
        main.restart().start();
        shadowOf(main.get()).receiveResult(login, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        main.resume();
        assertTrue(AppRun.tap(main.get().getWindow().getDecorView(), "首页"));
        // Waits up to about five seconds until AppOperationUtil.load(203) is no longer null, that
        // is, until the load after login has stored that entry.
        for (int i = 0; i < 250 && AppOperationUtil.load(203) == null; i++) {
            AppRun.loop(20);
        }
        AppRun.loop(1500);
        // The server counts userDefaultAsks per device, keyed by SeuMobileUtil's MD5 serial; a
        // count of exactly 1 shows the rebuilt tabs did not send the request twice.
        assertEquals(1, server.data().getJSONObject("devices").getJSONObject(SeuMobileUtil.getUserSerialNoMd5(main.get())).getInt("userDefaultAsks"));
        // Without a pull or a tab switch, the home shows its shortcuts and the user's default apps.
        AppCentreTest.waitFor(main.get().getWindow().getDecorView(), "扫一扫");
        java.util.List<String> home = AppRun.texts(main.get().getWindow().getDecorView());
        assertTrue(home.toString(), home.containsAll(java.util.Arrays.asList("扫一扫", "付款", "签到", AppOperationUtil.load(203).getAppName())));
        main.get().findViewById(R.id.add_bot_base).performClick();
        // add_bot_base opens the card screen, which is picked up as the next started activity
        // within two seconds.
        Activity cards = AppRun.waitForNext(2000);
        AppRun.loop(1000);
        assertTrue(AppRun.texts(cards.findViewById(R.id.added_componment_recy)).contains("校园卡余额"));
        cards.finish();
        main.pause().stop();
    }

    /** A tap on a tab lands on the tab around its name. */
    public static boolean tapTab(View view, String name) {
        // Matches the label exactly and clicks its parent, the tab container. performClick returns
        // false when that parent has no click listener, and the search then goes on with the
        // remaining views.
        if (view instanceof TextView && name.equals(((TextView) view).getText().toString())) {
            return ((View) view.getParent()).performClick();
        }
        // Depth-first over the children, and the first match wins; for a view that is not a
        // ViewGroup the loop never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapTab(((ViewGroup) view).getChildAt(i), name)) {
                return true;
            }
        }
        return false;
    }

    private static void assertShown(MainActivity main, Class<? extends Fragment> type) {
        // Counts fragments that have a view and are not hidden, because a tab hidden by hide/show
        // keeps its view. A visible fragment of another class fails at once, and zero or two
        // visible fragments fail on the count.
        int shown = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getView() != null && !f.isHidden()) {
                shown++;
                assertEquals(type, f.getClass());
            }
        }
        assertEquals(1, shown);
    }
}
