/*
 * Records through ORMLite, in t_m_user_microapp, that a user has an app version, with its place in
 * the app list and on the index page. The two-argument constructor takes the user from
 * SeuMobileUtil.getCurrentUserId and derives the composite id. ORMLite uses the no-argument
 * constructor when it loads rows.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.util.SeuMobileUtil;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_user_microapp")
public class UserMicroApp implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The key combines user and version, so each user has at most one row per app version, and
	 * saving the same pair again targets the same row.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private long appVersionId;
	@DatabaseField
	private long appId;
	@DatabaseField
	private String packageName;
	@DatabaseField
	private boolean isIndex;
	@DatabaseField
	private long sort;
	@DatabaseField
	private long indexSort;
	@DatabaseField
	private int fixed;
	@DatabaseField
	private int canEnter;

	public UserMicroApp() {
	}

	/**
	 * The app version installed for the current user; the id is "userId_appVersionId".
	 */
	public UserMicroApp(long appVersionId, long appId) {
		this.userId = SeuMobileUtil.getCurrentUserId();
		this.appVersionId = appVersionId;
		this.appId = appId;
		// userId is assigned first so that the id picks it up. For example, user 7 with
		// appVersionId 42 gives id "7_42". packageName stays null, isIndex stays false, and the
		// sorts, fixed and canEnter stay 0 until they are set.
		this.id = userId + "_" + appVersionId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	/**
	 * This setter does not rebuild id, and neither does setAppVersionId, so when either value
	 * changes, call setId as well to keep the key consistent.
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getAppVersionId() {
		return appVersionId;
	}

	public void setAppVersionId(long appVersionId) {
		this.appVersionId = appVersionId;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isIndex() {
		return isIndex;
	}

	public void setIndex(boolean isIndex) {
		this.isIndex = isIndex;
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

	public int getFixed() {
		return fixed;
	}

	public void setFixed(int fixed) {
		this.fixed = fixed;
	}

	public int getCanEnter() {
		return canEnter;
	}

	public void setCanEnter(int canEnter) {
		this.canEnter = canEnter;
	}

}
