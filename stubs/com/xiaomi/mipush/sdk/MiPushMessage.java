// Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk); MiPush is a service not rebuilt here:
// calls are accepted and nothing registers; messages reach the app through PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Extras only; the SDK's message also has content and title.
 */
public class MiPushMessage implements Serializable {
    private final Map<String, String> extra = new HashMap<String, String>();

    public Map<String, String> getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "MiPushMessage" + extra;
    }
}
