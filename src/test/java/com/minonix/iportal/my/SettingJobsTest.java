/*
 * Tests the settings screens and feedback with photos under Robolectric, against a PortalServer
 * started once for the class, reusing MineJobsTest's setup and signIn. Screen flows are checked
 * through the activities the settings screen starts, while results are checked through the
 * server's data, the app's database or its preferences. Some steps skip the UI: submitPage and
 * logsIn post straight through the app's HTTP client and LoginService, and device logins go
 * through a raw HttpURLConnection. Asynchronous answers are awaited in bounded AppRun.loop polls,
 * and server data is read in synchronized blocks on server.data().
 */
package com.minonix.iportal.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.Switch;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.minonix.iportal.AppRun;
import com.minonix.iportal.LockJobTest;
import com.minonix.iportal.R;
import com.minonix.iportal.image.ImageFile;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.AppOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GestureLockView;
import com.minonix.iportal.view.SeuWebView;
import com.minonix.stub.PortalServer;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Base64;

import skin.support.content.res.SkinCompatResources;
import skin.support.utils.SkinPreference;

/** Settings (password, phone, devices, micro apps, theme colour, gesture lock) and feedback with photos, against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class SettingJobsTest {

    /**
     * Shared by every test in the class; tests read its data() to see what the app sent.
     */
    private static PortalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppRun.startServer();
    }

    @Before
    public void setUp() throws Exception {
        // A new MineJobsTest instance runs the same per-test setup, including saving the Mine-only
        // bottom bar.
        new MineJobsTest().setUp();
    }

    /** Posts as the change-password page's form does, with the signed-in session; the answer's result. */
    private static String submitPage(String old, String password, String confirm) throws Exception {
        // Field names match the change-password form, so the server handles this post as it would
        // the page's.
        RequestParams params = new RequestParams();
        params.put("oldPassword", old);
        params.put("newPassword", password);
        params.put("confirmPassword", confirm);
        final String[] result = {null};
        // The app's shared client carries the session from signIn, so the server knows whose
        // password to change.
        SeuHttpClient.getClient().post(Urls.Jluzh_Change_Password, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // optString gives "" when "result" is missing, so any successful answer ends the
                // wait.
                result[0] = response.optString("result");
            }
        });
        for (int i = 0; i < 100 && result[0] == null; i++) {
            AppRun.loop(50);
        }
        // Null only if no successful answer came within about five seconds.
        return result[0];
    }

    private static boolean logsIn(String name, String password) throws Exception {
        // A Boolean array with three states: null while pending, then true or false from the
        // handler.
        final Boolean[] ok = {null};
        LoginService.getInstance().doLogin(name, password, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] body) {
                ok[0] = true;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
                ok[0] = false;
            }
        });
        for (int i = 0; i < 100 && ok[0] == null; i++) {
            AppRun.loop(50);
        }
        // Boolean.TRUE.equals treats a null that timed out as a failed login.
        return Boolean.TRUE.equals(ok[0]);
    }

    @Test
    public void changePasswordThenLogInWithTheNewOne() throws Exception {
        MineJobsTest.signIn("wangwu", "Ww#2026");
        SettingActivity setting = AppRun.launch(SettingActivity.class, new Intent());
        setting.findViewById(R.id.setting_change_pwd).performClick();
        Activity page = AppRun.next();
        assertTrue(page instanceof JluzhChangePwdActivity);
        SeuWebView web = page.findViewById(R.id.web_view);
        // The web view only loads the page; the form posts below go straight through submitPage.
        assertEquals(Urls.Jluzh_Change_Password, shadowOf(web).getLastLoadedUrl());

        // A wrong old password gives "0", as does a confirmation that differs; only the matching
        // pair gives "1".
        assertEquals("0", submitPage("wrong", "Ww#2027", "Ww#2027"));
        assertEquals("0", submitPage("Ww#2026", "Ww#2027", "Ww#2028"));
        assertEquals("1", submitPage("Ww#2026", "Ww#2027", "Ww#2027"));
        // After the change, the old password fails and the new one works.
        assertFalse(logsIn("wangwu", "Ww#2026"));
        assertTrue(logsIn("wangwu", "Ww#2027"));
    }

    @Test
    public void feedbackWithPhotosIsStoredWithThem() throws Exception {
        MineJobsTest.signIn("zhangsan", "Zs#2026");
        UserFeedBackActivity feedback = AppRun.launch(UserFeedBackActivity.class, new Intent());
        GridView photos = feedback.findViewById(R.id.feedback_add_photo);
        // Tapping cell 0 starts the image picker, whose intent is used below to return the chosen
        // photo.
        photos.performItemClick(null, 0, 0);
        Intent pick = shadowOf(feedback).getNextStartedActivity();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A five-byte file whose content is later compared, Base64-encoded, with what the
            // server stored.
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        ImageFile image = new ImageFile(photo.getAbsolutePath());
        image.setThumbPath(photo.getAbsolutePath());
        ArrayList<ImageFile> chosen = new ArrayList<ImageFile>();
        chosen.add(image);
        // The chosen photos come back as an ArrayList of ImageFile under "selectImages".
        shadowOf(feedback).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("selectImages", chosen));
        // One chosen photo gives the grid two items.
        assertEquals(2, photos.getAdapter().getCount());

        ((EditText) feedback.findViewById(R.id.feedback_my)).setText("课表页面截图有误");
        // On a mobile network: the upload size is confirmed first.
        android.net.NetworkInfo mobile = org.robolectric.shadows.ShadowNetworkInfo.newInstance(null,
                android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED);
        // Sets the type name to MOBILE on top of the TYPE_MOBILE type before it becomes the active
        // network.
        org.robolectric.util.ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf((android.net.ConnectivityManager) feedback.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(mobile);
        feedback.findViewById(R.id.submit_feed_back).performClick();
        // On a mobile network, submitting shows a size confirmation first; the upload starts only
        // after 继续.
        assertTrue(AppRun.tap(AppRun.shownDialog().getWindow().getDecorView(), "继续"));
        for (int i = 0; i < 100 && !feedback.isFinishing(); i++) {
            AppRun.loop(50);
        }
        assertTrue(feedback.isFinishing());
        synchronized (server.data()) {
            JSONArray feedbacks = server.data().getJSONArray("feedbacks");
            JSONObject last = feedbacks.getJSONObject(feedbacks.length() - 1);
            assertEquals("课表页面截图有误", last.getString("content"));
            // The stored picture is named feedback1.jpg, and its content is the same five bytes in
            // Base64, so the file was sent unchanged.
            JSONObject picture = last.getJSONArray("pictures").getJSONObject(0);
            assertEquals("feedback1.jpg", picture.getString("name"));
            assertEquals(Base64.getEncoder().encodeToString(new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3}),
                    picture.getString("content"));
        }
    }

    /** The code the portal sent to the number, once the screen has asked for it. */
    private static String sentCode(Activity screen, String phone) throws Exception {
        ((EditText) screen.findViewById(R.id.iphone_number)).setText(phone);
        // After the tap, 1500 ms let the code request reach the server; the code is then read from
        // phoneCodes, keyed by the number.
        assertTrue(AppRun.tap(screen.getWindow().getDecorView(), "获取验证码"));
        AppRun.loop(1500);
        synchronized (server.data()) {
            return server.data().getJSONObject("phoneCodes").getJSONObject(phone).getString("code");
        }
    }

    /** Submits the code and waits for the screen to close on the portal's answer. */
    private static boolean submit(Activity screen, String code) throws Exception {
        ((EditText) screen.findViewById(R.id.password_login)).setText(code);
        // Waits up to 40 rounds of 50 ms and returns whether the screen closed, which happens only
        // when the code is accepted.
        screen.findViewById(R.id.next).performClick();
        for (int i = 0; i < 40 && !screen.isFinishing(); i++) {
            AppRun.loop(50);
        }
        return screen.isFinishing();
    }

    @Test
    public void bindAndUnbindAPhoneWithItsCode() throws Exception {
        MineJobsTest.signIn("zhangsan", "Zs#2026");
        SettingActivity setting = AppRun.launch(SettingActivity.class, new Intent());
        setting.findViewById(R.id.setting_bind_phone).performClick();
        Activity bind = AppRun.next();
        assertTrue(bind instanceof BindingPhoneNumberActivity);
        String code = sentCode(bind, "13900000009");
        // A code that does not match is refused.
        assertFalse(submit(bind, code.equals("000000") ? "111111" : "000000"));
        assertTrue(submit(bind, code));
        synchronized (server.data()) {
            // After binding, the server's user record holds the number as "mobile".
            assertEquals("13900000009", com.minonix.stub.Sessions.findUser(server.data(), "zhangsan").getString("mobile"));
        }

        // The same settings screen opens the unbinding screen; a fresh code is requested there for
        // the same number.
        setting.findViewById(R.id.setting_cancel_bind_phone).performClick();
        Activity cancel = AppRun.next();
        assertTrue(cancel instanceof CancelBindingPhoneActivity);
        assertTrue(submit(cancel, sentCode(cancel, "13900000009")));
        synchronized (server.data()) {
            // Unbinding removes the "mobile" key entirely.
            assertFalse(com.minonix.stub.Sessions.findUser(server.data(), "zhangsan").has("mobile"));
        }
    }

    @Test
    public void devicesAreListedAndAnotherIsTakenOffline() throws Exception {
        com.minonix.iportal.db.user.User user = MineJobsTest.signIn("zhangsan", "Zs#2026");
        // Stores the signed-in user's device as this phone's serial before the device list is
        // opened.
        com.minonix.iportal.util.SeuMobileUtil.setUserSerialNoMd5(RuntimeEnvironment.getApplication(), user.getDevice());
        // The same user signs in on another phone.
        java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL(Urls.MI_Login_URL).openConnection();
        other.setDoOutput(true);
        // A second login of the same user from device serial "0other"; %23 is the URL-encoded '#'.
        other.getOutputStream().write("username=zhangsan&password=Zs%232026&serialNo=0other&name=Pad&deviceName=Pad".getBytes("UTF-8"));
        assertEquals(200, other.getResponseCode());

        SettingActivity setting = AppRun.launch(SettingActivity.class, new Intent());
        setting.findViewById(R.id.setting_devices).performClick();
        Activity devices = AppRun.next();
        assertTrue(devices instanceof DeviceBindManageActivity);
        AppRun.loop(1500);
        android.support.v7.widget.RecyclerView list = devices.findViewById(R.id.device_recycler);
        // The list holds this device and the other one.
        assertEquals(2, list.getAdapter().getItemCount());
        // Measure and layout make the RecyclerView create its row views; without them
        // getChildCount would be 0.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // Counts and clicks the rows whose op button is visible. Exactly one is expected, the
        // other device's, so this phone is never taken offline.
        int others = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            android.view.View op = list.getChildAt(i).findViewById(R.id.item_user_device_op);
            if (op.getVisibility() == android.view.View.VISIBLE) {
                others++;
                op.performClick();
            }
        }
        assertEquals(1, others);
        // The list reloads from the server, so it is polled until it shrinks to one row.
        for (int i = 0; i < 60 && list.getAdapter().getItemCount() > 1; i++) {
            AppRun.loop(50);
        }
        assertEquals(1, list.getAdapter().getItemCount());
        synchronized (server.data()) {
            // The server's devices object no longer has the "0other" key.
            assertFalse(com.minonix.stub.Sessions.findUser(server.data(), "zhangsan").getJSONObject("devices").has("0other"));
        }
    }

    @Test
    public void microAppsAreCleanedUp() throws Exception {
        com.minonix.iportal.db.user.User user = MineJobsTest.signIn("zhangsan", "Zs#2026");
        com.minonix.iportal.util.SeuMobileUtil.setUserSerialNoMd5(RuntimeEnvironment.getApplication(), user.getDevice());
        // The home page installs the user's default apps from the portal.
        com.minonix.iportal.db.index.BottomBar home = new com.minonix.iportal.db.index.BottomBar();
        home.setType(com.minonix.iportal.MainActivity.TYPE_INDEX);
        home.setName("首页");
        home.setSort(-1);
        // A home bar is saved beside the Mine bar from setUp, before MainActivity is launched.
        com.minonix.iportal.util.BottomBarUtil.save(home);
        AppRun.launch(com.minonix.iportal.MainActivity.class, new Intent());
        // The home page installs the user's default apps asynchronously, so the test polls until
        // the database holds three.
        for (int i = 0; i < 100 && AppOperationUtil.queryUserMicroApp().size() < 3; i++) {
            AppRun.loop(50);
        }
        assertEquals(3, AppOperationUtil.queryUserMicroApp().size());

        SettingActivity setting = AppRun.launch(SettingActivity.class, new Intent());
        setting.findViewById(R.id.setting_clean_apps).performClick();
        Activity clean = AppRun.next();
        assertTrue(clean instanceof SeniorCleanActivity);
        android.support.v7.widget.RecyclerView list = clean.findViewById(R.id.micro_app_recyclerview);
        assertEquals(3, list.getAdapter().getItemCount());
        // choose is tapped before the delete buttons are used; layout then creates the rows so the
        // first row's delete image can be clicked.
        clean.findViewById(R.id.choose).performClick();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).findViewById(R.id.item_app_delete_img).performClick();
        // Deleting one app updates the list and the database together.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, AppOperationUtil.queryUserMicroApp().size());
        // Delete all.
        clean.findViewById(R.id.delete).performClick();
        // Delete-all empties both the list and the database.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, AppOperationUtil.queryUserMicroApp().size());
    }

    @Test
    public void themeColourIsPickedAndApplied() throws Exception {
        SettingActivity setting = AppRun.launch(SettingActivity.class, new Intent());
        setting.findViewById(R.id.setting_skin).performClick();
        Activity skin = AppRun.next();
        assertTrue(skin instanceof SkinUserDefinedActivity);
        // The hue bar's middle is cyan; the shade bar then runs from black to it, its end the colour itself.
        touch(skin.findViewById(R.id.color_picker), 0.5f);
        touch(skin.findViewById(R.id.picker), 1f);
        // Applying the colour shows the 换肤成功 toast and leaves no dialog open.
        assertTrue(AppRun.tap(skin.getWindow().getDecorView(), "使用"));
        for (int i = 0; i < 60 && !"换肤成功".equals(ShadowToast.getTextOfLatestToast()); i++) {
            AppRun.loop(50);
        }
        assertEquals("换肤成功", ShadowToast.getTextOfLatestToast());
        assertNull(AppRun.shownDialog());
        // The preference flag is "1", the skin name is the picked colour in hex, and the primary
        // colour resolves to cyan.
        assertEquals("1", PreferenceUtil.getInstance(skin).queryPersistSysString("SKIN_COLOR"));
        assertEquals("#00ffff", SkinPreference.getInstance().getSkinName());
        assertEquals(Color.CYAN, SkinCompatResources.getColor(skin, R.color.primaryColor));
    }

    /** Touches a colour bar at this fraction of its width. */
    private static void touch(android.view.View bar, float at) {
        // x is the fraction times the bar's width, and y is the bar's vertical middle.
        float x = at * bar.getWidth();
        // A DOWN then an UP at the same point make one tap at that x.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @Test
    public void gestureLockIsSetFromSettingsAndTurnedOff() throws Exception {
        MineJobsTest.signIn("zhangsan", "Zs#2026");
        // A controller, unlike AppRun.launch, lets the test pause and resume the settings screen.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        Switch gesture = controller.get().findViewById(R.id.setting_gesture_lock);
        assertFalse(gesture.isChecked());
        gesture.performClick();
        Activity register = AppRun.next();
        assertTrue(register instanceof LockRegisterActivity);
        GestureLockView pad = register.findViewById(R.id.registerview);
        // The same pattern drawn twice, once to set it and once to confirm; after the second the
        // register screen finishes.
        LockJobTest.draw(pad, 0, 4, 8, 5);
        LockJobTest.draw(pad, 0, 4, 8, 5);
        assertTrue(register.isFinishing());
        // The switch is checked after a pause and a resume of the settings screen, and shows the
        // lock as on.
        controller.pause().resume();
        assertTrue(gesture.isChecked());

        gesture.performClick();
        // Turning the lock off shows the 手势密码已关闭 toast, and after the next resume the switch is
        // off.
        assertEquals("手势密码已关闭", ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        assertFalse(gesture.isChecked());
    }
}
