/*
 * Maps a row of t_m_componet_app through ORMLite. Each row ties a user, an app and a component
 * together, with a name, an icon, an index value, a sort value and a fixed value.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_componet_app")
public class ComponetApp implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * id is a String key supplied by the caller. Unlike UserComponent, this class never builds it
	 * from the other fields, so it must be set before saving.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private long appId;
	@DatabaseField
	private long componentId;
	@DatabaseField
	private String componetName;
	@DatabaseField
	private String iconUrl;
	/**
	 * index is a plain int column, and this class puts no range on it.
	 */
	@DatabaseField
	private int index;
	@DatabaseField
	private int sort;
	@DatabaseField
	private int fixed;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public long getComponentId() {
		return componentId;
	}

	public void setComponentId(long componentId) {
		this.componentId = componentId;
	}

	public String getComponetName() {
		return componetName;
	}

	public void setComponetName(String componetName) {
		this.componetName = componetName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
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
