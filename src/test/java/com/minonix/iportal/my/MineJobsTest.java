/*
 * Drives the Mine tab and the screens it opens under Robolectric, against a PortalServer started
 * once for the class, and checks both what each screen shows and what the server's data holds
 * afterwards. setUp rebuilds the app's state and a one-tab bottom bar before every test. signIn
 * logs in through LoginService, fetches the logged-in user's JSON and stores it as the current
 * user and as a database row, which the screens then read. Answers from HTTP are awaited by
 * polling AppRun.loop in bounded loops. Helpers turn taps into the next started activity, or hand
 * a finished screen's result back to the screen that opened it.
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.minonix.iportal.util.ShowHeadUtil;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** The Mine tab, the own profile, its editing and logging out, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class MineJobsTest {

    /**
     * Shared by every test of the class and the static helpers; tests inspect its data() JSON to
     * see what the screens sent. Because it outlives single tests, entries added by earlier tests
     * can still be there.
     */
    private static PortalServer server;
    private Application app;

    /**
     * Runs once, before any test, so every request in the class goes to the same running server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @Before
    public void setUp() throws Exception {
        // Robolectric gives each test a fresh Application, so this setup is repeated per test
        // instead of being done once.
        app = RuntimeEnvironment.getApplication();
        AppRun.startProviders();
        Upgrader.init(app);
        SeuMobileApplication.loadUserConfig(app);
        // The portal's bottom bar, as the start stores it: the Mine tab alone.
        BottomBar bar = new BottomBar();
        // Only the Mine tab is stored, so the MainActivity the tests launch holds Mine views such
        // as login_ll; a test that needs the home tab saves that bar itself.
        bar.setType(MainActivity.TYPE_MINE);
        bar.setName("我的");
        BottomBarUtil.save(bar);
    }

    /** As the app is after a login: the portal session, the stored login JSON and the t_m_user row. */
    private User signIn() throws Exception {
        // The default test user; the later assertions expect its display name 张三 and user id 1001.
        return signIn("zhangsan", "Zs#2026");
    }

    /**
     * Package-visible so SettingJobsTest can sign in other users. It takes two requests, the login
     * and then the logged-in-user fetch, and returns the User it stored.
     */
    static User signIn(String name, String password) throws Exception {
        // A one-element array, because the anonymous handler can only capture effectively final
        // locals. Only onSuccess sets it, so a failed login leaves it false and the assertTrue
        // below fails.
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
        // At most 100 rounds of 50 ms, about five seconds of looper time, and stops as soon as the
        // handler has run.
        for (int i = 0; i < 100 && !done[0]; i++) {
            AppRun.loop(50);
        }
        assertTrue(done[0]);
        // Sent through the same client as the login, so the session from doLogin comes with it;
        // the answer's "data" object is the user JSON.
        SeuHttpClient.getClient().post(Urls.Get_Logined_User_URL, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                logined[0] = response.optJSONObject("data");
            }
        });
        // If no answer comes, logined[0] stays null and the toString below throws
        // NullPointerException.
        for (int i = 0; i < 100 && logined[0] == null; i++) {
            AppRun.loop(50);
        }
        // Replaces whatever user is current with the freshly fetched JSON.
        SeuMobileUtil.clearCurrentUser();
        SeuMobileUtil.updateUser(logined[0].toString());
        MainActivity.isLogin = true;
        User user = SeuMobileUtil.getCurrentUser();
        // createOrUpdate lets the same user sign in twice in one test, as the head-picture test
        // does, without failing on the existing row.
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).getUserDao().createOrUpdate(user);
        return user;
    }

    /**
     * Returns the class of the activity the tap started, or null when it started none.
     */
    private static Class<?> tapAndSee(View root, int id) throws Exception {
        Thread.sleep(1000); // NoFastClickUtil refuses a tap within a second of the last
        root.findViewById(id).performClick();
        return started();
    }

    /** Taps the shown text, as tapAndSee does the view. */
    private static Class<?> tapAndSee(View root, String text) throws Exception {
        Thread.sleep(1000);
        // The text is the assertion message, so a failed tap names the text that was not found.
        assertTrue(text, AppRun.tap(root, text));
        return started();
    }

    /**
     * Leaves a screen stopped, as a user leaving it does: Glide lets go of the signed-out head's load, which
     * the next test's load of the same picture would join and wait on for good once the looper's reset drops its end.
     */
    private static void stop(Activity screen) {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        // Pause and then stop, the order Android uses when a screen is left.
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
    }

    private static Class<?> started() throws Exception {
        // getNextStartedActivity consumes the intent it returns, so each call sees only the starts
        // that came after the previous call.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The component's class name becomes a Class, so callers can compare it with a class
        // literal.
        return started == null ? null : Class.forName(started.getComponent().getClassName());
    }

    private static String text(Activity activity, int id) {
        // The view must exist and be a TextView; otherwise this throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the screen finishes, then hands its result to the screen that started it. */
    private static void returnTo(Activity caller, Activity screen) throws Exception {
        // Up to 100 rounds of 50 ms for the screen to call finish().
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            AppRun.loop(50);
        }
        assertTrue(screen.isFinishing());
        // Robolectric does not pass results back on its own. This hands the caller the finished
        // screen's own start intent, its result code and its result data, which reach the caller's
        // onActivityResult.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Picks one share scope in the popup from the portal's share rules, as the screen opens it. */
    private static void pickShare(Activity screen, String key) throws Exception {
        // The "公开范围" row opens the scope popup; AppRun.next gives back that popup's activity.
        assertTrue(AppRun.tap(screen.getWindow().getDecorView(), "公开范围"));
        Activity popup = AppRun.next();
        android.widget.ListView list = (android.widget.ListView) popup.findViewById(R.id.types_simplelitview);
        // Clicks every row whose AttributesItem id equals key. With no match nothing is picked,
        // and confirm is still tapped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((AttributesItem) list.getAdapter().getItem(i)).getId())) {
                list.performItemClick(null, i, i);
            }
        }
        // Confirm sets the popup's result, and returnTo delivers it, so the screen then shows the
        // picked scope.
        popup.findViewById(R.id.types_confirm).performClick();
        returnTo(screen, popup);
    }

    @Test
    public void mineTabSignedOutLeadsToLogin() throws Exception {
        // No signIn in this test, and the application is new, so no user is current.
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        // getRootView climbs from a view known to be on the Mine tab to the window root, so id
        // lookups and text taps cover the whole screen.
        View mine = main.findViewById(R.id.login_ll).getRootView();
        assertEquals(View.VISIBLE, mine.findViewById(R.id.notLogged_ll).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.userName_tv).getVisibility());
        // The head shows its default picture, which Glide loads, beside the sign-in text.
        android.widget.ImageView head = (android.widget.ImageView) mine.findViewById(R.id.userHead_iv);
        // Glide loads asynchronously, so the loop waits for two things: a drawable on the head and
        // AppRun.reachable reporting it.
        for (int i = 0; i < 100 && !(head.getDrawable() != null && AppRun.reachable(head)); i++) {
            AppRun.loop(50);
        }
        assertNotNull(head.getDrawable());
        assertTrue(AppRun.reachable(head));
        // The first child of notLogged_ll must be reachable as well as the head.
        assertTrue(AppRun.reachable(((android.view.ViewGroup) mine.findViewById(R.id.notLogged_ll)).getChildAt(0)));
        // While signed out, both the sign-in text and the favourites row lead to LoginActivity.
        // The one-second pause in tapAndSee keeps the second tap from being refused.
        assertEquals(LoginActivity.class, tapAndSee(mine, "未登录，点击登录"));
        assertEquals(LoginActivity.class, tapAndSee(mine, R.id.collection_rl));
        stop(main);
    }

    @Test
    public void mineTabSignedInShowsUserAndOpensEntries() throws Exception {
        // After signIn, the name view replaces the sign-in block, and tapping the name opens the
        // profile editor.
        signIn();
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        View mine = main.findViewById(R.id.login_ll).getRootView();
        assertEquals(View.GONE, mine.findViewById(R.id.notLogged_ll).getVisibility());
        assertEquals("张三", ((TextView) mine.findViewById(R.id.userName_tv)).getText().toString());
        assertEquals(EditUserDetailActivity.class, tapAndSee(mine, "张三"));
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
        // 1500 ms of looper time lets the profile request answer before anything is read.
        AppRun.loop(1500);
        assertEquals("张三", text(detail, R.id.user_name));
        assertEquals("热爱教学", text(detail, R.id.userdetail_self_intro15));
        // The profile this user gets from the server lists two phone entries and one email entry.
        assertEquals(2, ((android.widget.ListView) detail.findViewById(R.id.userdetail_simplelistview_phone)).getAdapter().getCount());
        assertEquals(1, ((android.widget.ListView) detail.findViewById(R.id.userdetail_simplelistview_email)).getAdapter().getCount());
        assertEquals(EditUserDetailActivity.class, tapAndSee(detail.getWindow().getDecorView(), "编辑"));

        // Log out from the settings the Mine tab opens: back to the main screen, nobody signed in.
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        // tapAndSee only reports the intent, so the settings screen is launched separately on the
        // next line.
        assertEquals(SettingActivity.class, tapAndSee(main.findViewById(R.id.login_ll).getRootView(), R.id.setting));
        SettingActivity setting = AppRun.launch(SettingActivity.class, new Intent());
        setting.findViewById(R.id.setting_logout).performClick();
        // Logging out starts a new MainActivity; waitForNext waits up to 3000 ms for it.
        Activity next = AppRun.waitForNext(3000);
        assertTrue(next instanceof MainActivity);
        assertNull(SeuMobileUtil.getCurrentUser());
        assertEquals(View.VISIBLE, next.findViewById(R.id.notLogged_ll).getVisibility());
        stop(next);
    }

    @Test
    public void editSelfIntroductionIsSavedAndShown() throws Exception {
        signIn();
        EditUserDetailActivity edit = AppRun.launch(EditUserDetailActivity.class, new Intent());
        // Waits for the profile request, so the fields hold the server's values.
        AppRun.loop(1500);
        assertEquals("热爱教学", text(edit, R.id.self_note_content_view));
        assertEquals("(半公开)", text(edit, R.id.self_note_share_view));
        assertTrue(AppRun.tap(edit.getWindow().getDecorView(), "个性签名"));
        // The tap only records an intent. It is launched with that same intent so its extras
        // arrive, and the same intent goes back to receiveResult.
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdateSelfDescripActivity.class.getName(), request.getComponent().getClassName());
        UpdateSelfDescripActivity update = AppRun.launch(UpdateSelfDescripActivity.class, request);
        AppRun.loop(500);
        EditText field = (EditText) update.findViewById(R.id.update_self_view);
        // Over 200 characters nothing is sent.
        field.setText(new String(new char[201]).replace('\0', '字'));
        assertTrue(AppRun.tap(update.getWindow().getDecorView(), "保存"));
        AppRun.loop(500);
        // The screen stays open, which shows the save was refused and nothing was sent.
        assertFalse(update.isFinishing());
        field.setText("教书育人，乐在其中");
        assertTrue(AppRun.tap(update.getWindow().getDecorView(), "保存"));
        // Up to 60 rounds of 50 ms for the portal's answer to close the screen.
        for (int i = 0; i < 60 && !update.isFinishing(); i++) {
            AppRun.loop(50);
        }
        assertTrue(update.isFinishing());
        // RESULT_OK is given here with the update screen's own result intent, which the editor
        // reads to show the new text.
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, shadowOf(update).getResultIntent());
        assertEquals("教书育人，乐在其中", text(edit, R.id.self_note_content_view));
        // Saved without opening the scope picker: its scope stays 部门内公开.
        assertEquals("(半公开)", text(edit, R.id.self_note_share_view));
        synchronized (server.data()) {
            // The fifth entry (index 4) of the profile's "normal" array is the self introduction;
            // its shares stay exactly ["dept"].
            assertEquals("[\"dept\"]", server.data().getJSONObject("profiles").getJSONObject("1001").getJSONArray("normal")
                    .getJSONObject(4).getJSONArray("shares").toString());
        }

        // Shown after: the profile read again from the portal has it.
        UserDetailActivity detail = AppRun.launch(UserDetailActivity.class, new Intent());
        AppRun.loop(1500);
        assertEquals("教书育人，乐在其中", text(detail, R.id.userdetail_self_intro15));
    }

    @Test
    public void feedbackIsSentFromTheMineTab() throws Exception {
        signIn();
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        // open returns the activity instance itself, so the test can type into it.
        Activity feedback = open(main.findViewById(R.id.login_ll).getRootView(), R.id.feedback_rl);
        assertTrue(feedback instanceof UserFeedBackActivity);
        // An empty feedback is refused before anything is sent.
        feedback.findViewById(R.id.submit_feed_back).performClick();
        AppRun.loop(300);
        // The screen stays open, which shows the empty text was refused.
        assertFalse(feedback.isFinishing());
        ((EditText) feedback.findViewById(R.id.feedback_my)).setText("希望增加课表提醒");
        feedback.findViewById(R.id.submit_feed_back).performClick();
        for (int i = 0; i < 60 && !feedback.isFinishing(); i++) {
            AppRun.loop(50);
        }
        assertTrue(feedback.isFinishing());
        synchronized (server.data()) {
            org.json.JSONArray feedbacks = server.data().getJSONArray("feedbacks");
            // Only the last entry is checked, because the class-wide server may still hold
            // feedback from earlier tests.
            JSONObject last = feedbacks.getJSONObject(feedbacks.length() - 1);
            assertEquals("希望增加课表提醒", last.getString("content"));
            // 1001 is the signed-in default user's id, the same id the head URL later carries.
            assertEquals(1001, last.getLong("userId"));
        }
    }

    /** Opens a row of the profile editor by its label: its screen, once it has the portal's share rules. */
    private static Activity openRow(Activity edit, String label) throws Exception {
        assertTrue(label, AppRun.tap(edit.getWindow().getDecorView(), label));
        // The screen the tap started; the 500 ms that follow let its request for the share rules
        // answer before the caller picks a scope.
        Activity screen = AppRun.next();
        AppRun.loop(500);
        return screen;
    }

    /** Picks a share scope on the screen, saves it and hands the result back to the profile editor. */
    private static void saveShare(Activity edit, Activity screen, String key, String shown) throws Exception {
        // The picked key shows under a different label on the screen, e.g. "dept" as 半公开; the
        // caller passes both.
        pickShare(screen, key);
        assertEquals(shown, text(screen, R.id.share_content_textview));
        // Saving finishes the screen, and returnTo then hands its result to the editor.
        assertTrue(AppRun.tap(screen.getWindow().getDecorView(), "保存"));
        returnTo(edit, screen);
    }

    @Test
    public void genderAndDormitoryShareScopesAreSavedAndShown() throws Exception {
        signIn("sunqi", "Sq#2026"); // a student: both values are the school's, their share scopes hers
        EditUserDetailActivity edit = AppRun.launch(EditUserDetailActivity.class, new Intent());
        AppRun.loop(1500);
        // The editor wraps scope labels in parentheses, and uses other words than the detail
        // screens: key "a" shows as 完全公开 on the row screen but as (公开) in the editor.
        assertEquals("女", text(edit, R.id.sex_content_textview));
        assertEquals("(公开)", text(edit, R.id.sex_share_view));
        assertEquals("西区3舍201", text(edit, R.id.edit_dormitory_content_view));
        assertEquals("(半公开)", text(edit, R.id.dormitory_share_view));
        Activity sex = openRow(edit, "性别");
        assertTrue(sex instanceof UpdateSexActivity);
        // After returnTo, the editor row reads (半公开), as checked further down.
        saveShare(edit, sex, "dept", "半公开");
        Activity dormitory = openRow(edit, "宿舍");
        assertTrue(dormitory instanceof UpdateDormitoryActivity);
        // A tap on the value only says where the school changes it.
        dormitory.findViewById(R.id.phone_type_content_textview).performClick();
        // The dialog's text is checked by containment, so the other texts in the dialog don't
        // matter.
        assertTrue(AppRun.texts(AppRun.shownDialog().getWindow().getDecorView()).contains("请进入my.school.example->基本信息维护中修改。"));
        AppRun.shownDialog().dismiss();
        // Only the share scope of the dormitory is saved, so the value itself stays the same on
        // reload.
        saveShare(edit, dormitory, "a", "完全公开");
        assertEquals("(半公开)", text(edit, R.id.sex_share_view));
        assertEquals("(公开)", text(edit, R.id.dormitory_share_view));

        // Shown after: the profile read again from the portal.
        EditUserDetailActivity again = AppRun.launch(EditUserDetailActivity.class, new Intent());
        AppRun.loop(1500);
        assertEquals("(半公开)", text(again, R.id.sex_share_view));
        assertEquals("(公开)", text(again, R.id.dormitory_share_view));
        assertEquals("西区3舍201", text(again, R.id.edit_dormitory_content_view));
    }

    @Test
    public void headPictureIsUploadedAndShownAfter() throws Exception {
        signIn();
        EditUserDetailActivity edit = AppRun.launch(EditUserDetailActivity.class, new Intent());
        // Lets the profile answer before the photo view is tapped.
        AppRun.loop(1000);
        edit.findViewById(R.id.photo_view).performClick();
        Activity popup = AppRun.next();
        assertTrue(popup instanceof SelectPicPopupWindow);
        popup.findViewById(R.id.btn_pick_photo_my).performClick();
        // The popup, not the editor, starts the gallery for a result, so its shadow holds that
        // request.
        Intent gallery = shadowOf(popup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A 64×64 blank JPEG in the cache dir serves as the picked picture.
        File chosen = new File(app.getCacheDir(), "head.jpg");
        try (FileOutputStream out = new FileOutputStream(chosen)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Returns the file's URI as the gallery's answer, which the popup turns into its own
        // result.
        shadowOf(popup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        returnTo(edit, popup);
        // The bytes at the popup's photoPath are the file the app uploads; they are compared with
        // what the portal serves, not with head.jpg.
        byte[] uploaded = Files.readAllBytes(new File(shadowOf(popup).getResultIntent().getStringExtra("photoPath")).toPath());
        // Polls until the server marks the user as having a photo, which shows the upload has
        // finished.
        for (int i = 0; i < 100 && !"1".equals(com.minonix.stub.Sessions.findUser(server.data(), "zhangsan").optString("hasPhoto")); i++) {
            AppRun.loop(50);
        }

        // Shown after: signed in again, the head is the portal's picture of the user.
        String url = ShowHeadUtil.getInstance(app).showContactHead(signIn(), null);
        assertEquals(Urls.ShowNormalHeader_Url + "?userId=1001", url);
        // A real HTTP fetch of that URL must give back exactly the uploaded bytes.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            assertArrayEquals(uploaded, in.readAllBytes());
        }
    }

    /** The row of a list showing this value: the profile's phones (their content) or the type picker's names; -1 when none. */
    private static int row(Activity screen, int listId, String value) {
        android.widget.ListView list = (android.widget.ListView) screen.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (value.equals(item instanceof AttributesItem ? ((AttributesItem) item).getName()
                    : ((com.minonix.iportal.app.contact.ContactSomeOneItem) item).getContent())) {
                return i;
            }
        }
        return -1;
    }

    /** Waits for the list, read again from the portal, to show the value or no longer show it. */
    private static boolean shown(Activity screen, int listId, String value, boolean shown) throws Exception {
        // Loops while the value's presence differs from the wanted one, up to 60 rounds of 50 ms,
        // then checks once more.
        for (int i = 0; i < 60 && (row(screen, listId, value) >= 0) != shown; i++) {
            AppRun.loop(50);
        }
        return (row(screen, listId, value) >= 0) == shown;
    }

    /** Taps the phone row showing this value: its edit screen, once it has the portal's types and shares. */
    private static Activity openPhone(Activity edit, String value) throws Exception {
        // The value must be in the phone list for the click to reach that row.
        int row = row(edit, PHONES, value);
        ((android.widget.ListView) edit.findViewById(PHONES)).performItemClick(null, row, row);
        Activity screen = AppRun.next();
        AppRun.loop(500);
        return screen;
    }

    /**
     * The editor's phone list and the type picker's list, used by row, shown and openPhone.
     */
    private static final int PHONES = R.id.userdetail_simplelistview_phone, TYPES = R.id.types_simplelitview;

    @Test
    public void contactEntryIsAddedEditedAndRemoved() throws Exception {
        signIn();
        EditUserDetailActivity edit = AppRun.launch(EditUserDetailActivity.class, new Intent());
        AppRun.loop(1500);
        // A custom type made in the type picker's 自定义 is the portal's, and deletable in the same picker.
        Activity add = openRow(edit, "添加联系电话");
        add.findViewById(R.id.updateselfino_type_layout).performClick();
        Activity picker = AppRun.next();
        android.widget.ListView types = (android.widget.ListView) picker.findViewById(TYPES);
        // The picker's 自定义 row opens a dialog for naming a new type.
        int custom = row(picker, TYPES, "自定义");
        types.performItemClick(null, custom, custom);
        ((EditText) AppRun.shownDialog().findViewById(R.id.edittext_edit)).setText("实验室电话");
        AppRun.shownDialog().findViewById(R.id.plsBtnConfirm).performClick();
        // The new type shows in the picker only after the server has it, and the server then holds
        // two phone types.
        assertTrue(shown(picker, TYPES, "实验室电话", true));
        synchronized (server.data()) {
            assertEquals(2, server.data().getJSONObject("attributeTypes").getJSONArray("phone").length());
        }
        int lab = row(picker, TYPES, "实验室电话");
        assertTrue(lab >= 0);
        // The picker's long-click listener is called directly with a null view; deletion is
        // confirmed in the dialog it shows.
        types.getOnItemLongClickListener().onItemLongClick(types, null, lab, lab);
        assertTrue(AppRun.tap(AppRun.shownDialog().getWindow().getDecorView(), "确定"));
        assertTrue(shown(picker, TYPES, "实验室电话", false));
        // Finishing the picker without a result leaves the add screen on its default type, 办公电话.
        picker.finish();
        synchronized (server.data()) {
            assertEquals(1, server.data().getJSONObject("attributeTypes").getJSONArray("phone").length());
        }
        assertTrue(add instanceof UpdateSelfInfoActivity);
        assertEquals("办公电话", text(add, R.id.phone_type_content_textview));
        EditText field = (EditText) add.findViewById(R.id.contact_content_edittext);
        // Not a phone number, or two hyphens in a row: refused before anything is sent.
        for (String wrong : new String[] {"8379-abc", "12--34"}) {
            field.setText(wrong);
            assertTrue(AppRun.tap(add.getWindow().getDecorView(), "保存"));
            AppRun.loop(300);
            assertFalse(add.isFinishing());
        }
        field.setText("025-83790009");
        // Saves the number with the "teacher" scope, shown as 半公开, and hands the result to the
        // editor.
        saveShare(edit, add, "teacher", "半公开");
        assertTrue(shown(edit, PHONES, "025-83790009", true));

        Activity change = openPhone(edit, "025-83790009");
        // The edit screen opens with the entry's stored scope.
        assertEquals("半公开", text(change, R.id.share_content_textview));
        ((EditText) change.findViewById(R.id.contact_content_edittext)).setText("025-83790010");
        assertTrue(AppRun.tap(change.getWindow().getDecorView(), "保存"));
        returnTo(edit, change);
        assertTrue(shown(edit, PHONES, "025-83790010", true));
        // The edit replaced the old number instead of adding a second entry.
        assertEquals(-1, row(edit, PHONES, "025-83790009"));

        Activity remove = openPhone(edit, "025-83790010");
        // Deleting asks for confirmation; only 确定 sends it.
        remove.findViewById(R.id.delete_textview).performClick();
        assertTrue(AppRun.tap(AppRun.shownDialog().getWindow().getDecorView(), "确定"));
        returnTo(edit, remove);
        assertTrue(shown(edit, PHONES, "025-83790010", false));
        synchronized (server.data()) {
            // After the delete, the server's phone array for profile 1001 holds one entry.
            assertEquals(1, server.data().getJSONObject("profiles").getJSONObject("1001").getJSONArray("phone").length());
        }
    }

    /** Taps an entry of the Mine tab and returns the screen it opens. */
    private static Activity open(View mine, int id) throws Exception {
        Thread.sleep(1000); // NoFastClickUtil refuses a tap within a second of the last
        mine.findViewById(id).performClick();
        // Unlike tapAndSee, this returns the started activity instance, so its views can be used.
        return AppRun.next();
    }

    /** The page the screen's web view loads, which the portal serves. */
    private static String page(Activity screen, int webView) throws Exception {
        // The shadow WebView records the URL it was last asked to load.
        String url = shadowOf((android.webkit.WebView) screen.findViewById(webView)).getLastLoadedUrl();
        // A fresh connection must get 200, so the page is one the server really serves.
        assertEquals(200, ((java.net.HttpURLConnection) new java.net.URL(url).openConnection()).getResponseCode());
        return url;
    }

    @Test
    public void shareAboutUsAndHelpFromTheMineTab() throws Exception {
        // No signIn: these entries work while signed out.
        MainActivity main = AppRun.launch(MainActivity.class, new Intent());
        View mine = main.findViewById(R.id.login_ll).getRootView();
        Activity share = open(mine, R.id.share_app_rl);
        assertEquals(Urls.APP_SHARE_URL, page(share, R.id.app_share_webview));
        // The title's share button hands the client's address to the system's share.
        ((android.support.v7.widget.Toolbar) share.findViewById(R.id.title_name).getParent()).getMenu()
                .performIdentifierAction(R.id.title_share_gray, 0);
        // The share button starts an ACTION_SEND intent whose text is the client_url string.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(app.getString(R.string.client_url), sent.getStringExtra(Intent.EXTRA_TEXT));

        Activity about = open(mine, R.id.about_rl);
        assertEquals(Urls.APP_ABOUT_US_URL, page(about, R.id.app_about_us_webview));
        // Seven taps on the title turn debugging on and ask for the overlay permission; the right text turns it off.
        for (int i = 0; i < 7; i++) {
            assertFalse(com.minonix.iportal.util.SeuLogUtil.isLogDebug(app));
            about.findViewById(R.id.title_name).performClick();
        }
        assertTrue(com.minonix.iportal.util.SeuLogUtil.isLogDebug(app));
        // Turning debugging on also starts the overlay-permission screen.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(AppRun.tap(about.getWindow().getDecorView(), "关闭调试"));
        assertFalse(com.minonix.iportal.util.SeuLogUtil.isLogDebug(app));

        Activity help = open(mine, R.id.help_rl);
        assertTrue(help instanceof AppUseHelperActivity);
        assertEquals(Urls.APP_HELP_URL, page(help, R.id.app_helper_webview));
        // Leaves the main screen stopped, for the reason given on stop.
        stop(main);
    }
}
