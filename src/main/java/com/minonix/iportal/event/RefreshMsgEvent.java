/*
 * Bus event with one int type whose values are chosen by the poster.
 */
package com.minonix.iportal.event;

public class RefreshMsgEvent {
    public int type;

    public RefreshMsgEvent(int type) {
        this.type = type;
    }
}
