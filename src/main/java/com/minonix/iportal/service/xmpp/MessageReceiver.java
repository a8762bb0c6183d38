/*
 * Handles broadcasts from the JPush service. A registration id is re-broadcast to the rest of the
 * app. A custom message is handed to a single shared background thread, which parses the message,
 * skips it if its id was already stored, and then either posts a notification or passes it to
 * MessageExplainer. The parsed message is then broadcast as JSON. Notification arrival and
 * notification clicks are only logged.
 */
package com.minonix.iportal.service.xmpp;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.js.EventListenerCall;
import com.minonix.iportal.util.BadgeUtil;
import com.minonix.iportal.util.ChatOperationUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送下来的消息的接收器
 */
public class MessageReceiver extends BroadcastReceiver {

	private static final String TAG = "MessageReceiver";

	public static final String RECEIVE_NEW_MSG = "com.minonix.iportal.service.xmpp.MessageReceiver_receive_new_msg";

	/**
	 * The executor is static and single-threaded, so custom messages from every receiver instance
	 * are processed one at a time, in the order they arrive, away from the broadcast thread.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * This is fetched lazily on the first broadcast and reused after that;
	 * setupNotificationChannel depends on it having been set.
	 */
	private NotificationManager nm;

	private static final String NOTIFICATION_CHANNEL = "com.minonix.sudy";

	static {
		Log.e(TAG, MessageReceiver.class.getName() + ".class loaded");
	}

    @Override
	public void onReceive(Context context, Intent intent) {
    	Log.e("jyang", "onReceive: MessageReceiver");
        if (nm == null) {
            nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // These preference flags are set before the action is checked, so every JPush broadcast
        // sets them, including unhandled ones.
        PreferenceUtil.isDefault = false;
        PreferenceUtil.setMainProccess(true);
        Bundle bundle = intent.getExtras();

        if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {

            String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);

            // The registration id is passed on under the extra "jpushId", so any listener for this
            // action can pick it up without depending on JPush.
            Intent intentReceiveregId = new Intent("com.minonix.iportal.util.SeuMobileUtil_jpushId");
            intentReceiveregId.putExtra("jpushId", regId);
            context.sendBroadcast(intentReceiveregId);

        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            Log.e(TAG,"接收到推送下来的自定义消息");
            // The parsing, database and notification work runs on the executor thread, so this
            // call returns at once; the context and intent are captured for later use.
            executor.execute(new PushInvoke(context, intent));

        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
            Log.e(TAG,"接收到推送下来的通知");
            receivingNotification(context,bundle);

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Log.e(TAG,"用户点击打开了通知");
            openNotification(context,bundle);

        } else {

            Log.e(TAG, "Unhandled intent - " + intent.getAction());
        }

	}

	private void openNotification(Context context, Bundle bundle) {
        String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
        System.out.println(extras);
    }

    /**
     * 接收通知
     * @param context
     * @param bundle
     */
    private void receivingNotification(Context context, Bundle bundle) {

        Log.e(TAG, " title : " + bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE));
        Log.e(TAG, "message : " + bundle.getString(JPushInterface.EXTRA_ALERT));

