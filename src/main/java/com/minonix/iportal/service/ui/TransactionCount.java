/*
 * Stores one count per app under KEY_PREFIX plus the app id, as a string, in PreferenceUtil's
 * per-user persistent storage, and reads it back as an int. A lazily created singleton holds the
 * application context.
 */
package com.minonix.iportal.service.ui;

import android.content.Context;

import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.util.PreferenceUtil;

/**
 * 应用的待办数（transactionCountUrl给出的数目），按当前用户、应用保存；打开应用时清零。
 */
public class TransactionCount {

    private static final String KEY_PREFIX = "TransactionCount_";

    private static TransactionCount instance;

    private final Context context;

    private TransactionCount(Context context) {
        // Only the application context is kept, so the singleton never holds on to the caller's
        // activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized TransactionCount getInstance(Context context) {
        if (instance == null) {
            instance = new TransactionCount(context);
        }
        return instance;
    }

    public void saveNoticeCount(IportalApp app, int count) {
        PreferenceUtil.getInstance(context).savePersistUser(KEY_PREFIX + app.getAppId(), String.valueOf(count));
    }

    public int getNoticeCount(IportalApp app) {
        String value = PreferenceUtil.getInstance(context).queryPersistUserString(KEY_PREFIX + app.getAppId());
        try {
            // A missing, empty or non-numeric value reads as 0; e.g. "abc" gives 0 and "5" gives
            // 5.
            return value == null || value.length() == 0 ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
