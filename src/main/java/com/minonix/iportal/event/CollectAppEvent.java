/*
 * Bus event carrying one int code, passed in or taken from the no-argument constructor.
 */
package com.minonix.iportal.event;

public class CollectAppEvent {
    public int type;// 1表示重新加载收藏的应用

    /**
     * The no-argument form sets type to zero.
     */
    public CollectAppEvent() {
        this.type = 0;
    }

    public CollectAppEvent(int type) {
        this.type = type;
    }
}
