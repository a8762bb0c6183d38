/*
 * Unlocks the app with the user's gesture pattern and falls back to a full sign-in or to anonymous
 * use. onCreate loads the layout, shows the current user's avatar and wires the gesture view,
 * whose completion callback checks the drawn pattern. A match opens MainActivity, and a miss uses
 * up one of five tries. When the tries run out or the user taps the forgot link, reLogin stores
 * null for this user's gesture and runs an ExitUtil clear before opening a login screen chosen by
 * login type. The anonymous link runs the same clear and then opens LoginActivity or MainActivity.
 */
package com.minonix.iportal.lock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.OauthLoginActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.AnimationUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.GestureLockView;

/**
 * 手势登录
 */
public class LockLoginActivity extends SudyActivity {

    private GestureLockView lpwv;
    /**
     * Remaining tries, starting at 5 and lowered by one for each wrong pattern; nothing here
     * resets it.
     */
    private int count = 5;
    private TextView tipRed;
    private TextView tipBlack;
    private TextView forgetPwd;
    private TextView anonyVisit;
    private long userId;
    private ImageView iconHead;

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the shared image loader, which onPause pauses while this screen is in the
        // background.
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fullscreen flags are set before super.onCreate and setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        isNeedToolbar = false; // 禁止toolbar
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_login);
        tipRed = (TextView) findViewById(R.id.lock_log_tip_red);
        tipBlack = (TextView) findViewById(R.id.lock_log_tip_black);
        forgetPwd = (TextView) findViewById(R.id.forget_pwd);
        forgetPwd.setOnClickListener(forgetLockListener);

        anonyVisit = (TextView) findViewById(R.id.anony_visit);

        // With mandatory login, the link reads "退出" but still runs anonyVisit, which then sends a
        // user-less session to LoginActivity.
        if (Urls.MustLogin == 1) {
            anonyVisit.setText("退出");
        }

        anonyVisit.setOnClickListener(anonyVisitListener);
        userId = SeuMobileUtil.getCurrentUserId();
        iconHead = (ImageView) findViewById(R.id.lock_icon_head);
        User user = SeuMobileUtil.getCurrentUser();
        ShowHeadUtil.getInstance(getApplicationContext())
                .showContactListHead(user, iconHead);

        lpwv = (GestureLockView) findViewById(R.id.loginView);
        // This screen uses tag 1, and the register screen sets 2 on its view.
        lpwv.setLogSetTag(1);
        lpwv.setOnCompleteListener(new GestureLockView.OnCompleteListener() {
            @Override
            public void onComplete(String str) {
                // 输入是否合法
                if (str.length() == 0) {
                    lpwv.clearPassword(100);
                } else {
                    if (lpwv.verifyPassword(LockLoginActivity.this, str)) {
                        lpwv.clearPassword();
                        Intent intent = new Intent(
                                LockLoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else { // 校验失败
                        // Trace: the first miss leaves count 4 and the tip "还可以再试4次". The fifth
                        // miss leaves count 0, which starts reLogin and hides both tips.
                        count--;
                        if (count < 1) {
                            reLogin();
                        }

                        tipBlack.setText("5次失败后，需要重新登录");
                        if (count == 0) {
                            tipRed.setVisibility(View.GONE);
                            tipBlack.setVisibility(View.GONE);
                        } else {
                            AnimationUtil.shakeForLeftRight(tipRed);
                            tipRed.setText("密码错误，还可以再试" + count + "次");
                            tipRed.setTextColor(Color.RED);
                        }
                        // Marks the drawing as wrong before clearing it with the argument 500.
                        lpwv.markError();
                        lpwv.clearPassword(500);
                    }
                }
            } // end of onComplete
        }); // end setOnCompleteListener
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void reLogin() {
        // The listener is attached first, then the saved gesture is overwritten, and only then is
        // the clear started.
        ExitUtil eu = new ExitUtil(LockLoginActivity.this, "正在跳转...");
        eu.setExitDoneListener(new ExitUtil.ExitDoneListener() {
            @Override
            public void onDone() {
                //      ------------判断跳转还是登录方式------------
                if (SeuMobileUtil.getLoginType(getApplicationContext()) == 1) {
                    Intent intent = new Intent(
                            LockLoginActivity.this, OauthLoginActivity.class);
                    // toClass names MainActivity as the destination after login, and
                    // logBeforeUserId carries the user who was signed in before.
                    intent.putExtra("toClass", "com.minonix.iportal.MainActivity");
                    intent.putExtra("logBeforeUserId", userId);
                    intent.putExtra("isGestureLock", true);
                    // Request code 3002 matches the check in onActivityResult.
                    startActivityForResult(intent, 3002);
                    finish();
                } else {
                    Intent intent = new Intent(LockLoginActivity.this, LoginActivity.class);
                    intent.putExtra("toClass", "com.minonix.iportal.MainActivity");
                    intent.putExtra("isGestureLock", true);
                    intent.putExtra("logBeforeUserId", userId);
                    startActivityForResult(intent, 3002);
                    finish();
                }
            }

            // On failure nothing happens and the lock screen stays open.
            @Override
            public void onFail() {
            }
        });
        // Saves null under the key "gestureLock" plus the user id, for example "gestureLock42" for
        // user 42.
        PreferenceUtil.getInstance(LockLoginActivity.this).savePersistSys("gestureLock" + userId, null);
        eu.exitClear(userId);
    }

    private void anonyVisit() {
        // Clears the current session with ExitUtil before choosing where to go.
        ExitUtil eu = new ExitUtil(LockLoginActivity.this, "正在匿名访问。。。");
        eu.setExitDoneListener(new ExitUtil.ExitDoneListener() {
            @Override
            public void onDone() {
                User user = SeuMobileUtil.getCurrentUser();
                // 如果是强制登录且无用户信息
                if (Urls.MustLogin == 1 && user == null) {
                    Intent intent = new Intent(
                            LockLoginActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(
                            LockLoginActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFail() {
            }
        });
        eu.exitClear(userId);
    }

    /**
     * 匿名访问
     */
    private View.OnClickListener anonyVisitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            anonyVisit();
        }
    };

    /**
     * 忘记手势密码
     */
    private View.OnClickListener forgetLockListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            reLogin();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request 3002, the code reLogin uses, opens MainActivity.
        if (resultCode == RESULT_OK && requestCode == 3002) {
            startActivity(new Intent(LockLoginActivity.this, MainActivity.class));
            finish();
        }
    }

}
