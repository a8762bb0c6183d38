/*
 * Bus event that tells receivers, by one string, how a contacts load ended.
 */
package com.minonix.iportal.event;

public class ContactInitCompleteEvent {
    /**
     * "ok" when the contacts were loaded, "error" when loading failed.
     */
    public String msg;

    public ContactInitCompleteEvent(String msg) {
        this.msg = msg;
    }
}
