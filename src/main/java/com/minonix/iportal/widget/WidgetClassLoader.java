/*
 * Loads widget classes for an app id from a jar under SUDY_APP_ROOT_PATH through a DexClassLoader,
 * and caches one loader per app id in a static map that all callers share. newActivity and
 * newWidget both go through getClassLoader, which on first use for an app id creates a private dex
 * output directory, checks that the jar exists, and builds and stores the loader. newWidget
 * returns a plain text view with a fixed message when the loader is unavailable or loading fails.
 */
package com.minonix.iportal.widget;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.mobile.widget.MainView;
import com.minonix.mobile.widget.WidgetActivity;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class WidgetClassLoader {


    /**
     * Each app's jar is expected at this root plus the app id plus "/widgets.jar", so app id
     * "news" maps to ".../files/apps/news/widgets.jar".
     */
    public final static String SUDY_APP_ROOT_PATH = "/data/data/" + SeuUtil.SUDY_TAG + "/files/apps/";
    /**
     * 如果客户端升级的话，可能这个缓存里面的类不是最新的。
     */
    private static Map<String, ClassLoader> loaders = new HashMap<String, ClassLoader>();

    /**
     * Returns the cached loader for the context's app id, or builds one. Returns null when the jar
     * file is absent, so callers must check for null.
     */
    private static ClassLoader getClassLoader(WidgetContext context) {
        String appId = context.getAppId();
        ClassLoader classLoader = loaders.get(appId);
        if (classLoader == null) {
            synchronized (WidgetClassLoader.class) {
                if (classLoader == null) {
                    //创建ClassLoader
                    File dir = context.getDir("dex", Context.MODE_PRIVATE);
                    // Each app gets its own subdirectory of the private "dex" directory for the
                    // loader's optimized output.
                    File f = new File(dir.getAbsolutePath() + File.separator + appId);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    String loadJarPath = SUDY_APP_ROOT_PATH + appId + "/widgets.jar";
                    if (!new File(loadJarPath).exists()) {
                        new RuntimeException("Widget jar is not exist. " + loadJarPath).printStackTrace();
                        return null;
                    }
                    // The parent is the context's own class loader, so host types such as MainView
                    // and WidgetActivity resolve through the parent and the callers' casts match.
                    DexClassLoader dex = new DexClassLoader(SUDY_APP_ROOT_PATH + appId + "/widgets.jar", f.getAbsolutePath(), null, context.getClassLoader());
                    loaders.put(appId, dex);
                    classLoader = loaders.get(appId);
                }
            }
        }
        return classLoader;
    }

    /**
     * Casts the context to WidgetContext to get the app id, creates the named class with its
     * no-argument constructor, and attaches the host activity; exceptions reach the caller.
     */
    public static WidgetActivity newActivity(Context context, String className, Activity acitvity) throws Exception {
        ClassLoader cl = getClassLoader((WidgetContext) context);
        Class<WidgetActivity> clas = (Class<WidgetActivity>) cl.loadClass(className);
        WidgetActivity widgetActivity = clas.newInstance();
        widgetActivity.setActivity(acitvity);
        return widgetActivity;
    }

    public static View newWidget(WidgetContext context, String className) throws Exception {
        try {
            ClassLoader cl = getClassLoader(context);
            if (cl != null) {
                // The class needs a public no-argument constructor and must be a MainView;
                // otherwise the exception is logged below and the fallback view is returned.
                MainView mainView = (MainView) cl.loadClass(className).newInstance();
                return mainView.initView(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            SeuLogUtil.error(e);
        }
        // Reached when no loader exists or any step above threw.
        TextView tv = new TextView(context);
        tv.setText("无法加载此窗口部件。");
        return tv;
    }
}
