// Stand-in for the JPush SDK (cn.jpush.android.api); JiGuang push is a service not rebuilt here:
// calls are accepted, nothing registers, and no registration id is given.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.intent.REGISTRATION";
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";
    public static final String EXTRA_REGISTRATION_ID = "cn.jpush.android.REGISTRATION_ID";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";

    public static void setDebugMode(boolean debug) {
    }

    /**
     * Does nothing, unlike JPush, whose init starts the push service and its registration.
     */
    public static void init(Context context) {
    }

    /**
     * The alias is dropped and the callback is never called, unlike JPush, which reports the alias
     * result through gotResult.
     */
    public static void setAlias(Context context, String alias, TagAliasCallback callback) {
    }

    /** Empty: this device never registers with JPush. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
