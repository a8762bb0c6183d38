/*
 * Maps a row of tbl_CollectAppUser through ORMLite. Each row links one user to an app and an app
 * version, and carries sort and fixed values.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "tbl_CollectAppUser")
public class CollectApp implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The database assigns id on create, so a new CollectApp is saved with id 0 and ORMLite writes
	 * the assigned value back into the field.
	 */
	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField
	private long appId;
	/**
	 * appVersionId is stored independently of appId; nothing in this class checks that the two
	 * belong together.
	 */
	@DatabaseField
	private long appVersionId;
	@DatabaseField
	private long userId;
	@DatabaseField
	private int sort;
	@DatabaseField
	private int fixed;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public long getAppVersionId() {
		return appVersionId;
	}

	public void setAppVersionId(long appVersionId) {
		this.appVersionId = appVersionId;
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

	public int getFixed() {
		return fixed;
	}

	public void setFixed(int fixed) {
		this.fixed = fixed;
	}

}
