/*
 * Maps a group-conversation row of t_m_cluster through ORMLite: the box id, group name, creator,
 * type, two message settings and an owning user. Every field is a column with a plain getter and
 * setter.
 */
package com.minonix.iportal.db.app.cluster;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_cluster")
public class Cluster implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * boxId is the only key and is supplied by the caller, so the table holds one row per boxId
	 * whatever its userId.
	 */
	@DatabaseField(id = true)
	private String boxId;
	@DatabaseField
	private String groupName;
	/**
	 * createTime is kept as text and never parsed, so whatever format is set is returned
	 * unchanged.
	 */
	@DatabaseField
	private String createTime;
	@DatabaseField
	private String createrId;
	@DatabaseField
	private String createrName;
	@DatabaseField
	private int type;
	/**
	 * msgTop and msgToggle are stored as plain ints; this class gives their values no meaning.
	 */
	@DatabaseField
	private int msgTop;
	@DatabaseField
	private int msgToggle;
	/**
	 * userId is a String here, whereas UserMicroApp and UserComponent store it as a long.
	 */
	@DatabaseField
	private String userId;

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getMsgTop() {
		return msgTop;
	}

	public void setMsgTop(int msgTop) {
		this.msgTop = msgTop;
	}

	public int getMsgToggle() {
		return msgToggle;
	}

	public void setMsgToggle(int msgToggle) {
		this.msgToggle = msgToggle;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

}
