/*
 * Bus event with one string; the constructor overwrites its empty default, even with null.
 */
package com.minonix.iportal.event;

public class MsgFilesSelectEvent {
    public String msg = "";

    public MsgFilesSelectEvent(String msg) {
        this.msg = msg;
    }
}
