/*
 * ORMLite entity for table t_m_group: a friend group with an owner, a name, a sort order, and
 * system and blacklist flags. Besides these stored columns it carries three in-memory fields: a
 * selection flag, a friend count and the list of its Friend objects. ORMLite never stores or loads
 * any of the three.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "t_m_group")
public class Group implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Primary key supplied by the caller (id = true), not generated.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long ownerId;
	@DatabaseField
	private String name;
	@DatabaseField
	private int sort;
	@DatabaseField
	private boolean system;
	@DatabaseField
	private boolean blackList;
	private boolean selected;
	private long friendCount;
	/** never null: the friend lists read its size for a group without friends too */
	public List<Friend> friendItems = new ArrayList<Friend>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setSystem(boolean system) {
		this.system = system;
	}

	public boolean isBlackList() {
		return blackList;
	}

	public void setBlackList(boolean blackList) {
		this.blackList = blackList;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public long getFriendCount() {
		return friendCount;
	}

	public void setFriendCount(long friendCount) {
		this.friendCount = friendCount;
	}

	/**
	 * Stores the caller's list object itself, so later changes through either reference show in
	 * both.
	 */
	public void setFriendItems(List<Friend> friendItems) {
		this.friendItems = friendItems;
	}

}
