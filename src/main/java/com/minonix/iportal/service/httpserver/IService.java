/*
 * Contract for a sub-service: its three methods follow a Service's onCreate, onStartCommand and
 * onDestroy, with the context passed in.
 */
package com.minonix.iportal.service.httpserver;

import android.content.Context;
import android.content.Intent;

/**
 * HttpService托管的子服务，随HttpService的生命周期调用。
 */
public interface IService {

    void onCreate(Context context);

    int onStartCommand(Intent intent, int flags, int startId);

    void onDestroy();
}
