/*
 * Plain static fields shared across the whole app; each reads as zero until something assigns it,
 * so readers must run after that.
 */
package com.minonix.iportal.util;

/**
 * Screen sizes in pixels, filled by SudyActivity.onCreate and read by layouts and dialogs.
 */
public class DeviceInfo {
    public static int screenWidth;
    public static int screenHeight;
    /** screen height less the status bar (25dp) */
    public static int displayHeight;
    public static int statusHeight;
}
