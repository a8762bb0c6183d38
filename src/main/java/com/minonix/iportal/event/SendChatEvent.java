/*
 * Reports a chat send status code, optionally with a message id or a Chat object.
 */
package com.minonix.iportal.event;

import com.minonix.iportal.db.msg.Chat;

public class SendChatEvent 
{
	public int status = 1;//0表示上传失败 (没有网络，或上传出错) 1表示发送成功 2表示正在上传
	public long messageId = 0;
	public Chat chat;
	
	/**
	 * Only status is set here, so messageId stays 0 and chat stays null.
	 */
	public SendChatEvent(int status){
		this.status = status;
	}
	
	public SendChatEvent(int status,long messageId){
		this.status = status;
		this.messageId = messageId;
	}
	
	public SendChatEvent(int status,Chat chat){
		this.status = status;
		this.chat = chat;
	}
}
