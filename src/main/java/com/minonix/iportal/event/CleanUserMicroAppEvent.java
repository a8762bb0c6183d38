/*
 * Bus event carrying one int code fixed when it is built.
 */
package com.minonix.iportal.event;

public class CleanUserMicroAppEvent {
    public int type;// 1表示重新加载

    public CleanUserMicroAppEvent(int type) {
        this.type = type;
    }
}
