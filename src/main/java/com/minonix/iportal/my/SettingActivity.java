/*
 * Settings screen that sends each entry to its own screen and keeps two switches, gesture lock and
 * fingerprint unlock, in step with the stored preferences. onCreate makes the activity the click
 * listener for every entry, and onClick dispatches by view id. onResume calls refreshState, which
 * shows the account entries only while a user is logged in and sets both switches from storage.
 * The switch listeners only write preferences or start a flow; refreshState then re-reads storage,
 * so a switch always shows what was stored, not what was tapped. Logout runs through ExitUtil and
 * is guarded by isExiting.
 */
package com.minonix.iportal.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.minonix.iportal.LoginActivity;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.user.User;
import com.minonix.iportal.lock.LockRegisterActivity;
import com.minonix.iportal.util.ActivityUtil;
import com.minonix.iportal.util.ExitUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.FingerIdentificationDialog;
import com.wei.android.lib.fingerprintidentify.FingerprintIdentify;

import org.json.JSONObject;

/**
 * 设置：修改密码、绑定/解绑手机、登录设备、清理微应用、手势密码、指纹解锁、主题颜色、首页应用行数、退出登录。
 * The account entries show only while a user is logged in.
 */
public class SettingActivity extends SudyActivity {

    /**
     * Request code of the gesture-lock set-up screen; after it returns, the switch gets its state
     * from refreshState in onResume.
     */
    private static final int REQUEST_GESTURE_LOCK = 3051;

