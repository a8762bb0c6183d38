/*
 * Holds a menu entry's title, which QQTipView draws and returns when the entry is tapped.
 */
package com.minonix.iportal.view;

/** One entry of a QQTipView menu. */
public class QQTipItem {

    private final String title;

    public QQTipItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
