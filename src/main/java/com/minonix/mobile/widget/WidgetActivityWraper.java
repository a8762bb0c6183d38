/*
 * Hosts a widget page. The class name and app id come in as Intent extras, and a WidgetContext
 * built for that app also carries the Intent's extras. WidgetClassLoader then loads the page, and
 * each later lifecycle callback is forwarded only once a page exists.
 */
package com.minonix.mobile.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.widget.WidgetClassLoader;
import com.minonix.iportal.widget.WidgetContext;

/**
 * 宿主里承载窗口部件页面的Activity。WidgetContext把部件发出的Intent都改投到这里，
 * 附带要打开的类名和应用id；这里从部件的jar加载该类并把生命周期转给它。
 */
public class WidgetActivityWraper extends Activity {

    private WidgetActivity widgetActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String className = intent.getStringExtra(WidgetContext.COM_MINONIX_ACTIVITY_CLASS_NAME);
        String appId = intent.getStringExtra(WidgetContext.COM_MINONIX_ACTIVITY_APPID);
        WidgetContext context = new WidgetContext(this, appId);
        context.putExctra(intent);
        // When loading fails the Activity finishes and returns before onCreate is forwarded, which
        // leaves widgetActivity null; that is why every later callback checks it.
        try {
            widgetActivity = WidgetClassLoader.newActivity(context, className, this);
        } catch (Exception e) {
            SeuLogUtil.error(e);
            finish();
            return;
        }
        // The host's saved state is passed to the page unchanged.
        widgetActivity.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (widgetActivity != null) {
            widgetActivity.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (widgetActivity != null) {
            widgetActivity.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        // The page's onDestroy runs before the host's own teardown in super.onDestroy.
        if (widgetActivity != null) {
            widgetActivity.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (widgetActivity != null) {
            widgetActivity.onActivityResult(requestCode, resultCode, data);
        }
    }
}
