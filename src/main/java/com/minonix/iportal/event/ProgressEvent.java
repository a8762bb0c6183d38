/*
 * Bus event reporting upload progress for one item, known by its id alone or by its chat.
 */
package com.minonix.iportal.event;

import com.minonix.iportal.db.msg.Chat;

public class ProgressEvent {
    public String id;
    public int state;// 0表示进度变化 1表示上传完成 2表示隐藏进度
    public Chat chat;

    public ProgressEvent(String id, int state) {
        this.id = id;
        this.state = state;
    }

    /**
     * The id is taken from the chat.
     */
    public ProgressEvent(Chat chat, int state) {
        this.chat = chat;
        // The chat must not be null, or this line throws.
        this.id = chat.getId();
        this.state = state;
    }
}
