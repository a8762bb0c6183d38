/*
 * ORMLite entity for table t_m_rssoption: one column option of a user, with a name, type, column
 * and site ids and a sort order. Its string key is built as in NavigationRss: setId writes
 * serverId_userId, and setUserId rewrites the part after the underscore.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_rssoption")
public class RssOption implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A string primary key of the form serverId_userId, such as "9_5"; it is null until setId
	 * runs.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private String columnName;
	@DatabaseField
	private int columnType;
	@DatabaseField
	private long columnId;
	@DatabaseField
	private long siteId;
	@DatabaseField
	private int sort;

	public String getId() {
		return id;
	}

	/**
	 * The stored id is "serverId_userId", so one column is kept once per user.
	 */
	public void setId(long id) {
		// Calling setUserId(5) then setId(9) gives "9_5"; calling setId(9) first gives "9_0" until
		// setUserId(5) turns it into "9_5".
		this.id = id + "_" + userId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
		if (id != null) {
			// Only the text before the first underscore survives, so the id must already hold an
			// underscore, as setId writes it.
			this.id = id.substring(0, id.indexOf("_")) + "_" + userId;
		}
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getColumnType() {
		return columnType;
	}

	public void setColumnType(int columnType) {
		this.columnType = columnType;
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

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

}
