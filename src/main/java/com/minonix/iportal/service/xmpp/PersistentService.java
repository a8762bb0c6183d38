/*
 * Keeps the XMPP connection running: every start calls XMPPManager.start0, and destruction
 * disconnects. On API 26 and later it briefly enters the foreground with a low-importance
 * notification, as a foreground-service start requires, and leaves it a second later. START_STICKY
 * lets the system restart the service after it is killed, which connects again.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.minonix.iportal.R;

/**
 * 保持XMPP长连接的服务：XMPPManager.start()启动它，每次启动都重新建立连接，服务销毁时断开。
 */
public class PersistentService extends Service {

    private static final String CHANNEL_ID_STRING = "service_03";
    private static final int NOTIFICATION_ID = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // XMPPManager.start uses startForegroundService on API 26+, which requires startForeground
        // on every start; like HttpService the notification is dropped again right after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists is allowed, so this runs on every start.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID_STRING,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build();
            startForeground(NOTIFICATION_ID, notification);
            // new Handler() binds to the main looper, where onStartCommand runs. After 1000 ms,
            // stopForeground(true) also removes the notification.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopForeground(true);
                }
            }, 1000);
        }
        // start0 runs on every start, including restarts after START_STICKY where the intent may
        // be null; the intent is not read here.
        XMPPManager.getInstance().start0();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        XMPPManager.getInstance().disconnect();
        super.onDestroy();
    }
}
