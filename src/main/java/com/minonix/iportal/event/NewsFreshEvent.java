/*
 * Carries one int type; the no-argument constructor sets 0, the other stores the caller's value.
 */
package com.minonix.iportal.event;

public class NewsFreshEvent {
    public int type = 0;// 0表示刷新文章 1表示刷新公告

    public NewsFreshEvent() {
        this.type = 0;
    }

    public NewsFreshEvent(int type) {
        this.type = type;
    }
}
