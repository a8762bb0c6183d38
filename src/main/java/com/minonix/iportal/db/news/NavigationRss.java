/*
 * ORMLite entity for table t_m_navigationrss: one navigation column of a user, with its name,
 * query type, column and site ids, display flag, sort order, link url and top articles. Its
 * primary key is a string that joins a server id with userId. setId builds that key, and setUserId
 * rewrites the part after the underscore, so the two keep the key in step.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_navigationrss")
public class NavigationRss implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A key of the form serverId_userId, such as "42_7"; it is null until setId runs.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private String name;
	@DatabaseField
	private int queryType;
	@DatabaseField
	private long columnId;
	@DatabaseField
	private long siteId;
	/**
	 * isShowNav is an int, not a boolean, and its values are not interpreted here.
	 */
	@DatabaseField
	private int isShowNav;
	@DatabaseField
	private int sort;
	@DatabaseField
	private String linkUrl;
	@DatabaseField
	private String topArticles;

	public String getId() {
		return id;
	}

	/**
	 * The stored id is "serverId_userId", so one column is kept once per user.
	 */
	public void setId(long id) {
		// Uses userId as it is at call time: with userId still 0, setId(42) stores "42_0", and a
		// later setUserId corrects it.
		this.id = id + "_" + userId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
		if (id != null) {
			// Keeps the text before the first underscore and appends the new user: "42_0" with
			// setUserId(7) becomes "42_7". The id must contain an underscore, which setId always
			// writes; without one, indexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException.
			this.id = id.substring(0, id.indexOf("_")) + "_" + userId;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getQueryType() {
		return queryType;
	}

	public void setQueryType(int queryType) {
		this.queryType = queryType;
	}

	public long getColumnId() {
		return columnId;
	}

	public void setColumnId(long columnId) {
		this.columnId = columnId;
	}

	public long getSiteId() {
		return siteId;
	}

	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}

	public int getIsShowNav() {
		return isShowNav;
	}

	public void setIsShowNav(int isShowNav) {
		this.isShowNav = isShowNav;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getTopArticles() {
		return topArticles;
	}

	public void setTopArticles(String topArticles) {
		this.topArticles = topArticles;
	}

}
