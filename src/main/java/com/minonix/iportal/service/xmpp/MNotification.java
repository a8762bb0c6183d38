/*
 * Builds and posts the app's chat notification, always under one id, so each post replaces the
 * previous one. startNotification batches bursts: it schedules a single task 500 ms later on a
 * shared Timer and drops further calls while that task is pending. The task then reads the unread
 * summary and composes the text. Both notice overloads build the notification on the CHAT channel
 * from Android O, take sound from a stored preference and pick the tap target. When enabled on
 * Xiaomi devices, they also set a launcher badge through reflection. createNotificationCategory
 * registers the CHAT channel those builders name.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.minonix.iportal.util.MessageSaveUtil;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

public class MNotification {

    /**
     * All posts and clearNotification use this single id, so only one chat notification is visible
     * at a time.
     */
    private static final int NOTIFCAITON_ID = 52;

    /**
     * Eagerly created singleton; its Timer and isRunning flag are shared by every caller.
     */
    private static final MNotification INSTANCE = new MNotification();
    private long userId = 0;

    public static MNotification getInstance() {
        return INSTANCE;
    }

    /**
     * A single Timer thread runs the delayed tasks, so the composing work and the notice call
     * happen off the caller's thread.
     */
    private Timer timer = new Timer();
    /**
     * Set when a task is scheduled and cleared when the task ends, whichever way it ends.
     */
    private boolean isRunning;

    /**
     * 延迟显示通知栏
     *
     * @param context
     */
    public void startNotification(final Context context) {
        // A call made while a task is pending is dropped. The pending task reads conversation
        // state only when it runs, so messages that arrive in the 500 ms window are still counted.
        if (isRunning)
            return;
        isRunning = true; // 调用标志，执行完毕后置为false
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                try {

                    NewMessageNotice noticeInfo = MessageSaveUtil
                            .getFromConversation(context);
                    int msgCount = noticeInfo.getMsgCount();

                    // Nothing unread means nothing is posted; the finally block still resets
                    // isRunning.
                    if (msgCount == 0)
                        return;

                    // For one conversation, format1 receives the sender name and the message
                    // count. For more than one, format2 replaces it with the conversation count
                    // and the message count, for example 3 and 7.
                    String intrudeContent = MessageFormat.format(context
                            .getResources().getString(
                                    R.string.new_msg_notice_format1), noticeInfo
                            .getFromName(), msgCount);
                    if (noticeInfo.getConversationCount() > 1) {
                        intrudeContent = MessageFormat.format(context
                                .getResources().getString(
                                        R.string.new_msg_notice_format2),
                                noticeInfo.getConversationCount(), msgCount);
                    }

                    String content = noticeInfo.getLastMessageContent();

                    // Content is cut to 20 characters plus "...": a 25-character text keeps its
                    // first 20 characters.
                    if (content != null && content.length() > 20) {
                        content = content.substring(0, 20) + "...";
                    }

                    String summary = null;
                    // A non-empty summary stored on the chat row replaces the content and is not
                    // truncated.
                    Chat chat = getChatById(noticeInfo.getLastMessageId());

                    if (chat != null) {
                        summary = chat.getSummary();
                    }

                    if (summary != null && summary.length() > 0) {
                        content = summary;
                    }

                    // The line reads "sender:content".
                    String contentTitle = MessageFormat.format("{0}:{1}",
                            noticeInfo.getFromName(), content);
                    String tickerText = MessageFormat.format(
                            context.getResources().getString(
                                    R.string.new_msg_notice_title_format),
                            noticeInfo.getFromName());
                    // contentTitle is passed as both ticker and body text, and intrudeContent
                    // becomes the notification title. No link is passed, so a tap opens
                    // MainActivity.
                    notice(context, contentTitle, intrudeContent, contentTitle,
                            noticeInfo.isVoiceTip());
                } finally {
                    // Cleared in finally so that an exception while composing does not block every
                    // later notification.
                    isRunning = false;
                }
            }

            private Chat getChatById(String messageId) {
                try {
                    if (messageId == null) {
                        // A null id is replaced with "-1" so queryForId is never given null.
                        messageId = "-1";
                    }
                    return (Chat) DBHelper
                            .getInstance(context).getChatDao().queryForId(messageId);

                } catch (SQLException e) {
                    e.printStackTrace();
                    // On a database error null is returned, and the content falls back to the
                    // truncated last message.
                    SeuLogUtil.error(e);
                }
                return null;
            }
        }, 500L);
    }

    /**
     * Differs from the five-argument notice in two ways. A non-empty linkUrl makes a tap open
     * MsgLinkUrlsActivity with that link; otherwise MainActivity opens with showType "1". The
     * badge step also requires a signed-in user.
     */
    public void notice(Context context, String ticker, String subject,
                       String title, boolean voiceTip, String linkUrl) {
        // voiceTip true suppresses the notification entirely, so nothing is built or posted.
        if (voiceTip) { // 如果此刻为静音 则返回
            return;
        }

        userId = SeuMobileUtil.getCurrentUserId();
        Notification.Builder notification;

        // From Android O the builder is given the CHAT channel id. Priority is set only below O,
        // where there are no channels.
        if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.O){
            /* 创建通知对象 */
            notification = new Notification.Builder(context,"CHAT");
        }
        else {
            /* 创建通知对象 */
            notification = new Notification.Builder(context);
            notification.setPriority(Notification.PRIORITY_MAX); // 设置通知的Priority可以让通知显示在屏幕的上方，形成一个HeadsUp
            // Notification
        }

        notification.setSmallIcon(R.mipmap.ic_launcher);
        String tickerText = context.getResources().getString(
                R.string.new_msg_notice_title_format);
        notification.setContentTitle(subject);
        notification.setContentText(title);

        String voice = PreferenceUtil.getInstance(context)
                .queryPersistUserString("msgVoiceConfig");
        // The preference is parsed as an int, with null or empty read as 0. A non-numeric stored
        // value throws NumberFormatException out of notice.
        int cancelVoice = Integer
                .parseInt((voice == null || voice.equals("")) ? "0"
                        : voice);
        // Only the value 1 enables the default sound; any other value leaves the notification
        // silent.
        if (cancelVoice == 1) { // 为1时提醒声音
            notification.setDefaults(Notification.DEFAULT_SOUND);
            if (!voiceTip)
                notification.setDefaults(Notification.DEFAULT_SOUND);
            else
                notification.setDefaults(0);
        } else {
            notification.setDefaults(0);
        }
        Intent targetIntent = null;

        // Any non-empty linkUrl chooses the link activity; null or "" falls back to the main
        // screen.
        if (linkUrl != null && linkUrl.length() > 0) {
            targetIntent = new Intent(context,
                    MsgLinkUrlsActivity.class);
            targetIntent.putExtra("linkUrls", linkUrl);
        } else {

            targetIntent = new Intent(context, MainActivity.class);
            targetIntent.putExtra("showType", "1");
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                targetIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.setContentIntent(contentIntent);

        /* Notification 的 实际显示对象 */
        Notification instance = notification.build();
        instance.flags = Notification.FLAG_AUTO_CANCEL; // 设置通知点击后消失
        // The ticker string resource is used as a MessageFormat pattern, with ticker as its first
        // argument.
        instance.tickerText = MessageFormat.format(tickerText, ticker);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The badge is set only when Urls.AppBadge is 1, a user is signed in and the maker is
        // Xiaomi. All of the app's notifications are cancelled first, then the stored messageCount
        // is written by reflection into the notification's extraNotification object.
        if (Urls.AppBadge == 1 && SeuMobileUtil.getCurrentUser() != null && Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            notificationManager.cancelAll();
            int messageCount = PreferenceUtil.getInstance(context).queryNotCleanUserInt("messageCount");
            Log.e("notice", "doe notice 普通push 待办数量获取:" + messageCount);
            // 通过反射设置小米桌面角标数量
            try {
                Field field = instance.getClass().getDeclaredField("extraNotification");
                Object extraNotification = field.get(instance);
                Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification, messageCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notificationManager.notify(NOTIFCAITON_ID, instance);
    }

    /**
     * 显示一条通知
     *
     * @param ticker
     *            通知文本信息（滚动显示的）
     * @param subject
     *            主标题
     * @param title
     *            副标题
     * @param voiceTip
     *            是否是静音
     */
    public void notice(Context context, String ticker, String subject,
                       String title, boolean voiceTip) {
        // In this overload a tap always opens MainActivity with showType "1". The Xiaomi badge
        // step does not check for a signed-in user.
        if (voiceTip) { // 如果此刻为静音 则返回
            return;
        }

        userId = SeuMobileUtil.getCurrentUserId();
        Notification.Builder notification;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            /* 创建通知对象 */
            notification = new Notification.Builder(context,"CHAT");
        }
        else {
            /* 创建通知对象 */
            notification = new Notification.Builder(context);
            notification.setPriority(Notification.PRIORITY_MAX); // 设置通知的Priority可以让通知显示在屏幕的上方，形成一个HeadsUp
            // Notification
        }

        notification.setSmallIcon(R.mipmap.ic_launcher);
        String tickerText = context.getResources().getString(
                R.string.new_msg_notice_title_format);
        notification.setContentTitle(subject);
        notification.setContentText(title);
        Log.e("模拟","本地模拟：" + title);
        String voice = PreferenceUtil.getInstance(context)
                .queryPersistUserString("msgVoiceConfig");
        int cancelVoice = Integer
                .parseInt((voice == null || voice.equals("")) ? "0"
                        : voice);
        if (cancelVoice == 1) { // 为1时提醒声音
            notification.setDefaults(Notification.DEFAULT_SOUND);
            if (!voiceTip)
                notification.setDefaults(Notification.DEFAULT_SOUND);
            else
                notification.setDefaults(0);
        } else {
            notification.setDefaults(0);
        }

        Intent targetIntent = null;

        targetIntent = new Intent(context, MainActivity.class);
        targetIntent.putExtra("showType", "1");
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                targetIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        notification.setContentIntent(contentIntent);

        /* Notification 的 实际显示对象 */
        Notification instance = notification.build();
        instance.flags = Notification.FLAG_AUTO_CANCEL; // 设置通知点击后消失
        instance.tickerText = MessageFormat.format(tickerText, ticker);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The same badge path as the linkUrl overload, without the signed-in user condition.
        if (Urls.AppBadge == 1 && Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            notificationManager.cancelAll();
            int messageCount = PreferenceUtil.getInstance(context).queryNotCleanUserInt("messageCount");
            Log.e("notice", "doe notice 普通push 待办数量获取:" + messageCount);
            // 通过反射设置小米桌面角标数量
            try {
                Field field = instance.getClass().getDeclaredField("extraNotification");
                Object extraNotification = field.get(instance);
                Method method = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                method.invoke(extraNotification, messageCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        notificationManager.notify(NOTIFCAITON_ID, instance);
    }

    /**
     * On Android O and later, registers the high-importance CHAT channel with vibration and
     * lights. Below O it does nothing.
     */
    public void createNotificationCategory(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = "CHAT";
            String name = "聊天消息";
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(true);
            channel.enableLights(true);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Removes only the notification posted under the shared id; other notifications stay.
     */
    public static void clearNotification(Context context) {
        NotificationManager service = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        service.cancel(NOTIFCAITON_ID);
    }

    /**
     * Unread summary that MessageSaveUtil.getFromConversation fills and startNotification reads.
     */
    public static class NewMessageNotice {

        private String fromName;

        /**
         * When greater than 1, the title switches to the multi-conversation format.
         */
        private int conversationCount;

        private int msgCount;

        private String lastMessageContent;

        /**
         * The key used to look up the Chat row whose summary can replace the content.
         */
        private String lastMessageId;

        public int getMsgCount() {
            return msgCount;
        }

        public void setMsgCount(int msgCount) {
            this.msgCount = msgCount;
        }

        public String getLastMessageContent() {
            return lastMessageContent;
        }

        public void setLastMessageContent(String lastMessageContent) {
            this.lastMessageContent = lastMessageContent;
        }

        public int getConversationCount() {
            return conversationCount;
        }

        public void setConversationCount(int conversationCount) {
            this.conversationCount = conversationCount;
        }

        public String getFromName() {
            return fromName;
        }

        public void setFromName(String fromName) {
            this.fromName = fromName;
        }

        /**
         * When true, notice returns without posting anything.
         */
        private boolean voiceTip;

        public boolean isVoiceTip() {
            return voiceTip;
        }

        public void setVoiceTip(boolean voiceTip) {
            this.voiceTip = voiceTip;
        }

        public void setLastMessageId(String lastMessageId) {
            this.lastMessageId = lastMessageId;
        }

        public String getLastMessageId() {
            return lastMessageId;
        }
    }
}
