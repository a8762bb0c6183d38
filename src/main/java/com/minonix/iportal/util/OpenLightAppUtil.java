/*
 * open is the only entry point. findOrAdd looks the app up in the micro-app table by appId and
 * inserts it from the cached entry if absent. The auth type then decides between posting at once,
 * sending the user to login, or checking the session first. post builds the address and the event
 * and puts the event on the bus. The static isOpening flag spans all of this, including the
 * asynchronous auth check, so every exit path must clear it.
 */
package com.minonix.iportal.util;

import android.app.Activity;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.db.app.IportalApp;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.event.BusProvider;
import com.minonix.iportal.event.LightAppFragmentEvent;
import com.minonix.iportal.service.LoginService;

import java.sql.SQLException;

/**
 * Opens a web (light) app inside LightAppFragment: after the login check the app needs, it posts a
 * LightAppFragmentEvent with the app's address (signed when its authType is 3, plus parameters
 * left under "PARAMS_"+package), title, bars, orientation and colours.
 */
public class OpenLightAppUtil {

    /** set while an open is under way; LightAppFragment clears it when its view is made */
    public static boolean isOpening = false;

    private final Activity activity;

    private OpenLightAppUtil(Activity activity) {
        this.activity = activity;
    }

    /**
     * A new object is returned on every call; only isOpening is shared between instances.
     */
    public static OpenLightAppUtil getInstance(Activity activity) {
        return new OpenLightAppUtil(activity);
    }

    public void open(CacheApp capp) {
        // A second open is dropped while one is pending, for example a double tap on an app icon.
        if (isOpening) {
            return;
        }
        isOpening = true;
        final MicroApp app;
        try {
            // A database error, or an app still missing after insertion, ends the open quietly
            // with the flag cleared.
            app = findOrAdd(capp);
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            isOpening = false;
            return;
        }
        if (app == null) {
            isOpening = false;
            return;
        }
        int authType = app.getAuthType();
        // These three auth types open without needing a logged-in user.
        if (authType == IportalApp.AUTHTYPE_ANONYMOUS || authType == IportalApp.AUTHTYPE_PROXY || authType == IportalApp.AUTHTYPE_TRUSTEDANONYMOUS) {
            post(app);
        } else if (SeuMobileUtil.getCurrentUser() == null) {
            isOpening = false;
            SeuMobileUtil.startLoginActivity(activity);
        } else {
            // With a user, the session is checked asynchronously; the flag stays set until
            // loginBack runs, so taps in the meantime are ignored.
            LoginService.getInstance().checkAuth(new LoginService.LoginHandler() {
                @Override
                public void loginBack(boolean success) {
                    if (success) {
                        post(app);
                    } else {
                        isOpening = false;
                    }
                }
            });
        }
    }

    private MicroApp findOrAdd(CacheApp capp) throws SQLException {
        MicroApp app = DBHelper.getInstance(activity).getMicroAppDao().queryBuilder().where()
                .eq("appId", capp.getAppId()).queryForFirst();
        if (app == null) {
            // The table is queried again after addMirApp so the returned row carries the stored
            // values; it stays null if nothing was stored.
            AppOperationUtil.addMirApp(capp);
            app = DBHelper.getInstance(activity).getMicroAppDao().queryBuilder().where()
                    .eq("appId", capp.getAppId()).queryForFirst();
        }
        return app;
    }

    private void post(MicroApp app) {
        AppOperationUtil.saveVisitStatistic(app, activity);
        String url = app.getMainUrl();
        if (app.getAuthType() == IportalApp.AUTHTYPE_PROXY) {
            // The separator depends on whether the main URL already has a query: "/a" gets "?" and
            // "/a?x=1" gets "&".
            String start = url.lastIndexOf("?") == -1 ? "?" : "&";
            // Parameters left for this package are appended after the signed ones: signed s and
            // left p give url?s&p, or url?p when signing produced nothing.
            String oldParams = PreferenceUtil.getInstance(activity).queryCacheSysString("PARAMS_" + app.getPackageName());
            String signed = AppOperationUtil.constructUrlParams(app, url, activity).toString();
            if (oldParams != null && oldParams.length() > 0) {
                url = url + start + (signed.length() == 0 ? oldParams : signed + "&" + oldParams);
            } else {
                url = url + start + signed;
            }
        }
        // The left-over parameters are cleared for every auth type, so they apply to one open
        // only.
        PreferenceUtil.getInstance(activity).saveCacheSys("PARAMS_" + app.getPackageName(), "");

        LightAppFragmentEvent event = new LightAppFragmentEvent();
        event.setmAppUrl(url);
        event.setmAppName(app.getAppName());
        event.setmAppID(app.getAppId() + "");
        event.setmAppDisplayBar(app.getHideActionbar() + "");
        event.setmHideStatusBar(app.getHideStatusBar() + "");
        event.setmHideBackButton(app.getHideBackButton() + "");
        event.setmHideCloseButton(app.getHideCloseButton());
        event.setmOrientation(app.getOrientation());
        event.setmTitle(app.getTitle());
        event.setmRightButtonType(app.getRightButtonType());
        event.setmNavBarColor(app.getNavBarColor() == null ? "" : app.getNavBarColor());
        // The flag is cleared before posting, so a subscriber handling the event can start another
        // open.
        isOpening = false;
        BusProvider.getInstance().post(event);
    }
}
