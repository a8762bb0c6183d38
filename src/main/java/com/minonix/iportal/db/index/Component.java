/*
 * Maps a component row of tbl_Component through ORMLite. A row holds the component's id, name,
 * type code, state, main URL, order, fixed flag, owning app, icon and height. UserComponent copies
 * comId, appId, sort and fixed from a Component and turns its state into an isIndex flag.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "tbl_Component")
public class Component implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * comId is the key and is supplied by the caller. UserComponent builds its own id from it as
	 * "userId_comId".
	 */
	@DatabaseField(id = true)
	private long comId;
	@DatabaseField
	private String name;
	@DatabaseField
	private int type;
	/**
	 * UserComponent treats only state 1 as meaning the component is on the index; any other value
	 * gives false.
	 */
	@DatabaseField
	private int state;
	@DatabaseField
	private String mainUrl;
	@DatabaseField
	private int sort;
	@DatabaseField
	private int fixed;
	@DatabaseField
	private long appId;
	@DatabaseField
	private String appName;
	@DatabaseField
	private String iconUrl;
	@DatabaseField
	private int height;
	/**
	 * verticalToutchEvent has a setter but no getter here; ORMLite still stores and loads it by
	 * field access.
	 */
	@DatabaseField
	private boolean verticalToutchEvent;

	public long getComId() {
		return comId;
	}

	public void setComId(long comId) {
		this.comId = comId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMainUrl() {
		return mainUrl;
	}

	public void setMainUrl(String mainUrl) {
		this.mainUrl = mainUrl;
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

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setVerticalToutchEvent(boolean verticalToutchEvent) {
		this.verticalToutchEvent = verticalToutchEvent;
	}

	/**
	 * These fields are static, so ORMLite maps no columns for them; changing their values changes
	 * no stored data.
	 */
	public static final int Component_nativeType = 1;
	public static final int Component_LocalHtmlType = 2;
	public static final int Component_UrlType = 4;

}
