/*
 * Wraps a host context for one widget app id, sends every activity start to a single wrapper
 * activity, and keeps a map of string extras. bridgeIntent copies the requested target class and
 * package, plus the app id, into the extras of a new intent aimed at WidgetActivityWraper in the
 * package named by SeuUtil.SUDY_TAG. The wrapper activity can then find the real class from those
 * extras. The extras map is filled by putExtra, setExctra or putExctra and read through getExtra
 * and getExtraKeys.
 */
package com.minonix.iportal.widget;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.minonix.iportal.util.SeuUtil;
import com.minonix.mobile.widget.ExtraContext;
import com.minonix.mobile.widget.WidgetActivityWraper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressLint("NewApi")
public class WidgetContext extends ContextWrapper implements ExtraContext {

    /**
     * Bundle keys under which bridgeIntent stores the original target class, app id and package
     * for the wrapper activity.
     */
    public static final String COM_MINONIX_ACTIVITY_CLASS_NAME = "COM_MINONIX_ACTIVITY_CLASS_NAME";
    public static final String COM_MINONIX_ACTIVITY_APPID = "COM_MINONIX_ACTIVITY_APPID";
    public static final String COM_MINONIX_ACTIVITY_PACKAGE_NAME = "COM_MINONIX_ACTIVITY_PACKAGE_NAME";
    private String appId;

    public WidgetContext(Context base, String appId) {
        super(base);
        this.appId = appId;
    }

    /**
     * Starts each intent on its own so each one passes through bridgeIntent, instead of handing
     * the whole array to the base context.
     */
    @Override
    public void startActivities(Intent[] intents, Bundle options)
    {
        for (int i = 0; i < intents.length; i++) {
            startActivity(intents[i], options);
        }
    }

    @Override
    public void startActivities(Intent[] intents)
    {
        for (int i = 0; i < intents.length; i++) {
            startActivity(intents[i]);
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(bridgeIntent(intent), options);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(bridgeIntent(intent));
    }

    private Intent bridgeIntent(Intent intent) {
        // The incoming intent must name an explicit component, because its class and package names
        // are read from it.
        ComponentName component = intent.getComponent();
        // The original component survives only as strings in the extras; the real target is always
        // the wrapper.
        ComponentName cn = new ComponentName(SeuUtil.SUDY_TAG, WidgetActivityWraper.class.getName());
        Bundle bd = intent.getExtras();
        if ( bd == null) bd = new Bundle();
        bd.putString(COM_MINONIX_ACTIVITY_CLASS_NAME, component.getClassName());
        bd.putString(COM_MINONIX_ACTIVITY_PACKAGE_NAME, component.getPackageName());
        bd.putString(COM_MINONIX_ACTIVITY_APPID, getAppId());
        // A fresh intent is built, so only the extras carry over; the original action, data and
        // flags are not copied.
        Intent retIntent = new Intent();
        retIntent.putExtras(bd);
        retIntent.setComponent(cn);

        return retIntent;
    }

    public String getAppId() {
        return appId;
    }

    /**
     * Widget-level string extras, separate from any intent; putExtra and setExctra both overwrite
     * an existing key.
     */
    private Map<String, String> extras = new HashMap<String, String>();

    @Override
    public String getExtra(String key) {
        return extras.get(key);
    }

    @Override
    public Set<String> getExtraKeys() {
        return extras.keySet();
    }

    public void setExctra(String key, String value) {
        extras.put(key, value);
    }

    public void putExtra(String key, String value) {
        extras.put(key, value);
    }

    /**
     * Copies each intent extra by key. Bundle.getString yields null for values that are not
     * strings, so such keys map to null here.
     */
    public void putExctra(Intent intent) {
        if (intent.getExtras() == null) return;
        for (String key : intent.getExtras().keySet()) {
            extras.put(key, intent.getExtras().getString(key));
        }
    }

}
