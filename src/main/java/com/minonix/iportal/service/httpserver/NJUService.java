/*
 * Listens for connectivity-change broadcasts while registered between onCreate and onDestroy. On
 * each one it starts the WifiProcess service, but only when the hosting app's package name matches
 * a fixed value.
 */
package com.minonix.iportal.service.httpserver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.minonix.iportal.service.net.WifiProcess;

public class NJUService implements IService{
    private Context context;
    @Override
    public void onCreate(Context context) {
        this.context = context;
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, mFilter);
    }

    @Override
    public void onDestroy() {
        // onCreate must have run first, because otherwise context is null here.
        context.unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Uses the Context saved in onCreate, not the one passed to onReceive.
            if(NJUService.this.context.getPackageName().equals("cn.edu.nju.iportal")){
                NJUService.this.context.startService(new Intent(NJUService.this.context, WifiProcess.class));
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return 0;
    }

}
