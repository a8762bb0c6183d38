/*
 * Bus event with one string; the constructor overwrites its empty default, even with null.
 */
package com.minonix.iportal.event;

public class MsgFilesDeleteEvent {
    public String msg = "";

    public MsgFilesDeleteEvent(String msg) {
        this.msg = msg;
    }
}
