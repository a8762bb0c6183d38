/*
 * Bus event of two kinds, picked by constructor: a latest-message time, or a chat to resend.
 */
package com.minonix.iportal.event;

import com.minonix.iportal.db.msg.Chat;

public class MsgAdapterEvent {
    public int type;// 0表示更新最新消息时间 1表示重发消息
    public Object timeStamp;
    public Object filePath;
    public Chat chat;

    /**
     * The long is boxed into an Object field; chat and filePath stay null.
     */
    public MsgAdapterEvent(long timeStamp) {
        this.type = 0;
        this.timeStamp = timeStamp;
    }

    /**
     * A chat to send again; path is its local file, or empty for a chat without one.
     */
    public MsgAdapterEvent(Chat chat, String path) {
        this.type = 1;
        this.chat = chat;
        this.filePath = path;
    }
}
