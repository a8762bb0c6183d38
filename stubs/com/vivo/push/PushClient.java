// Stand-in for the vivo push SDK (com.vivo.push); vivo push is a service not rebuilt here: it reports
// itself unsupported, so the app falls back to its other push path; nothing registers.
package com.vivo.push;

import android.content.Context;

public class PushClient {
    private static final PushClient INSTANCE = new PushClient();

    public static PushClient getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Fixed false, unlike the SDK, which checks the device.
     */
    public boolean isSupport() {
        return false;
    }

    public void initialize() {
    }

    public void turnOnPush(IPushActionListener listener) {
    }

    public String getRegId() {
        return null;
    }
}
