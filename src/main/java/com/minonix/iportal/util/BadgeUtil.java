/*
 * Puts a number on the app's launcher icon by the route the device maker's launcher accepts,
 * chosen from Build.MANUFACTURER. Every route needs the launcher activity's class name, so nothing
 * happens without a launch intent. One route calls a launcher content provider, one posts a
 * notification whose count is set by reflection, and the rest send a broadcast. Any exception in
 * them is logged and swallowed, so callers never see a badge failure.
 */
package com.minonix.iportal.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.minonix.iportal.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Sets the count on the app's launcher icon. Huawei/Honor take it through their launcher
 * provider, Xiaomi only from a notification (shown with content; no badge when content is empty),
 * other launchers through the BADGE_COUNT_UPDATE broadcast.
 */
public class BadgeUtil {

    private static final int BADGE_NOTIFICATION_ID = 53;

    public static void setBadge(Context context, int count, String content) {
        String launcher = launcherClass(context);
        if (launcher == null) {
            return;
        }
        // A null maker becomes empty, and lower-casing lets the contains checks match any
        // capitalisation.
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        try {
            if (maker.contains("huawei") || maker.contains("honor")) {
                Bundle extra = new Bundle();
                extra.putString("package", context.getPackageName());
                extra.putString("class", launcher);
                extra.putInt("badgenumber", count);
                // The count goes in as badgenumber, together with the package and launcher class,
                // through a content provider call.
                context.getContentResolver().call(Uri.parse("content://com.huawei.android.launcher.settings/badge/"),
                        "change_badge", null, extra);
            } else if (maker.contains("xiaomi")) {
                // With null or empty content no notification is posted, so the badge is left as it
                // was on this route.
                if (content != null && content.length() > 0) {
                    xiaomiBadge(context, count, content);
                }
            } else {
                Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
                intent.putExtra("badge_count", count);
                intent.putExtra("badge_count_package_name", context.getPackageName());
                intent.putExtra("badge_count_class_name", launcher);
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
    }

    private static String launcherClass(Context context) {
        // Returns null when the package has no launch intent or the intent has no component.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName component = intent == null ? null : intent.getComponent();
        return component == null ? null : component.getClassName();
    }

    private static void xiaomiBadge(Context context, int count, String content) throws Exception {
        // A channel id is required from Android O; older versions use the constructor without one.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "CHAT") : new Notification.Builder(context);
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(content)
                .setAutoCancel(true);
        Notification notification = builder.build();
        // These members are looked up by reflection. When they are absent, the exception
        // propagates to setBadge and is logged there.
        Field field = notification.getClass().getDeclaredField("extraNotification");
        Object extra = field.get(notification);
        Method method = extra.getClass().getDeclaredMethod("setMessageCount", int.class);
        method.invoke(extra, count);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each call replace the previous badge notification instead of adding
        // another.
        manager.notify(BADGE_NOTIFICATION_ID, notification);
    }
}
