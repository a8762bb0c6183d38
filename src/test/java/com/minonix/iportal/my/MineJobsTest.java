package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.BottomBar;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.BottomBarUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.Upgrader;
import com.minonix.stub.PortalServer;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The Mine tab, the own profile, its editing and logging out, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    private static PortalServer server;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Upgrader.init(app);
        SeuMobileApplication.loadUserConfig(app);
        // The portal's bottom bar, as the start stores it: the Mine tab alone.
        BottomBar bar = new BottomBar();
        bar.setType(MainActivity.TYPE_MINE);
        bar.setName("我的");
        BottomBarUtil.save(bar);
    }

    /** As the app is after a login: the portal session, the stored login JSON and the t_m_user row. */
    private User signIn() throws Exception {
        return signIn("zhangsan", "Zs#2026");
    }

    static User signIn(String name, String password) throws Exception {
        final boolean[] done = {false};
        LoginService.getInstance().doLogin(name, password, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                done[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
            }
        });
        final JSONObject[] logined = {null};
        for (int i = 0; i < 100 && !done[0]; i++) {
            AppRun.loop(50);
        }
        assertTrue(done[0]);
        SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                logined[0] = response.optJSONObject("data");
            }
        });
        for (int i = 0; i < 100 && logined[0] == null; i++) {
            AppRun.loop(50);
        }
        SeuMobileUtil.clearCurrentUser();
        SeuMobileUtil.updateUser(logined[0].toString());
        MainActivity.isLogin = true;
        User user = SeuMobileUtil.getCurrentUser();
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserDao().createOrUpdate(user);
        return user;
    }

    private static Class<?> tapAndSee(View root, int id) throws Exception {
        Thread.sleep(1000); // NoFastClickUtil refuses a tap within a second of the last
        root.findViewById(id).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return started == null ? null : Class.forName(started.getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mineTabSignedOutLeadsToLogin() throws Exception {
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        View mine = main.findViewById(R.id.login_ll).getRootView();
        assertEquals(View.VISIBLE, mine.findViewById(R.id.notLogged_ll).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.userName_tv).getVisibility());
        assertEquals(LoginActivity.class, tapAndSee(mine, R.id.login_ll));
        assertEquals(LoginActivity.class, tapAndSee(mine, R.id.collection_rl));
    }

    @Test
    public void mineTabSignedInShowsUserAndOpensEntries() throws Exception {
        signIn();
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        View mine = main.findViewById(R.id.login_ll).getRootView();
        assertEquals(View.GONE, mine.findViewById(R.id.notLogged_ll).getVisibility());
        assertEquals("张三", ((TextView) mine.findViewById(R.id.userName_tv)).getText().toString());
        assertEquals(EditUserDetailActivity.class, tapAndSee(mine, R.id.login_ll));
        assertEquals(MyFavoriteActivity.class, tapAndSee(mine, R.id.collection_rl));
        assertEquals(UserFeedBackActivity.class, tapAndSee(mine, R.id.feedback_rl));
        assertEquals(ShareAppActivity.class, tapAndSee(mine, R.id.share_app_rl));
        assertEquals(AboutUsActivity.class, tapAndSee(mine, R.id.about_rl));
        assertEquals(AppUseHelperActivity.class, tapAndSee(mine, R.id.help_rl));
        assertEquals(SettingActivity.class, tapAndSee(mine, R.id.setting));
    }

    @Test
    public void profileShowsTheAttributesThenLogOut() throws Exception {
        signIn();
        UserDetailActivity detail = AppRun.launch(UserDetailActivity.class, new Intent());
        AppRun.loop(1500);
        assertEquals("张三", text(detail, R.id.user_name));
        assertEquals("热爱教学", text(detail, R.id.userdetail_self_intro15));
        assertEquals(2, ((android.widget.ListView) detail.findViewById(R.id.userdetail_simplelistview_phone)).getAdapter().getCount());
        assertEquals(1, ((android.widget.ListView) detail.findViewById(R.id.userdetail_simplelistview_email)).getAdapter().getCount());

        // Log out from the settings the Mine tab opens: back to the main screen, nobody signed in.
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        assertEquals(SettingActivity.class, tapAndSee(main.findViewById(R.id.login_ll).getRootView(), R.id.setting));
        SettingActivity setting = AppRun.launch(SettingActivity.class, new Intent());
        setting.findViewById(R.id.setting_logout).performClick();
        Activity next = AppRun.waitForNext(3000);
        assertTrue(next instanceof MainActivity);
        assertNull(SeuMobileUtil.getCurrentUser());
        assertEquals(View.VISIBLE, next.findViewById(R.id.notLogged_ll).getVisibility());
    }

    @Test
    public void editSelfIntroductionIsSavedAndShown() throws Exception {
        signIn();
        EditUserDetailActivity edit = AppRun.launch(EditUserDetailActivity.class, new Intent());
        AppRun.loop(1500);
        assertEquals("热爱教学", text(edit, R.id.self_note_content_view));
        edit.findViewById(R.id.self_note_layout).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateSelfDescripActivity.class.getName(), request.getComponent().getClassName());
        UpdateSelfDescripActivity update = AppRun.launch(UpdateSelfDescripActivity.class, request);
        AppRun.loop(500);
        EditText field = (EditText) update.findViewById(R.id.update_self_view);
        // Over 200 characters nothing is sent.
        field.setText(new String(new char[201]).replace('\0', '字'));
        assertTrue(AppRun.tap(update.getWindow().getDecorView(), "保存"));
        AppRun.loop(500);
        assertFalse(update.isFinishing());
        field.setText("教书育人，乐在其中");
        assertTrue(AppRun.tap(update.getWindow().getDecorView(), "保存"));
        for (int i = 0; i < 60 && !update.isFinishing(); i++) {
            AppRun.loop(50);
        }
        assertTrue(update.isFinishing());
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(update).getResultIntent());
        assertEquals("教书育人，乐在其中", text(edit, R.id.self_note_content_view));

        // Shown after: the profile read again from the portal has it.
        UserDetailActivity detail = AppRun.launch(UserDetailActivity.class, new Intent());
        AppRun.loop(1500);
        assertEquals("教书育人，乐在其中", text(detail, R.id.userdetail_self_intro15));
    }

    @Test
    public void feedbackIsSentFromTheMineTab() throws Exception {
        signIn();
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        Thread.sleep(1000);
        main.findViewById(R.id.feedback_rl).performClick();
        Activity feedback = AppRun.next();
        assertTrue(feedback instanceof UserFeedBackActivity);
        // An empty feedback is refused before anything is sent.
        feedback.findViewById(R.id.submit_feed_back).performClick();
        AppRun.loop(300);
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.feedback_my)).setText("希望增加课表提醒");
        feedback.findViewById(R.id.submit_feed_back).performClick();
        for (int i = 0; i < 60 && !feedback.isFinishing(); i++) {
            AppRun.loop(50);
        }
        assertTrue(feedback.isFinishing());
        synchronized (server.data()) {
            org.json.JSONArray feedbacks = server.data().getJSONArray("feedbacks");
            JSONObject last = feedbacks.getJSONObject(feedbacks.length() - 1);
            assertEquals("希望增加课表提醒", last.getString("content"));
            assertEquals(1001, last.getLong("userId"));
        }
    }

    @Test
    public void editGenderShareScopeIsSavedAndShown() throws Exception {
        signIn();
        EditUserDetailActivity edit = AppRun.launch(EditUserDetailActivity.class, new Intent());
        AppRun.loop(1500);
        assertEquals("男", text(edit, R.id.sex_content_textview));
        assertEquals("(公开)", text(edit, R.id.sex_share_view));
        edit.findViewById(R.id.sex_layout).performClick();
        Intent request = shadowOf(app).getNextStartedActivity();
        UpdateSexActivity sex = AppRun.launch(UpdateSexActivity.class, request);
        AppRun.loop(500);
        // The share scope, picked in the popup from the portal's share rules.
        sex.findViewById(R.id.updateselfino_share_layout).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        SelectTypeSharePopupWindow popup = AppRun.launch(SelectTypeSharePopupWindow.class, pick);
        android.widget.ListView list = (android.widget.ListView) popup.findViewById(R.id.types_simplelitview);
        int dept = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("dept".equals(((AttributesItem) list.getAdapter().getItem(i)).getId())) {
                dept = i;
            }
        }
        list.performItemClick(null, dept, dept);
        popup.findViewById(R.id.types_confirm).performClick();
        shadowOf(sex).receiveResult(pick, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        assertEquals("半公开", text(sex, R.id.share_content_textview));
        assertTrue(AppRun.tap(sex.getWindow().getDecorView(), "保存"));
        for (int i = 0; i < 60 && !sex.isFinishing(); i++) {
            AppRun.loop(50);
        }
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(sex).getResultIntent());
        assertEquals("(半公开)", text(edit, R.id.sex_share_view));

        // Shown after: the profile read again from the portal.
        EditUserDetailActivity again = AppRun.launch(EditUserDetailActivity.class, new Intent());
        AppRun.loop(1500);
        assertEquals("(半公开)", text(again, R.id.sex_share_view));
    }
}
