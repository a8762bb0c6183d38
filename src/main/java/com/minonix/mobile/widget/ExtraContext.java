/*
 * Read-only string key-value extras that a host hands to a widget.
 */
package com.minonix.mobile.widget;

import java.util.Set;

/**
 * 窗口部件运行时可读取的附加参数（宿主传入的字符串键值）。
 */
public interface ExtraContext {

    String getExtra(String key);

    Set<String> getExtraKeys();
}
