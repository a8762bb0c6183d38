/*
 * Receives the OPPO push SDK's callbacks and acts only on registration: it stores the register id
 * as a persistent system preference or logs the failing code. The other callbacks do nothing.
 */
package com.minonix.iportal.service.xmpp;

import com.heytap.mcssdk.callback.PushCallback;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

/**
 * OPPO推送注册回调：注册成功后把registerID存为"PUSH_ID"，与其他推送平台一致。
 */
public class OPPOPushCallback implements PushCallback {

    public void onRegister(int responseCode, String registerID) {
        // Only a response code of 0 stores the id; any other code is logged and nothing is saved.
        if (responseCode == 0) {
            PreferenceUtil.getInstance(SeuMobileUtil.getContext()).savePersistSys("PUSH_ID", registerID);
        } else {
            SeuLogUtil.error("OPush", "OPPO推送注册失败:" + responseCode);
        }
    }

    public void onUnRegister(int responseCode) {
    }

    public void onSetPushTime(int responseCode, String pushTime) {
    }

    public void onGetPushStatus(int responseCode, int status) {
    }

    public void onGetNotificationStatus(int responseCode, int status) {
    }
}
