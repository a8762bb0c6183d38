/*
 * Checks the current user's fingerprint in a FingerIdentificationDialog, which opens as soon as
 * the screen is created and again from the start button. The screen has two modes, chosen by
 * whether a callback was found under "jsKey". With a callback, success, failure, cancel and back
 * each send one JsCall.Result (code 1 on success, 0 otherwise) and close the screen. Without one,
 * success opens MainActivity and the other-login link clears the session and opens a login screen.
 * The callback is nulled after its result goes out, so at most one result is sent, and it is
 * handed across configuration changes through onRetainCustomNonConfigurationInstance.
 */
package com.minonix.iportal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.db.user.User;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.service.js.ParameterPipe;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.FingerIdentificationDialog;

/**
 * 指纹解锁。
 * Opened at start-up when the user turned fingerprint unlock on (goes on to MainActivity), or by
 * the JS BiometricsService with extra "jsKey" (the page's callback learns the outcome instead).
 */
public class FingerprintIdentificationActivity extends SudyActivity {

    /**
     * Null in start-up mode; each path that sends a result nulls it again, so a later failure,
     * cancel or back cannot answer the page a second time.
     */
    private JsCall.Callback callback;
    private TextView tipView;
    /**
     * The dialog now on screen; showIdentifyDialog checks it so a tap on start while it is open
     * does not stack a second one.
     */
    private FingerIdentificationDialog dialog;
    /**
     * Read once at creation; reLogin passes it to exitClear and on to the login screen as
     * "logBeforeUserId".
     */
    private long userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isNeedToolbar = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fingerprint_identification);

        String key = getIntent().getStringExtra("jsKey");
        if (key != null) {
            // Recreated (for example on rotation), the screen keeps the callback it took first.
            callback = (JsCall.Callback) (getLastCustomNonConfigurationInstance() != null
                    ? getLastCustomNonConfigurationInstance() : ParameterPipe.takeParam(key));
        }

        userId = SeuMobileUtil.getCurrentUserId();
        User user = SeuMobileUtil.getCurrentUser();
        ImageView iconHead = (ImageView) findViewById(R.id.finger_icon_head);
        TextView nameView = (TextView) findViewById(R.id.finger_user_name);
        // With no current user the head image and name keep their layout defaults.
        if (user != null) {
            ShowHeadUtil.getInstance(getApplicationContext()).showContactListHead(user, iconHead);
            nameView.setText(user.getUserName());
        }
        tipView = (TextView) findViewById(R.id.finger_tip);

        findViewById(R.id.finger_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIdentifyDialog();
            }
        });
        TextView otherLogin = (TextView) findViewById(R.id.finger_other_login);
        // In page mode the other-login link becomes a cancel button, and its click goes to
        // cancelForPage instead of reLogin.
        if (callback != null) {
            otherLogin.setText("取消");
        }
        otherLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    cancelForPage();
                } else {
                    reLogin();
                }
            }
        });

        // Identification starts at once, without waiting for the start button.
        showIdentifyDialog();
    }

    private void showIdentifyDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new FingerIdentificationDialog(this);
        dialog.setOnIdentificationStateListener(new FingerIdentificationDialog.OnIdentificationStateListener() {
            @Override
            public void onIdentificationSuccess() {
                dialog.dismiss();
                identified();
            }

            @Override
            public void onIdentificationFailed() {
                dialog.dismiss();
                // In start-up mode the screen stays open with this tip, so the user can retry
                // through the start button or pick the other login.
                tipView.setText("指纹验证失败，请重试或使用密码登录");
                if (callback != null) {
                    callback.sendResult(new JsCall.Result(0, "指纹验证失败", null));
                    callback = null;
                    finish();
                }
            }
        });
        dialog.show();
    }

    private void identified() {
        if (callback != null) {
            callback.sendResult(new JsCall.Result(1, "指纹验证成功", null));
            callback = null;
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        // Reached in both modes: the screen closes after answering the page or after opening
        // MainActivity.
        finish();
    }

    private void cancelForPage() {
        if (callback != null) {
            callback.sendResult(new JsCall.Result(0, "已取消指纹验证", null));
            callback = null;
        }
        finish();
    }

    /**
     * Clears the session as the gesture lock does, then opens the login screen for the stored
     * login type, which goes on to MainActivity.
     */
    private void reLogin() {
        ExitUtil eu = new ExitUtil(this, "正在跳转...");
        eu.setExitDoneListener(new ExitUtil.ExitDoneListener() {
            @Override
            public void onDone() {
                Intent intent = new Intent(FingerprintIdentificationActivity.this,
                        SeuMobileUtil.getLoginType(getApplicationContext()) == 1 ? OauthLoginActivity.class : LoginActivity.class);
                intent.putExtra("toClass", "com.minonix.iportal.MainActivity");
                intent.putExtra("logBeforeUserId", userId);
                startActivity(intent);
                finish();
            }

            @Override
            public void onFail() {
            }
        });
        // The next screen opens only in onDone; onFail is empty, so when clearing fails the user
        // stays on this screen.
        eu.exitClear(userId);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Whatever is returned here comes back from getLastCustomNonConfigurationInstance in the
        // recreated activity's onCreate.
        return callback;
    }

    @Override
    public void onBackPressed() {
        // In page mode back counts as a cancel, so the page still gets a result before the screen
        // closes.
        if (callback != null) {
            cancelForPage();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before the activity goes so its window does not outlive the
        // activity.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
