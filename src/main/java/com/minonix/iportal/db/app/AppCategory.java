/*
 * Maps a row of tbl_AppCategory to a category through ORMLite. childrenApps has no @DatabaseField,
 * so the category's apps live in memory only: they are never stored, and they are null after a
 * load until set.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.List;

@DatabaseTable(tableName = "tbl_AppCategory")
public class AppCategory implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * categoryId is the primary key and is supplied by the caller, not generated by the database.
	 */
	@DatabaseField(id = true)
	private long categoryId;
	@DatabaseField
	private String name;
	@DatabaseField
	private String iconUrl;
	/**
	 * categoryType has a setter but no getter here, and ORMLite still stores and loads it by field
	 * access.
	 */
	@DatabaseField
	private int categoryType;
	private List<CacheApp> childrenApps;

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setCategoryType(int categoryType) {
		this.categoryType = categoryType;
	}

	public List<CacheApp> getChildrenApps() {
		return childrenApps;
	}

	public void setChildrenApps(List<CacheApp> childrenApps) {
		this.childrenApps = childrenApps;
	}

}
