/*
 * Maps a row of t_m_msgcomponent through ORMLite. Each row is an entry of an app, described by the
 * app id, package name, business type, a type code, an entrance string, an orientation and an
 * action-bar flag.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_msgcomponent")
public class MessageComponent implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * id is the primary key, supplied by the caller, so saving with an id that already exists
	 * targets the same row.
	 */
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long appId;
	@DatabaseField
	private String appPackageName;
	@DatabaseField
	private String bizType;
	@DatabaseField
	private int type;
	@DatabaseField
	private String entrance;
	@DatabaseField
	private String orientation;
	@DatabaseField
	private int hideActionbar;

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

	/**
	 * appPackageName and bizType have setters but no getters. ORMLite still stores and loads them
	 * by field access, but other code cannot read them through this class.
	 */
	public void setAppPackageName(String appPackageName) {
		this.appPackageName = appPackageName;
	}

	public void setBizType(String bizType) {
		this.bizType = bizType;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getEntrance() {
		return entrance;
	}

	public void setEntrance(String entrance) {
		this.entrance = entrance;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public int getHideActionbar() {
		return hideActionbar;
	}

	public void setHideActionbar(int hideActionbar) {
		this.hideActionbar = hideActionbar;
	}

	/**
	 * Because this field is static, ORMLite maps no column for it. It has the same value, 2, as
	 * Component.Component_LocalHtmlType.
	 */
	public static final int MessageComponent_LocalHtmlType = 2;

}
