/*
 * Android service that hosts three IService modules and the SimpleServer, passing its own
 * lifecycle calls to each module in list order. On Android O and later it briefly enters the
 * foreground with an empty notification on a low-importance channel and drops it again after a
 * short delay. onCreate starts every module with this service as their Context and then starts
 * SimpleServer; onDestroy tears the modules down in the same order and stops SimpleServer.
 */
package com.minonix.iportal.service.httpserver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.minonix.iportal.R;
import com.minonix.iportal.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class HttpService extends Service {

    private boolean isOnCreate=false;
    private  String CHANNEL_ID_STRING = "service_02";
    List<IService> services = new ArrayList<>();
    public HttpService() {
        services.add(new HttpImpl());
        services.add(new NoticeService());
        services.add(new NJUService());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceUtil.setMainProccess(false);
        // The notification is removed one second later, after startForeground has already been
        // called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build();
            startForeground(1,notification);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopForeground(true);
                }
            },1000);//直接取消通知
        }
        for(IService s: services){
            s.onCreate(this);
        }
        SimpleServer.startServer();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // isOnCreate is false on the first call, so the foreground step runs only on later calls,
        // and its delay here is 1.5 seconds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O&&isOnCreate) {
            NotificationManager notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build();
            startForeground(1,notification);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopForeground(true);
                }
            },1500);//直接取消通知
        }
        isOnCreate=true;
        // Passes a fixed flags value of 1 instead of real start flags.
        onStartCommand(intent, 1, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        for (IService service : services) {
            service.onStartCommand(intent, flags, startId);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the modules'
        // own return values are ignored.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        for (IService s : services) {
            s.onDestroy();
        }
        SimpleServer.stopServer();
    }
}
