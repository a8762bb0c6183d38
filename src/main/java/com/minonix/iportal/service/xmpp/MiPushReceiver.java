/*
 * Handles Xiaomi push callbacks. When a notification is clicked, it opens the message link if
 * there is one, or the main screen otherwise. When a notification arrives, it reads "xmpptype" and
 * "content" from the extras, records the message id in the push table, and broadcasts the message
 * as JSON. The other callbacks only log.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.sql.SQLException;
import java.util.Map;

public class MiPushReceiver extends PushMessageReceiver {

    private String TAG = "MiPushReceiver";
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        // 透传消息
        Log.e(TAG, "onReceivePassThroughMessage is called. " + message.toString());
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Log.e(TAG, "onNotificationMessageClicked is called. " + message.toString());
        SeuLogUtil.error("test","mipush.click.messafe:"+message.toString());
        Map<String,String> dates = message.getExtra();
        String linkUrls = "";
        // A missing or empty "im_linkUrl" falls back to MainActivity with showType "1"; otherwise
        // MsgLinkUrlsActivity receives the link under "linkUrls".
        if(dates.containsKey("im_linkUrl")){
            linkUrls = dates.get("im_linkUrl");
        }
        Intent intentLinkUrls;
        if(linkUrls!=null &&linkUrls.length()>0){
            intentLinkUrls = new Intent(context, MsgLinkUrlsActivity.class);
            intentLinkUrls.putExtra("linkUrls", linkUrls);
        }else{
            intentLinkUrls = new Intent(context,MainActivity.class);
            intentLinkUrls.putExtra("showType","1");
        }
        // The activity is started from a receiver context rather than an Activity, which is why it
        // needs FLAG_ACTIVITY_NEW_TASK.
        intentLinkUrls.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intentLinkUrls);
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        Log.e(TAG, "onNotificationMessageArrived is called. " + message.toString());
        SeuLogUtil.error("test","mipush.messafe:"+message.toString());
        if(SeuMobileUtil.getCurrentUser()==null){
            return;
        }

        Message msg = new Message();
        Map<String,String> dates = message.getExtra();
        PushMessage pushMessage;
        try {
            // A missing or non-numeric "xmpptype" throws and ends the method with nothing stored
            // or broadcast. For type 0, the JSON in "content" replaces the Message on which the
            // type was just set.
            int xmppType = Integer.parseInt(dates.get("xmpptype").toString());
            String content = dates.get("content");
            msg.setXmppType(xmppType);
            if (xmppType == 0) {//普通消息
                msg = Message.fromJson(content);
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return;
        }

        // No lookup happens before this write, so createOrUpdate simply refreshes the timestamp of
        // a repeated id, and the broadcast below still goes out for it.
        String id = msg.getId();
        pushMessage = new PushMessage();
        pushMessage.setId(id);
        pushMessage.setTimeStamp(System.currentTimeMillis());

        try {
            DBHelper.getInstance(context).getPushDao().createOrUpdate(pushMessage);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // This uses the same action and "data" key as the JPush path, so listeners handle messages
        // from either source the same way.
        Intent updateIntent = new Intent(EventListenerCall.FLAG_RECEIVER_PUSH);
        updateIntent.putExtra("data", JSON.toJSONString(msg));
        context.sendBroadcast(updateIntent);
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        Log.e(TAG, "onCommandResult is called. " + message.toString());
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        Log.e(TAG, "onReceiveRegisterResult is called. " + message.toString());
    }

}
