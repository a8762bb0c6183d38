/*
 * Single-method contract a widget's entry class implements so its host can obtain the root view.
 */
package com.minonix.mobile.widget;

import android.content.Context;
import android.view.View;

/**
 * 窗口部件的入口类，宿主加载后调用initView得到要显示的界面。
 * The context passed in also implements ExtraContext.
 */
public interface MainView {

    View initView(Context context);
}
