/*
 * Handles vivo push callbacks. A clicked notification is passed to
 * MessageProcessUtil.processMessage, and a newly received registration id is logged and saved
 * under "PUSH_ID" through PreferenceUtil.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.PreferenceUtil;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

/**
 * 类描述：接收vivo云推送平台以及应用的消息(需要使用OpenClientPushMessageReceiver)
 */
public class VPushMessageReceiverImpl extends OpenClientPushMessageReceiver {
    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        MessageProcessUtil.processMessage(context,msg);
    }

    @Override
    public void onReceiveRegId(Context context, String s) {
        Log.e("VPush", "onReceiveRegId: VPushREGID-->" + s);
        PreferenceUtil.getInstance(context).savePersistSys("PUSH_ID",s);
    }
}
