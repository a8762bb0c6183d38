/*
 * Carries one public msg string; the constructor replaces its empty-string default.
 */
package com.minonix.iportal.event;

public class LoadMsgFragmentOkEvent {
    public String msg = "";

    public LoadMsgFragmentOkEvent(String msg) {
        this.msg = msg;
    }
}
