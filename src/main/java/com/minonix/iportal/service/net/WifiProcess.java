/*
 * Starts or stops AutoWifi's monitoring on every start request, depending on whether the device is
 * on the campus wireless network. It also stops the monitoring when the service is destroyed.
 */
package com.minonix.iportal.service.net;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 校园网自动认证服务：连在校园无线网上时启动AutoWifi的登录轮询，否则停止。
 * 登录后开启自动上网（OauthLoginActivity）和网络变化（NJUService）时启动。
 */
public class WifiProcess extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AutoWifi autoWifi = AutoWifi.getInstance(getApplicationContext());
        if (WifiService.isConnectNju(this)) {
            autoWifi.startMonitor();
        } else {
            autoWifi.stopMonitor();
        }
        // Not sticky: the system does not restart the service on its own, and each new start
        // request checks the network again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AutoWifi.getInstance(getApplicationContext()).stopMonitor();
        super.onDestroy();
    }
}