    private Switch gestureSwitch;
    private Switch fingerSwitch;
    /**
     * True while a logout is running, so repeated taps start only one ExitUtil; it is cleared in
     * both onDone and onFail.
     */
    private boolean isExiting = false;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_my_setting);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleName("设置");
        setTitleBack(true, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two switches are not in this list because their checked-change listeners handle
        // them. setting_skin and setting_index_rows get clicks, but refreshState never hides them,
        // so they show even with no user.
        int[] entries = {R.id.setting_change_pwd, R.id.setting_bind_phone, R.id.setting_cancel_bind_phone,
                R.id.setting_devices, R.id.setting_clean_apps, R.id.setting_skin, R.id.setting_index_rows,
                R.id.setting_logout};
        for (int id : entries) {
            findViewById(id).setOnClickListener(this);
        }
        gestureSwitch = (Switch) findViewById(R.id.setting_gesture_lock);
        fingerSwitch = (Switch) findViewById(R.id.setting_finger);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the lock set-up screen, the login screen or
        // the system settings shows the current stored state.
        refreshState();
    }

    /** Shows the account entries and the two lock switches as they are stored now. */
    private void refreshState() {
        User user = SeuMobileUtil.getCurrentUser();
        int account = user != null ? View.VISIBLE : View.GONE;
        int[] accountEntries = {R.id.setting_change_pwd, R.id.setting_bind_phone, R.id.setting_cancel_bind_phone,
                R.id.setting_devices, R.id.setting_clean_apps, R.id.setting_gesture_lock, R.id.setting_logout};
        for (int id : accountEntries) {
            findViewById(id).setVisibility(account);
        }

        // The listener is detached while setChecked runs. Otherwise restoring the stored state
        // would fire gestureListener, which would start the set-up screen or clear the stored
        // lock. The same is done for fingerSwitch below.
        gestureSwitch.setOnCheckedChangeListener(null);
        gestureSwitch.setChecked(user != null && isGestureLockOn(user.getId()));
        gestureSwitch.setOnCheckedChangeListener(gestureListener);

        // Fingerprint unlock counts as on only when the flag is set and the stored owner id equals
        // the current user's id. For example, a flag saved by user 7 shows the switch off while
        // user 9 is logged in.
        boolean fingerOn = user != null
                && PreferenceUtil.getInstance(this).queryPersistSysBoolean(SeuMobileUtil.isFingerPassWord)
                && PreferenceUtil.getInstance(this).queryPersistSysLong(SeuMobileUtil.fingerPwUserID) == user.getId();
        // The switch is hidden when there is no user or no fingerprint hardware, but it is still
        // given the stored checked state below.
        fingerSwitch.setVisibility(user != null && hasFingerprintHardware() ? View.VISIBLE : View.GONE);
        fingerSwitch.setOnCheckedChangeListener(null);
        fingerSwitch.setChecked(fingerOn);
        fingerSwitch.setOnCheckedChangeListener(fingerListener);
    }

    /**
     * The lock is stored as JSON under "gestureLock" plus the user id and counts as on only when
     * openClose is 1. Null, one-character or unparsable data counts as off, and so does
     * {"openClose":0}.
     */
    private boolean isGestureLockOn(long userId) {
        String data = PreferenceUtil.getInstance(this).queryPersistSysString("gestureLock" + userId);
        if (data == null || data.length() <= 1) {
            return false;
        }
        try {
            return new JSONObject(data).optInt("openClose") == 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds and initialises a new FingerprintIdentify on every call; both the hardware check and
     * the enrolment check use a fresh one.
     */
    private FingerprintIdentify newFingerprintIdentify() {
        FingerprintIdentify identify = new FingerprintIdentify(this);
        identify.setSupportAndroidL(true);
        identify.init();
        return identify;
    }

    private boolean hasFingerprintHardware() {
        return newFingerprintIdentify().isHardwareEnable();
    }

    private final CompoundButton.OnCheckedChangeListener gestureListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            long userId = SeuMobileUtil.getCurrentUserId();
            if (isChecked) {
                // The switch follows the stored state again when the set-up screen returns.
                startActivityForResult(new Intent(SettingActivity.this, LockRegisterActivity.class), REQUEST_GESTURE_LOCK);
            } else {
                // Saving null under the user's key clears the lock, and isGestureLockOn then reads
                // it as off.
                PreferenceUtil.getInstance(SettingActivity.this).savePersistSys("gestureLock" + userId, (String) null);
                ToastUtil.show("手势密码已关闭");
            }
        }
    };

    private final CompoundButton.OnCheckedChangeListener fingerListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // With no fingerprint enrolled, refreshState sets the switch back to the stored
                // state while the listener is detached, so it does not fire a second time.
                if (!newFingerprintIdentify().isFingerprintEnable()) {
                    ToastUtil.show("您暂未录入指纹，请先在系统设置中录入");
                    refreshState();
                    return;
                }
                final FingerIdentificationDialog dialog = new FingerIdentificationDialog(SettingActivity.this);
                dialog.setOnIdentificationStateListener(new FingerIdentificationDialog.OnIdentificationStateListener() {
                    @Override
                    public void onIdentificationSuccess() {
                        dialog.dismiss();
                        PreferenceUtil pref = PreferenceUtil.getInstance(SettingActivity.this);
                        // Both the flag and the owner id are saved, because refreshState shows the
                        // switch as on only when both match the current user.
                        pref.savePersistSys(SeuMobileUtil.isFingerPassWord, true);
                        pref.savePersistSys(SeuMobileUtil.fingerPwUserID, SeuMobileUtil.getCurrentUserId());
                        ToastUtil.show("指纹解锁已开启");
                    }

                    @Override
                    public void onIdentificationFailed() {
                        // Nothing is saved on failure, so the refresh from the dismiss listener
                        // turns the switch back to its stored state.
                        dialog.dismiss();
                        ToastUtil.show("指纹验证失败");
                    }
                });
                // Runs after success, after failure and when the user closes the dialog, so the
                // switch always ends at the stored state.
                dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(android.content.DialogInterface d) {
                        refreshState();
                    }
                });
                dialog.show();
            } else {
                // Only the flag is cleared; the stored owner id stays but is ignored while the
                // flag is false.
                PreferenceUtil.getInstance(SettingActivity.this).savePersistSys(SeuMobileUtil.isFingerPassWord, false);
                ToastUtil.show("指纹解锁已关闭");
            }
        }
    };

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.setting_change_pwd:
                startActivity(new Intent(this, changePasswordScreen()));
                break;
            case R.id.setting_bind_phone:
                startActivity(new Intent(this, BindingPhoneNumberActivity.class));
                break;
            case R.id.setting_cancel_bind_phone: {
                Intent intent = new Intent(this, CancelBindingPhoneActivity.class);
                User user = SeuMobileUtil.getCurrentUser();
                // With no user the extra is an empty string rather than null.
                intent.putExtra("mobilePhone", user == null ? "" : user.getMobilePhone());
                startActivity(intent);
                break;
            }
            case R.id.setting_devices:
                startActivity(new Intent(this, DeviceBindManageActivity.class));
                break;
            case R.id.setting_clean_apps:
                startActivity(new Intent(this, SeniorCleanActivity.class));
                break;
            case R.id.setting_skin:
                startActivity(new Intent(this, SkinUserDefinedActivity.class));
                break;
            case R.id.setting_index_rows: {
                Intent intent = new Intent(this, SelectTypeSharePopupWindow.class);
                intent.putExtra("option", 4);
                // Passes the stored "indexAppRows" value as it is, so the extra is null if nothing
                // has been saved yet.
                intent.putExtra("linesSelect", PreferenceUtil.getInstance(this).queryPersistSysString("indexAppRows"));
                startActivity(intent);
                break;
            }
            case R.id.setting_logout:
                logout();
                break;
            default:
                break;
        }
    }

    /** The build's school decides which change-password screen it has. */
    private Class<?> changePasswordScreen() {
        // Urls.TargetType picks the screen: 320 gives JluzhChangePwdActivity, 901 gives
        // SudaChangePswActivity, and any other value gives ChangePswActivity.
        if (Urls.TargetType == 320) {
            return JluzhChangePwdActivity.class;
        } else if (Urls.TargetType == 901) {
            return SudaChangePswActivity.class;
        }
        return ChangePswActivity.class;
    }

    /**
     * Clears the current user's data through ExitUtil; the listener decides where to go once the
     * clearing ends.
     */
    private void logout() {
        if (isExiting) {
            return;
        }
        isExiting = true;
        ExitUtil exitUtil = new ExitUtil(this);
        exitUtil.setExitDoneListener(new ExitUtil.ExitDoneListener() {
            @Override
            public void onDone() {
                isExiting = false;
                // When TargetType is 316 or MustLogin is 1, opens the login screen and clears the
                // other activities. Otherwise it resets the cached isNeedGetNet flag, sets
                // showType to 2 and brings back the existing MainActivity through CLEAR_TOP and
                // SINGLE_TOP.
                if (Urls.TargetType == 316 || Urls.MustLogin == 1) {
                    startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                    ActivityUtil.clearActivity();
                } else {
                    PreferenceUtil.getInstance(activity).saveCacheSys(SeuMobileUtil.isNeedGetNet, false);
                    MainActivity.showType = 2;
                    Intent intent = new Intent(SettingActivity.this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                // This screen finishes in both branches.
                finish();
            }

            @Override
            public void onFail() {
                // Clearing the flag lets the user tap logout again after the toast.
                isExiting = false;
                ToastUtil.show("退出失败，请重试");
            }
        });
        exitUtil.exitClear(SeuMobileUtil.getCurrentUserId());
    }
}
