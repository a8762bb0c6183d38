// Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk); MiPush is a service not rebuilt here:
// calls are accepted and nothing registers; messages reach the app through PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    /**
     * Empty here; the SDK starts registering with the MiPush service.
     */
    public static void registerPush(Context context, String appId, String appKey) {
    }

    public static void setAlias(Context context, String alias, String category) {
    }

    /** Null, as the real SDK gives before registration. */
    public static String getRegId(Context context) {
        return null;
    }
}
