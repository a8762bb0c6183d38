/*
 * Maps one conversation-list row of t_m_conversation through ORMLite. It holds whose list it is
 * (userId), the other side (targetId, targetName), int flags, an unread count, and the last
 * message's text, id and time, plus @-mention details. Each annotated field is a column of the
 * same name, and the object can also travel by Java serialization.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_conversation")
public class Conversation implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A long primary key that ORMLite does not generate: the caller must assign a distinct id
	 * before creating the row, or rows with the same id collide.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String userId;
	@DatabaseField
	private String targetId;
	@DatabaseField
	private String targetName;
	/**
	 * The flags are ints rather than booleans; this class neither checks nor limits their values.
	 */
	@DatabaseField
	private int isGroupBox;
	@DatabaseField
	private int isTroubleFree;
	@DatabaseField
	private int unReadCount;
	@DatabaseField
	private String msgContent;
	/**
	 * Two separate long timestamps are stored; this class sets neither, so both stay 0 until the
	 * caller gives them values.
	 */
	@DatabaseField
	private long msgTimeStamp;
	@DatabaseField
	private long timeStamp;
	@DatabaseField
	private String lastMessageId;
	@DatabaseField
	private String atMessageId;
	/**
	 * Kept as text, unlike the long timestamps, so it cannot be compared with them without
	 * parsing.
	 */
	@DatabaseField
	private String atMessageTime;
	@DatabaseField
	private String needSpecialHandle;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public int getIsGroupBox() {
		return isGroupBox;
	}

	public void setIsGroupBox(int isGroupBox) {
		this.isGroupBox = isGroupBox;
	}

	public int getIsTroubleFree() {
		return isTroubleFree;
	}

	public void setIsTroubleFree(int isTroubleFree) {
		this.isTroubleFree = isTroubleFree;
	}

	public int getUnReadCount() {
		return unReadCount;
	}

	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public String getMsgContent() {
		return msgContent;
	}

	public void setMsgContent(String msgContent) {
		this.msgContent = msgContent;
	}

	public long getMsgTimeStamp() {
		return msgTimeStamp;
	}

	public void setMsgTimeStamp(long msgTimeStamp) {
		this.msgTimeStamp = msgTimeStamp;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getLastMessageId() {
		return lastMessageId;
	}

	public void setLastMessageId(String lastMessageId) {
		this.lastMessageId = lastMessageId;
	}

	public String getAtMessageId() {
		return atMessageId;
	}

	public void setAtMessageId(String atMessageId) {
		this.atMessageId = atMessageId;
	}

	public void setAtMessageTime(String atMessageTime) {
		this.atMessageTime = atMessageTime;
	}

	public String getNeedSpecialHandle() {
		return needSpecialHandle;
	}

	public void setNeedSpecialHandle(String needSpecialHandle) {
		this.needSpecialHandle = needSpecialHandle;
	}

}
