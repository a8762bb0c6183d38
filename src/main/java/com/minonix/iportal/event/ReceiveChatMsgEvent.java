/*
 * Bus event for one received message; the constructor takes only the message, so chat and conv
 * start out null.
 */
package com.minonix.iportal.event;

import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;

public class ReceiveChatMsgEvent {
    public Message message;
    /**
     * Filled from the message by MessageSaveUtil.prepareEvent before the event is posted.
     */
    public Chat chat;
    public Conversation conv;

    public ReceiveChatMsgEvent(Message message) {
        this.message = message;
    }
}
