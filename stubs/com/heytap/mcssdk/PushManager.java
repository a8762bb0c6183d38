// Stand-in for the OPPO (heytap) push SDK (com.heytap.mcssdk); OPPO push is a service not rebuilt here:
// it reports itself unsupported, so the app falls back to its other push path; nothing registers.
package com.heytap.mcssdk;

import android.content.Context;

import com.heytap.mcssdk.callback.PushCallback;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public static boolean isSupportPush(Context context) {
        return false;
    }

    public void register(Context context, String appKey, String appSecret, PushCallback callback) {
    }

    public void requestNotificationPermission() {
    }

    public String getRegisterID() {
        return null;
    }
}
