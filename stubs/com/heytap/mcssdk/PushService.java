// Stand-in for the OPPO (heytap) push SDK (com.heytap.mcssdk); OPPO push is a service not rebuilt here:
// it reports itself unsupported, so the app falls back to its other push path; nothing registers.
package com.heytap.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.mcssdk.mode.AppMessage;

public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, AppMessage appMessage) {
    }
}
