/*
 * Handles a tapped push notification from one of three sources, told apart by runtime type: a vivo
 * notification message, a Xiaomi push message, or a plain Intent from other push services. Each
 * path may set a static showType that other code reads later through getPushMessageShowType. The
 * vivo and Xiaomi paths may also start an activity. The value is shared across the process and
 * stays until it is set again.
 */
package com.minonix.iportal.service.xmpp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.minonix.iportal.util.SeuLogUtil;
import com.vivo.push.model.UPSNotificationMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.util.Map;

/**
 * <p>
 * 类功能描述：消息处理工具类
 * <p>
 */
public class MessageProcessUtil {
    /**
     * Starts as "0". Each vivo click and each Xiaomi click without a link sets it to "1"; an
     * Intent that carries showType sets it to that value.
     */
    private static String mPushMessageShowType = "0";
    public static void processMessage(Context context, Object message) {
        if (message instanceof UPSNotificationMessage) {
            //手机通知栏消息
            UPSNotificationMessage msg = (UPSNotificationMessage) message;
            String vivoShowType = msg.getParams().get("showType");
            // Forced to "1" for every vivo click; the message's own showType parameter is only
            // logged.
            setPushMessageShowType("1");
            if (vivoShowType != null) {
                Log.e("VPush", "onNotificationMessageClicked: VPushShowType-->" + vivoShowType);
            }

            //其他页面
            Log.e("VPush", "onNotificationMessageClicked: skipContent-->" + msg.getSkipContent());
            // Skip type 4 opens MainActivity with the skip content as its data URI. NEW_TASK is
            // added because the context passed in need not be an activity.
            if (msg.getSkipType() == 4) {
                Log.e("VPush", "onNotificationMessageClicked: 进入打开指定页面");
                Intent gotoIntent = new Intent(context, MainActivity.class);
                gotoIntent.setData(Uri.parse(msg.getSkipContent()));
                gotoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                gotoIntent.toUri(Intent.URI_INTENT_SCHEME);
                context.startActivity(gotoIntent);

            }
        } else if (message instanceof MiPushMessage) {
            MiPushMessage miMessage = (MiPushMessage) message;
            Log.e("MiPush", "onNotificationMessageClicked is called. " + miMessage.toString());
            SeuLogUtil.error("MiPush", "miPush.click.message:" + miMessage.toString());
            Map<String, String> data = miMessage.getExtra();
            String linkUrls = "";
            // If the key is missing, linkUrls stays empty; if the key maps to null, it becomes
            // null. Either way the main screen opens.
            if (data.containsKey("im_linkUrl")) {
                linkUrls = data.get("im_linkUrl");
            }
            Intent open;
            if (linkUrls != null && linkUrls.length() > 0) {
                open = new Intent(context, MsgLinkUrlsActivity.class);
                open.putExtra("linkUrls", linkUrls);
            } else {
                open = new Intent(context, MainActivity.class);
                setPushMessageShowType("1");
            }
            // NEW_TASK lets a non-activity context start either target.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(open);
        } else if (message instanceof Intent) {//使用第三方统一推送
            Intent targetIntent = (Intent) message;
            String showType = targetIntent.getStringExtra("showType");
            Log.e("OPush/HMS", "processMessage: showtype："+showType );
            // Without the extra, the previously stored showType is kept.
            if (showType != null) {
                setPushMessageShowType(showType);
            }
        }
    }

    public static void setPushMessageShowType(String showType){
        mPushMessageShowType = showType;
    }
    public static String getPushMessageShowType(){
        return mPushMessageShowType;
    }

}
