/*
 * Bus event carrying one string for screens that react to an app update.
 */
package com.minonix.iportal.event;

public class AppUpdateEvent {
    /**
     * The id of the app that was updated, or "ok" when the home page should reload.
     */
    public String msg;

    public AppUpdateEvent(String msg) {
        this.msg = msg;
    }
}
