/*
 * Runs a logout off the main thread and reports the result back on it. A caller builds the object
 * with an activity, may set an ExitDoneListener, then calls exitClear or offlineRelogExitClear.
 * Both use one private routine. It shows the progress dialog, performs every clearing step on a
 * worker through AsyncUtil, then returns to the main thread to reset the badge, close the dialog
 * and choose onDone or onFail. The state shared with other code is the static login flags on
 * MainActivity.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.app.ProgressDialog;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.ui.common.CommonProgressDialog;

/**
 * Logs the current user out on this device: drops the session (cookies, single sign-on, chat
 * connection), the stored login, the user's cached values and gesture lock, the new-message
 * notification and the icon badge, showing a wait dialog meanwhile; then tells the listener.
 */
public class ExitUtil {

    /**
     * Both callbacks run on the main thread; onFail means one clearing step threw and the steps
     * after it were skipped.
     */
    public interface ExitDoneListener {
        void onDone();

        void onFail();
    }

    private final Activity activity;
    private final String message;
    private ExitDoneListener listener;
    private ProgressDialog dialog;

    public ExitUtil(Activity activity) {
        this(activity, "正在注销...");
    }

    public ExitUtil(Activity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    public void setExitDoneListener(ExitDoneListener listener) {
        this.listener = listener;
    }

    public void exitClear(long userId) {
        clear(userId, false);
    }

    /**
     * Logout after being forced offline: as exitClear, and marks the app kicked so the next login
     * first empties the old user table (LoginActivity).
     */
    public void offlineRelogExitClear(long userId) {
        clear(userId, true);
    }

    private void clear(final long userId, final boolean kicked) {
        // The dialog is shown before the worker starts, so it stays visible for the whole
        // clearing.
        dialog = CommonProgressDialog.createCommonProgressDialog(activity, dialog, message);
        AsyncUtil.execute(new Runnable() {
            @Override
            public void run() {
                boolean ok;
                try {
                    // All steps run in this order inside one try. If one throws, the rest are
                    // skipped, so for example MainActivity.isLogin may remain true, and the result
                    // is reported as a failure.
                    XMPPManager.getInstance().disconnect();
                    LoginService.getInstance().clearAuth();
                    LoginService.getInstance().clearCookie();
                    PreferenceUtil pref = PreferenceUtil.getInstance(activity);
                    // The gesture lock is stored under a key per user id, so only this user's lock
                    // is removed and other users' locks on the device remain.
                    pref.savePersistSys("gestureLock" + userId, null);
                    pref.clearCacheUser();
                    SeuMobileUtil.updateUser("");
                    SeuMobileUtil.clearCurrentUser();
                    MainActivity.isLogin = false;
                    // isKick is only ever set to true here; a plain exitClear leaves an earlier
                    // true value unchanged.
                    if (kicked) {
                        MainActivity.isKick = true;
                    }
                    MNotification.clearNotification(activity);
                    ok = true;
                } catch (Exception e) {
                    SeuLogUtil.error(e);
                    ok = false;
                }
                // The result is copied into a final local so the inner Runnable can capture it.
                final boolean done = ok;
                AsyncUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The badge is reset only after a successful clear, and only when
                        // Urls.AppBadge equals 1.
                        if (done && Urls.AppBadge == 1) {
                            BadgeUtil.setBadge(activity, 0, "");
                        }
                        // This guard keeps a dialog that is missing or already hidden from being
                        // dismissed again.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // Without a listener the logout still happens; only the notice of its
                        // result is lost.
                        if (listener != null) {
                            if (done) {
                                listener.onDone();
                            } else {
                                listener.onFail();
                            }
                        }
                    }
                });
            }
        });
    }
}
