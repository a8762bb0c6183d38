/*
 * Bus event whose string reports that reading the client configuration has finished.
 */
package com.minonix.iportal.event;

public class InitClientConfigEvent {
    /**
     * "ok" once the client configuration has been read.
     */
    public String msg;

    public InitClientConfigEvent(String msg) {
        this.msg = msg;
    }
}
