/*
 * One static timestamp is shared by every caller, so a tap on any guarded button blocks taps on
 * all the others for a second.
 */
package com.minonix.iportal.util;

/**
 * Guards buttons against a second tap that follows the first too quickly.
 */
public class NoFastClickUtil {

    private static final long MIN_INTERVAL = 1000L;
    private static long lastClickTime;

    /** true when the previous accepted click was less than a second ago */
    public static synchronized boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        // Rejected clicks do not move the timestamp, so taps at 0, 600 and 1100 ms pass, fail and
        // pass.
        if (now - lastClickTime < MIN_INTERVAL) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
