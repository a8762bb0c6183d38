/*
 * getCurrentNetworkType reads the active network from the connectivity service and turns it into a
 * short label, using the mobile subtype to pick a generation. getWifiName reads the SSID from the
 * Wi-Fi manager. Both use the application context and keep no state.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * Network type and Wi-Fi name shown on the campus Wi-Fi card of the home page.
 */
public class NetWorkUtil {

    public static String getCurrentNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, gives the no-network label.
        if (info == null || !info.isConnected()) {
            return "无网络";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Other types, such as Ethernet, report the system's type name.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return info.getTypeName();
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            // Every mobile subtype not listed, including unknown ones and for example UMTS or
            // HSPA, is reported as 3G.
            default:
                return "3G";
        }
    }

    /** SSID of the connected Wi-Fi without its quotes, or "" when not on Wi-Fi */
    public static String getWifiName(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi switched off gives "" without asking for connection info.
        if (wm == null || !wm.isWifiEnabled()) {
            return "";
        }
        WifiInfo info = wm.getConnectionInfo();
        // The system reports "<unknown ssid>" when it does not reveal the name, and that is
        // treated like having no Wi-Fi.
        if (info == null || info.getSSID() == null || "<unknown ssid>".equals(info.getSSID())) {
            return "";
        }
        String ssid = info.getSSID();
        // Quotes are stripped only when the name is wrapped in them, so a quoted Lab becomes Lab.
        // The length check keeps a lone quote character from making substring fail.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
