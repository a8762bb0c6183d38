/*
 * Bus event with one string; the constructor overwrites its empty default, even with null.
 */
package com.minonix.iportal.event;

public class MsgFilesEditEvent {
    public String msg = "";

    public MsgFilesEditEvent(String msg) {
        this.msg = msg;
    }
}
