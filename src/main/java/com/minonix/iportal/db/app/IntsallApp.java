/*
 * Maps one row of tbl_InstallAppUser through ORMLite annotations, recording an installed app for a
 * user with its version, original app id, two ordering values, package name, home-page flag, fixed
 * value and JSON text payload. Unlike the default-install entity, appId is a String and sort is a
 * long, so values moved between the two need converting.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "tbl_InstallAppUser")
public class IntsallApp implements Serializable {

	/**
	 * Kept as text here, so comparing it with the long appId of the default-install entity needs
	 * one side converted first.
	 */
	@DatabaseField(columnName = "appId")
	private String appId;

	@DatabaseField(columnName = "userId")
	private long userId; // 用户id

	@DatabaseField(columnName = "appVersionId")
	private long appVersionId; // 版本Id

	@DatabaseField(columnName = "orginAppId")
	private long orginAppId;

	@DatabaseField(columnName = "sort")
	private long sort;

	@DatabaseField(columnName = "indexSort")
	private long indexSort;

	@DatabaseField(columnName = "packageName")
	private String packageName; // 包名

	@DatabaseField(columnName = "isIndex")
	private boolean isIndex;// 首页应用

	@DatabaseField(columnName = "fixed")
	private int fixed;

	@DatabaseField(columnName = "jsonStr")
	private String jsonStr;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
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

	public long getOrginAppId() {
		return orginAppId;
	}

	public void setOrginAppId(long orginAppId) {
		this.orginAppId = orginAppId;
	}

	public long getSort() {
		return sort;
	}

	public void setSort(long sort) {
		this.sort = sort;
	}

	public long getIndexSort() {
		return indexSort;
	}

	public void setIndexSort(long indexSort) {
		this.indexSort = indexSort;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * These accessors follow the JavaBean boolean naming convention, so bean tools see a property
	 * named index, while the database column is still named isIndex.
	 */
	public boolean isIndex() {
		return isIndex;
	}

	public void setIndex(boolean isIndex) {
		this.isIndex = isIndex;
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
