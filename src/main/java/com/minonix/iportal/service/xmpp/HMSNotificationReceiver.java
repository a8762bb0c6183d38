/*
 * Logs the event and hands the intent to MessageProcessUtil.processMessage, whose Intent branch
 * copies the showType extra.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HMSNotificationReceiver {
    public static void processMessage(Context context, Intent intent) {
        Log.e("jdoe", "onReceive: HMSNotificationReceiver" );
        MessageProcessUtil.processMessage(context,intent);
    }
}
