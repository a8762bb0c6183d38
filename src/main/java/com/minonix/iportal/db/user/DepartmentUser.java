/*
 * ORMLite entity for table t_m_dept_user that pairs a department id with a user id, plus a sort
 * order and the mtc and mtn strings. Unlike the other user tables, its key is generated.
 */
package com.minonix.iportal.db.user;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_dept_user")
public class DepartmentUser implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * generatedId = true makes ORMLite assign the id when the row is created, so a new object can
	 * leave it at 0.
	 */
	@DatabaseField(generatedId = true)
	private long id;
	/**
	 * deptId and userId are plain longs, so one user can appear in several rows; nothing here
	 * makes the pair unique.
	 */
	@DatabaseField
	private long deptId;
	@DatabaseField
	private long userId;
	@DatabaseField
	private int sort;
	@DatabaseField
	private String mtc;
	@DatabaseField
	private String mtn;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getDeptId() {
		return deptId;
	}

	public void setDeptId(long deptId) {
		this.deptId = deptId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getMtc() {
		return mtc;
	}

	public void setMtc(String mtc) {
		this.mtc = mtc;
	}

	public String getMtn() {
		return mtn;
	}

	public void setMtn(String mtn) {
		this.mtn = mtn;
	}

}
