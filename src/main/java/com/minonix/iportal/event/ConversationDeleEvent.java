/*
 * Bus event holding one public int code set by its constructor.
 */
package com.minonix.iportal.event;

public class ConversationDeleEvent {
    public int type;// 1表示本地会话已删除

    public ConversationDeleEvent(int type) {
        this.type = type;
    }
}
