/*
 * Builds a Message from the content, records its id in the push table with the current time, then
 * broadcasts the message as JSON under EventListenerCall.FLAG_RECEIVER_PUSH. Nothing happens when
 * there is no content or no logged-in user.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.json.JSONObject;

/**
 * Handles an OPPO pass-through message as MiPushReceiver handles an arrived Mi push: the content
 * is a JSON object with "xmpptype" and "content" (for type 0 the chat Message JSON). The message
 * id is recorded as pushed and the message is broadcast to pages listening for PushMsg.
 */
public class OPushMessageDispatcher {

    public static void dispatch(Context context, String content) {
        if (content == null || SeuMobileUtil.getCurrentUser() == null) {
            return;
        }
        Message msg = new Message();
        try {
            JSONObject json = new JSONObject(content);
            // xmpptype may arrive as a number or as a string; calling toString and then parseInt
            // accepts both, e.g. 0 and "0".
            int xmppType = Integer.parseInt(json.get("xmpptype").toString());
            msg.setXmppType(xmppType);
            // For type 0, msg is replaced by the Message parsed from content, which discards the
            // object whose type was just set. Other types keep a Message that has only xmppType
            // set.
            if (xmppType == 0) {//普通消息
                msg = Message.fromJson(json.getString("content"));
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return;
        }

        PushMessage pushMessage = new PushMessage();
        pushMessage.setId(msg.getId());
        pushMessage.setTimeStamp(System.currentTimeMillis());
        // A failed database write is only logged, and the broadcast still goes out.
        try {
            DBHelper.getInstance(context).getPushDao().createOrUpdate(pushMessage);
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
        Intent updateIntent = new Intent(EventListenerCall.FLAG_RECEIVER_PUSH);
        // fastjson serialises the Message for the page listeners.
        updateIntent.putExtra("data", JSON.toJSONString(msg));
        context.sendBroadcast(updateIntent);
    }
}
