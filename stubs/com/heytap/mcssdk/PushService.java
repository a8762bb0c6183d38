// Stand-in for the OPPO (heytap) push SDK (com.heytap.mcssdk); OPPO push is a service not rebuilt here:
// it reports itself unsupported, so the app falls back to its other push path; nothing registers. A
// pass-through message reaches the app's service as the SDK hands it on: the service started with
// the message's content in EXTRA_CONTENT.
package com.heytap.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.mcssdk.mode.AppMessage;

public class PushService extends Service {
    public static final String EXTRA_CONTENT = "content";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra(EXTRA_CONTENT)) {
            processMessage(this, new AppMessage(intent.getStringExtra(EXTRA_CONTENT)));
        }
        return START_NOT_STICKY;
    }

    public void processMessage(Context context, AppMessage appMessage) {
    }
}
