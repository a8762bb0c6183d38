/*
 * Bus event holding one int code set by its constructor.
 */
package com.minonix.iportal.event;

public class RefreshAddCardEvent {
    public int type;// 1表示添加了卡片

    public RefreshAddCardEvent(int type) {
        this.type = type;
    }
}
