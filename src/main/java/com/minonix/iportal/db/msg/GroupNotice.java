/*
 * A plain serializable holder for one group notice: id, subject, body, creation time as text,
 * creator, a top flag, pictures and an unread-readers count. It has only getters and setters and
 * carries no ORMLite annotations.
 */
package com.minonix.iportal.db.msg;

import java.io.Serializable;

public class GroupNotice implements Serializable {
	private static final long serialVersionUID = 1L;

	private String noticeId;
	private String subject;
	private String content;
	private String createTime;
	private String createrId;
	private String createrName;
	/**
	 * An int flag; this class stores whatever value it is given and never interprets it.
	 */
	private int isTop;
	/**
	 * All pictures share one string, held exactly as set; nothing in this class splits or parses
	 * it.
	 */
	private String pictures;
	private int unReadersCount;

	public String getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCreaterId() {
		return createrId;
	}

	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public String getCreaterName() {
		return createrName;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	public int getIsTop() {
		return isTop;
	}

	public void setIsTop(int isTop) {
		this.isTop = isTop;
	}

	public String getPictures() {
		return pictures;
	}

	public void setPictures(String pictures) {
		this.pictures = pictures;
	}

	public int getUnReadersCount() {
		return unReadersCount;
	}

	public void setUnReadersCount(int unReadersCount) {
		this.unReadersCount = unReadersCount;
	}

}
