// Stand-in for the OPPO (heytap) push SDK (com.heytap.mcssdk); OPPO push is a service not rebuilt here:
// it reports itself unsupported, so the app falls back to its other push path; nothing registers.
package com.heytap.mcssdk.callback;

public interface PushCallback {
    void onRegister(int responseCode, String registerID);

    void onUnRegister(int responseCode);

    void onSetPushTime(int responseCode, String pushTime);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);
}
