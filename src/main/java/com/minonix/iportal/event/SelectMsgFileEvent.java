/*
 * Carries one public msg string; the constructor replaces its empty-string default.
 */
package com.minonix.iportal.event;

public class SelectMsgFileEvent {
    public String msg = "";

    public SelectMsgFileEvent(String msg) {
        this.msg = msg;
    }
}
