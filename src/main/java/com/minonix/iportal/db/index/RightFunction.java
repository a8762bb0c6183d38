/*
 * Maps one user's entry of t_m_right_function through ORMLite: a right text, its icon, a sort
 * value and the owning userId, stored under a String id that the caller supplies.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_right_function")
public class RightFunction implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Only id keeps rows apart, so rows of several users can share the table only if their ids
	 * differ.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String right;
	@DatabaseField
	private String rightIcon;
	/**
	 * sort is only stored; ordering must be asked for when querying.
	 */
	@DatabaseField
	private int sort;
	@DatabaseField
	private long userId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRight() {
		return right;
	}

	public void setRight(String right) {
		this.right = right;
	}

	public String getRightIcon() {
		return rightIcon;
	}

	public void setRightIcon(String rightIcon) {
		this.rightIcon = rightIcon;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

}
