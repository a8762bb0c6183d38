/*
 * Base activity that keeps shared app-wide state for every subclass. Each instance is added to
 * ActivityUtil.activitys and refreshes the static DeviceInfo screen sizes when created. The
 * generic presenter mPresenter is attached on create and on resume, and detached on destroy.
 * Transitions on open, back and finish are chosen by matching the instance's toString against a
 * list of class names, and MipcaActivityCapture slides in from the bottom. The static isActive
 * flag is raised in onResume and cleared in onStop once the app process is no longer in the
 * foreground, and every finish also sends the LoginCast broadcast.
 */
package com.minonix.iportal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.minonix.iportal.presenters.NetBasePresenter;
import com.minonix.iportal.ui.common.UICommonUtil;
import com.minonix.iportal.util.ActivityUtil;
import com.minonix.iportal.util.DeviceInfo;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;

import java.util.List;

/**
 * activity的基类
 */
public class SudyActivity<V, T extends NetBasePresenter<V>> extends InitToolbarActivity {

    /**
     * Shared by all activities: true after any activity resumes, false once onStop finds the app's
     * process not in the foreground.
     */
    public static boolean isActive;
    public static boolean isGray;

    /**
     * Attached only when non-null, so a subclass must assign it before calling super.onCreate to
     * get the first attach there; otherwise the first attach happens in onResume.
     */
    public T mPresenter;

    public String TAG = toString();
    protected SudyActivity activity;

    /**
     * Ready-made click listener that goes through the overridden finish, so the LoginCast
     * broadcast and exit animation also apply.
     */
    protected View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        // Every instance is added to the shared ActivityUtil list; this class never removes it.
        ActivityUtil.activitys.add(this);
        isGray=false;

        // toString starts with the full class name unless overridden, so these contains checks
        // skip the enter animation for the listed screens; the LoginActivity check also matches
        // RelativelyLoginActivity.
        if (!(activity.toString().contains("WelcomeActivity")) && !(activity.toString().contains("MainActivity")) && !(activity.toString().contains("SelectPicPopupWindow")) && !(activity.toString().contains("SelectArticlePicWindow")) && !(activity.toString().contains("CallMsgPopupWindow")) && !(activity.toString().contains("RelativelyLoginActivity")) && !(activity.toString().contains("LoginActivity")) && !(activity.toString().contains("FingerprintIdentificationActivity"))&&!(activity.toString().contains("PopWindowActivity"))&&!(activity.toString().contains("SelectTypeSharePopupWindow"))&&!(activity.toString().contains("FileChooseActivity"))) {
            if (activity.toString().contains("MipcaActivityCapture")) {
                overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
            } else {

                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        }
        if (mPresenter != null) {
            mPresenter.attachView(this, this);
        }
        // These static sizes are rewritten by each newly created activity, so they follow the
        // latest screen.
        DeviceInfo.screenWidth = SeuMobileUtil.getScreenWidth(this);
        DeviceInfo.screenHeight = SeuMobileUtil.getScreenHeight(this);
        // Subtracts a fixed 25dp allowance rather than the measured statusHeight set on the next
        // line.
        DeviceInfo.displayHeight = DeviceInfo.screenHeight - UICommonUtil.dp2px(activity, 25);
        DeviceInfo.statusHeight = getStatusBarHeight();
        // isDefault selects dark status bar icons; otherwise all system UI flags are reset to 0,
        // and both paths act only on API 23 and above.
        if (SeuMobileUtil.isDefault) {
            changeStatusBarTextColor();
        } else {
            //普通版本且版本大于23
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //清除状态栏的系统UI标志
                getWindow().getDecorView().setSystemUiVisibility(0);

            }
        }
    }

    /**
     * 设置状态栏字体颜色为暗色
     */
    private void changeStatusBarTextColor() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }

    }

    protected void onResume() {
        super.onResume();
        if (mPresenter != null) {
            mPresenter.attachView(this, this);
        }
        // Only the first resume after the app went to the background logs the wake-up; later
        // resumes leave isActive unchanged.
        if (!SudyActivity.isActive) {
            SudyActivity.isActive = true;
            Log.i("ACTIVITY", "程序从后台唤醒");
        }

    }

    @Override
    protected void onStop() {
        // Checked before super.onStop; if another of the app's activities is still in the
        // foreground, the flag stays true.
        if (!isAppOnForeground()) {
            SudyActivity.isActive = false;
            Log.i("ACTIVITY", "程序进入后台");
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPresenter != null) {
            mPresenter.detachView();
        }
    }


    protected void toast(String info) {
        ToastUtil.show(info);
    }

    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Reads the platform status_bar_height dimension; when it is missing or resolves to 0 pixels,
     * the result falls back to 25dp converted by dp2px, while a found value such as 63 pixels is
     * returned as is.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        if (result == 0) {
            result = UICommonUtil.dp2px(this, 25);
        }
        return result;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same exclusion list as onCreate but without LoginActivity, so a plain LoginActivity gets
        // the left_in/right_out transition after super.onBackPressed.
        if (!(activity.toString().contains("WelcomeActivity")) && !(activity.toString().contains("MainActivity")) && !(activity.toString().contains("SelectPicPopupWindow")) && !(activity.toString().contains("SelectArticlePicWindow")) && !(activity.toString().contains("CallMsgPopupWindow")) && !(activity.toString().contains("RelativelyLoginActivity")) && !(activity.toString().contains("FingerprintIdentificationActivity"))&&!(activity.toString().contains("PopWindowActivity"))&&!(activity.toString().contains("SelectTypeSharePopupWindow"))&&!(activity.toString().contains("FileChooseActivity"))) {
            if (activity.toString().contains("MipcaActivityCapture")) {
                overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
            } else {
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        }

    }



    /**
     * Returns true only when a running process named exactly like the package reports
     * IMPORTANCE_FOREGROUND; a null process list counts as background.
     */
    public boolean isAppOnForeground() {
        // Returns a list of application processes that are running on the
        // device
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void finish() {
        // Sent on every finish of every subclass, before the activity is finished.
        sendBroadcast(new Intent("com.minonix.iportal.LoginCast"));
        super.finish();
        // The transition is set after super.finish so that it applies to this exit.
        if (!(activity.toString().contains("WelcomeActivity")) && !(activity.toString().contains("MainActivity")) && !(activity.toString().contains("SelectPicPopupWindow")) && !(activity.toString().contains("SelectArticlePicWindow")) && !(activity.toString().contains("CallMsgPopupWindow")) && !(activity.toString().contains("RelativelyLoginActivity")) && !(activity.toString().contains("LoginActivity")) && !(activity.toString().contains("FingerprintIdentificationActivity"))&&!(activity.toString().contains("PopWindowActivity"))&&!(activity.toString().contains("SelectTypeSharePopupWindow"))&&!(activity.toString().contains("FileChooseActivity"))) {
            if (activity.toString().contains("MipcaActivityCapture")) {
                overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
            } else {
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        }

    }
}
