/*
 * Maps one row of the t_m_cluster_member table through ORMLite, pairing a box (id and name) with a
 * user (id, name, pinyin and level). The string primary key is not generated (id = true), so the
 * caller must set it before saving. Only the annotated fields become columns.
 */
package com.minonix.iportal.db.msg;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_cluster_member")
public class ClusterMember implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String boxId;
	@DatabaseField
	private String boxName;
	@DatabaseField
	private String userId;
	@DatabaseField
	private String userName;
	@DatabaseField
	private String pinyin;
	@DatabaseField
	private int userLevel;
	@DatabaseField
	private String uxId;
	private int count;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBoxId() {
		return boxId;
	}

	public void setBoxId(String boxId) {
		this.boxId = boxId;
	}

	public String getBoxName() {
		return boxName;
	}

	public void setBoxName(String boxName) {
		this.boxName = boxName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public int getUserLevel() {
		return userLevel;
	}

	public void setUserLevel(int userLevel) {
		this.userLevel = userLevel;
	}

	/**
	 * uxId has no setter here, so within this class only ORMLite filling a loaded row gives it a
	 * value.
	 */
	public String getUxId() {
		return uxId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

}
