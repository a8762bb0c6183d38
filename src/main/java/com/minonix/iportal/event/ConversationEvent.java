/*
 * Holds one public int type, 0 from the no-argument constructor or the caller's value.
 */
package com.minonix.iportal.event;

public class ConversationEvent
{
    public int type;

    public ConversationEvent()
    {
        this.type = 0;
    }

    public ConversationEvent(int type)
    {
        this.type = type;
    }
}