        Log.e(TAG, "extras : " + bundle.getString(JPushInterface.EXTRA_EXTRA));

    }

	/**
	 * The task is an inner class, so each run keeps a reference to the receiver instance that
	 * queued it.
	 */
	class PushInvoke implements Runnable {
		private Context context;
		private Intent intent;

		public PushInvoke(Context context, Intent intent) {
			this.context = context;
			this.intent = intent;
		}

		@Override
		public void run() {
			//suport by jpush
            Log.e("yang","yang push jpushnotice Start");
            Bundle bundle = intent.getExtras();
            SeuLogUtil.debug("pushMsg",bundle.toString());

            // With no logged-in user the message is dropped: its id is not stored, no notification
            // is posted and nothing is broadcast.
            if(SeuMobileUtil.getCurrentUser()==null){
                return;
            }
            String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
            String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
            Message msg = new Message();
            msg.setContent(message);

            String linkUrls = "";// 消息链接.
            String extra = "";// 回调链接地址

			try {
			    // The extras must be JSON with an integer "xmpptype", or the run ends here. When
			    // the type is 0, the message body is itself JSON and replaces the plain-text
			    // Message; any other type keeps the raw text as its content.
			    JSONObject json = new JSONObject(extras);
			    int xmppType = json.getInt("xmpptype");
			    if(xmppType == 0){
                    msg=Message.fromJson(message);
                }
				// The nested "extras" string is kept whole for the feedback call later on, and its
				// "im_linkUrl" becomes the link on the notification.
				if(json.has("extras")&& Urls.TargetType!=330) {
                    try {
                        extra = json.getString("extras");
                    }catch (Exception ee){
                        SeuLogUtil.error(ee);
                        SeuLogUtil.error("linkUrls","extra ee");
                    }

                    JSONObject im_extras = new JSONObject(json.getString("extras"));
                    //Get the extras
                    if (im_extras.has("im_linkUrl")) {
                        linkUrls = im_extras.getString("im_linkUrl");
                    }
                }
			    // The type is set after the possible replacement by fromJson, so it survives on
			    // whichever object is used from here on.
			    msg.setXmppType(xmppType);

            } catch (Exception e) {
			    SeuLogUtil.error(e);
				return;
			}
            // The push table works as a seen-ids set. If the id is found, the run stops, so a
            // repeated push produces no second notification. Otherwise the id is stored with the
            // current time. A SQLException only prints a stack trace, and processing continues.
            if(Urls.TargetType!=330) {
                try {
                    PushMessage pushMessage = DBHelper.getInstance(context).getPushDao()
                        .queryForId(msg.getId());
                    if (pushMessage != null) {
                        //收到过相同的推送
                        return;
                    }
                    pushMessage = new PushMessage();
                    pushMessage.setId(msg.getId());
                    pushMessage.setTimeStamp(System.currentTimeMillis());
                    DBHelper.getInstance(context).getPushDao().createOrUpdate(pushMessage);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
			}
            msg.setPushed(true);
			if(msg.getXmppType() == 0){
				String contentText;
				// Content type 0 shows the text itself; for example, sender "A" with content "hi"
				// gives "A:hi". Any other type shows the fixed "new message" text after the sender
				// name.
				if(msg.getContentType()==0)
					contentText = msg.getContent();
				else
					contentText = "您有新消息";

				String content = MessageFormat.format("{0}:{1}",msg.getFromName(),contentText);

                // 给出调试和正式信息的区分.
                if (SeuLogUtil.isLogDebug(context))
                    content += "-来自push";

				String title = "消息提醒";
                // 消息是否免打扰
                boolean isMute = false;
                // If "im_mute" in the attributes equals 1, the notification is muted. A
                // JSONException anywhere in this block skips the remaining badge steps, but the
                // notification is still posted.
                try {
                    if (msg.getAttributes().has("im_mute")){
                        isMute=msg.getAttributes().getInt("im_mute")==1;
                    }
                    if(Urls.AppBadge==1){//本地应用支持角标，并且当前处于登录状态才处理badge相关的消息
                        if(SeuMobileUtil.getCurrentUser()!=null
                            &&msg.getAttributes().has("content")){
                            // The badge data is a JSON string nested inside the "content"
                            // attribute. The badge is set only when that string has both
                            // "badgeValue", parsed as an int, and "content".
                            String badge = msg.getAttributes().getString("content");
                            Log.e("MessageReceiver","yang badge:"+badge);
                            if(badge!=null&&badge.length()>0){
                                try{
                                    JSONObject badgeJson = new JSONObject(badge);
                                    if(badgeJson.has("badgeValue")&&badgeJson.has("content")){
                                        BadgeUtil.setBadge(context,Integer.parseInt(badgeJson.getString("badgeValue")),badgeJson.getString("content"));
                                    }
                                }catch (JSONException e){
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

				MNotification.getInstance().notice(context, content, title, content, isMute,linkUrls);
                Log.e("yang", "yang push jpushnotice end");
				// RECEIVE_NEW_MSG carries no extras; it only signals that a new message arrived.
				context.sendBroadcast(new Intent(RECEIVE_NEW_MSG));
                if(Urls.TargetType!=330){
                    // The value is copied into a local that never changes, so the anonymous
                    // Runnable can capture it; the feedback call then runs on the main thread.
                    String tempExtras = extra;
                    AsyncUtil.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ChatOperationUtil.pushFeedback(tempExtras);
                        }
                    });
                }
			}else {
                MessageExplainer.getInstance().explainMessage(msg,context);
            }

            // Both branches reach this point, so every message that passed parsing and the
            // duplicate check is broadcast as fastjson JSON under "data".
            Intent updateIntent = new Intent(EventListenerCall.FLAG_RECEIVER_PUSH);
            updateIntent.putExtra("data", JSON.toJSONString(msg));
            context.sendBroadcast(updateIntent);
		}
	}

    /**
     * This needs API 26 or later, and nm must already be set by onReceive.
     */
    @TargetApi(26)
    private void setupNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, "ShortcutBadger Sample",
            NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(channel);
    }
}
