/*
 * Maps one row of the tbl_DefaultInstallAppUser table to an object through ORMLite annotations.
 * Each row links an app, a user and an app version with an ordering value, an original app id, a
 * fixed value and a JSON text payload. ORMLite reads and writes the annotated fields directly, and
 * builds instances through the implicit no-argument constructor.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "tbl_DefaultInstallAppUser")
public class DefaultInstallAppUser implements Serializable {

	@DatabaseField(columnName = "appId")
	private long appId; // 应用id

	@DatabaseField(columnName = "userId")
	private long userId; // 用户id

	@DatabaseField(columnName = "appVersionId")
	private long appVersionId;

	/**
	 * Stored as an int, while the install-app entity keeps sort as a long, so copying a value from
	 * that entity into this one needs an explicit narrowing cast.
	 */
	@DatabaseField(columnName = "sort")
	private int sort;

	@DatabaseField(columnName = "orginAppId")
	private long orginAppId;// 原安装应用id

	@DatabaseField(columnName = "fixed")
	private int fixed;

	@DatabaseField(columnName = "jsonStr")
	private String jsonStr;

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getAppVersionId() {
		return appVersionId;
	}

	public void setAppVersionId(long appVersionId) {
		this.appVersionId = appVersionId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public long getOrginAppId() {
		return orginAppId;
	}

	public void setOrginAppId(long orginAppId) {
		this.orginAppId = orginAppId;
	}

	public int getFixed() {
		return fixed;
	}

	public void setFixed(int fixed) {
		this.fixed = fixed;
	}

	public String getJsonStr() {
		return jsonStr;
	}

	public void setJsonStr(String jsonStr) {
		this.jsonStr = jsonStr;
	}

}
