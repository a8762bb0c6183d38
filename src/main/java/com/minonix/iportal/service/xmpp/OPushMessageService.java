/*
 * Receives app messages from the HeyTap push service, lets the base class process them, then hands
 * the raw content string to OPushMessageDispatcher.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;

import com.heytap.mcssdk.PushService;
import com.heytap.mcssdk.mode.AppMessage;

public class OPushMessageService extends PushService {
    @Override
    public void processMessage(Context context, AppMessage appMessage) {
        super.processMessage(context, appMessage);
        String content = appMessage.getContent();
        OPushMessageDispatcher.dispatch(context, content);
    }
}
