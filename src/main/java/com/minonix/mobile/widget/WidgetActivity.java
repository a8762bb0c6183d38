/*
 * Base for a widget's pages: the hosting Activity is injected through setActivity, then lifecycle
 * calls arrive in the host's order; only onCreate must be written, and the rest default to doing
 * nothing.
 */
package com.minonix.mobile.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 窗口部件里的页面：由宿主的WidgetActivityWraper创建，并把宿主Activity的生命周期转给它。
 */
public abstract class WidgetActivity {

    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public abstract void onCreate(Bundle savedInstanceState);

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
