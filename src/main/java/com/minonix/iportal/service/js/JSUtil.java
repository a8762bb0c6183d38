package com.minonix.iportal.service.js;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.minonix.iportal.util.SeuLogUtil;

/**
 * Starts the activity a web page asked for.
 */
public class JSUtil {

    public static void startActivity(Context context, Intent intent) {
        startActivity(context, intent, null);
    }

    /**
     * The callback, when given, learns whether the activity could be started (code 1) or no
     * activity handles the intent (code 0).
     */
    public static void startActivity(Context context, Intent intent, JsCall.Callback callback) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            if (callback != null) {
                callback.sendResult(new JsCall.Result(1, "", null));
            }
        } catch (ActivityNotFoundException e) {
            SeuLogUtil.error(e);
            if (callback != null) {
                callback.sendResult(new JsCall.Result(0, e.getMessage(), null));
            }
        }
    }

    /**
     * Whether another app could start the activity the intent names itself: an exported one. An
     * intent that no activity handles counts as exported, so starting it fails as before.
     */
    public static boolean isExported(Context context, Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        return info == null || info.activityInfo.exported;
    }
}
