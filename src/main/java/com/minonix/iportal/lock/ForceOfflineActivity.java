/*
 * Shows a screen telling the user their account was signed in on another device, with buttons to
 * exit or to sign in again. The static starter puts the sign-in date and device name into the
 * intent. onCreate reads the current user id, builds the views, then fills the tip text from those
 * extras. Both buttons hide the button area, set a busy flag and run an ExitUtil clear for the
 * stored user id. On success the exit path opens MainActivity and the relogin path opens a login
 * screen chosen by login type; on failure the area is shown again and the flag cleared.
 */
package com.minonix.iportal.lock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.Urls;

public class ForceOfflineActivity extends SudyActivity {

    private TextView exitView;
    private TextView reloginView;
    private LinearLayout offlineLayout;
    /**
     * Guards against starting a second exit clear from repeated taps; both the done and the fail
     * callbacks reset it.
     */
    private boolean isExiting = false; // 是否正在退出
    private boolean isRelogining = false; // 是否正在重复登入

    private long userId; // 当前userId
    private String fromDeviceName; // 单点登出所在设备名
    private String date; // 单点登出时间
    private TextView forceOfflineTipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read once here and passed to whichever clear a button starts.
        userId = SeuMobileUtil.getCurrentUserId();
        // initView makes the super.onCreate call and loads the layout, so it has to run before
        // dealIntent looks up the tip view.
        initView(savedInstanceState);
        dealIntent();
    }

    private void dealIntent() {
        Intent intent = getIntent();
        // When either extra is missing, for example when the screen is started without
        // startSelfActivity, the tip keeps the text from the layout.
        if (intent.getStringExtra("date") == null || intent.getStringExtra("fromDeviceName") == null) {
            return;
        }
        date = intent.getStringExtra("date");
        fromDeviceName = intent.getStringExtra("fromDeviceName");
        // Builds the sentence from the template "您的账号于{date}在另一台{fromDeviceName}手机登录。".
        String tip = "您的账号于" + date + "在另一台" + fromDeviceName + "手机登录。";
        forceOfflineTipView.setText(tip);
    }

    private void initView(Bundle savedInstanceState) {

        isNeedToolbar = false; // 禁止ToolBar使用
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_offline);
        SeuUtil.hideActionBar(ForceOfflineActivity.this); // 隐藏ActionBar
        exitView = (TextView) findViewById(R.id.exit_view);
        reloginView = (TextView) findViewById(R.id.relogin_view);
        offlineLayout = (LinearLayout) findViewById(R.id.offline_layout);
        forceOfflineTipView = (TextView) findViewById(R.id.force_offline_tip_view);

        // 强制登录状态，屏蔽退出
        if (Urls.TargetType == 316 || Urls.MustLogin == 1) {
            exitView.setVisibility(View.GONE);
        }

        exitView.setOnClickListener(exitListener);
        reloginView.setOnClickListener(reloginListener);
    }

    /**
     * 退出点击事件
     */
    private View.OnClickListener exitListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (!isExiting) {
                // The button area stays hidden while the clear runs; onFail makes it visible
                // again.
                offlineLayout.setVisibility(View.GONE);
                isExiting = true;
                ExitUtil eu = new ExitUtil(ForceOfflineActivity.this);
                eu.setExitDoneListener(new ExitUtil.ExitDoneListener() {
                    @Override
                    public void onDone() {
                        isExiting = false;
                        // 注销完跳转到首页
                        Intent intent = new Intent(ForceOfflineActivity.this, MainActivity.class);
                        // Static field set before the start, so the new MainActivity can read the
                        // value 2 when it opens.
                        MainActivity.showType = 2;
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onFail() {
                        isExiting = false;
                        offlineLayout.setVisibility(View.VISIBLE);
                    }
                });
                // Started only after the listener is attached, so the done or fail callback
                // reaches the handler above.
                eu.exitClear(userId);
            }
        }
    };

    /**
     * 重新登录点击事件
     */
    private View.OnClickListener reloginListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if (!isRelogining) {
                offlineLayout.setVisibility(View.GONE);
                isRelogining = true;
                ExitUtil eu = new ExitUtil(ForceOfflineActivity.this);
                eu.setExitDoneListener(new ExitUtil.ExitDoneListener() {
                    @Override
                    public void onDone() {
                        isRelogining = false;
                        // Login type 1 selects the OAuth login screen, and any other value selects
                        // the plain one; the fromOffline extra marks where the login came from.
                        finish();
                        Intent intent;
                        if (SeuMobileUtil.getLoginType(ForceOfflineActivity.this) == 1) {
                            intent = new Intent(ForceOfflineActivity.this, OauthLoginActivity.class);
                        } else {
                            intent = new Intent(ForceOfflineActivity.this, LoginActivity.class);
                        }
                        intent.putExtra("fromOffline", true);
                        startActivity(intent);
                    }

                    @Override
                    public void onFail() {
                        isRelogining = false;
                        offlineLayout.setVisibility(View.VISIBLE);
                    }
                });
                // Relogin uses offlineRelogExitClear, while the exit button uses exitClear.
                eu.offlineRelogExitClear(userId);
            }
        }
    };


    /**
     * FLAG_ACTIVITY_NEW_TASK lets the screen be started from a context that is not an Activity,
     * which Android rejects without that flag.
     */
    public static void startSelfActivity(Context context, String date, String fromDeviceName) {
        Intent intent = new Intent(context, ForceOfflineActivity.class);
        intent.putExtra("date", date);
        intent.putExtra("fromDeviceName", fromDeviceName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back only closes this screen and runs neither clear.
        finish();
    }
}
