/*
 * Bus event whose string tells receivers that the friend list request ended.
 */
package com.minonix.iportal.event;

public class FriendInitCompleteEvent {
    /**
     * "1" once the friend list request has finished.
     */
    public String msg;

    public FriendInitCompleteEvent(String msg) {
        this.msg = msg;
    }
}
