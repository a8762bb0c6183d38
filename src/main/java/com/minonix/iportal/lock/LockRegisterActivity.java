/*
 * Records a new gesture pattern by asking for it twice and saving it only when both drawings
 * match. Every completed drawing goes to one callback that branches on firstPasswordFlag. The
 * first drawing is kept in password and the flag is flipped, and each later drawing is compared
 * with it. On a match resetPassWord saves the pattern, the outcome goes back to the caller as the
 * isOn extra with RESULT_OK or RESULT_CANCELED, and the screen closes. When opened with
 * isGestureLock, MainActivity is also started, both after saving and on back.
 */
package com.minonix.iportal.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.view.GestureLockView;

/**
 * 手势设置
 */
public class LockRegisterActivity extends SudyActivity {
    private GestureLockView lpwv;
    private String password;
    private TextView tip;
    /**
     * True until the first drawing is stored and never set back, so a mismatch keeps the first
     * drawing and asks only for the confirmation again.
     */
    private boolean firstPasswordFlag = true;
    private ImageView iconHead;
    private boolean isGestureLock;

    /**
     * Opened from the gesture-lock flow, leaving here starts MainActivity before this screen
     * closes.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isGestureLock) {
                Intent intent = new Intent(LockRegisterActivity.this.getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
            finish();
        }
    };

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_lock_register);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("修改手势密码");
        setTitleBack(true, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ImageLoader.getInstance().pause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isGestureLock = getIntent().getBooleanExtra("isGestureLock", false);
        lpwv = (GestureLockView) findViewById(R.id.registerview);
        lpwv.setLogSetTag(2);
        tip = (TextView) findViewById(R.id.tip);
        tip.setText("请绘制解锁图案，至少连接三个点");
        iconHead = (ImageView) findViewById(R.id.lock_icon_head);

        User user = SeuMobileUtil.getCurrentUser();
        ShowHeadUtil.getInstance(getApplicationContext())
                .showContactListHead(user, iconHead);

        lpwv.setOnCompleteListener(new GestureLockView.OnCompleteListener() {
            @Override
            public void onComplete(String str) {
                // The confirm branch is tested first. Because the second block flips the flag, the
                // first drawing reaches only that block. Trace: draw A stores A; draw B fails the
                // check and clears the view; drawing A again saves it.
                if (!firstPasswordFlag) {// 此时为密码校对
                    if (password == null || !str.equals(password)) {
                        toast("与上一次绘制图案不一致");
                        lpwv.markError();
                        lpwv.clearPassword(1000);
                    } else {
                        // The result is RESULT_OK with isOn=true only when saving succeeds.
                        boolean saved = lpwv.resetPassWord(password, LockRegisterActivity.this);
                        if (saved) {
                            toast("设置成功");
                        } else {
                            toast("设置失败，请先登录再设置");
                        }
                        if (isGestureLock) {
                            Intent intent = new Intent(LockRegisterActivity.this.getApplicationContext(), MainActivity.class);
                            startActivity(intent);
                        }
                        Intent data = new Intent();
                        data.putExtra("isOn", saved);
                        // Example: a failed save returns RESULT_CANCELED with isOn false.
                        setResult(saved ? RESULT_OK : RESULT_CANCELED, data);
                        finish();
                    }
                }
                // This is a separate if and not an else. After a mismatch the flag is still false,
                // so this block is skipped and the stored first drawing stays.
                if (firstPasswordFlag) {// 首次绘制，记录图案
                    tip.setText("确认解锁图案");
                    password = str;
                    firstPasswordFlag = false;
                    lpwv.clearPassword(500);
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
