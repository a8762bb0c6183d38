/*
 * Records in tbl_ComponentUser, through ORMLite, one user's setting for one component. The
 * constructors copy appId, sort and fixed from a Component and turn its state into isIndex. They
 * then build the composite id through setComponentId, which is the only place the id is derived.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.util.SeuMobileUtil;

import java.io.Serializable;

@DatabaseTable(tableName = "tbl_ComponentUser")
public class UserComponent implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long userId;
	@DatabaseField
	private long componentId;
	@DatabaseField
	private long appId;
	@DatabaseField
	private boolean isIndex;
	@DatabaseField
	private int sort;
	@DatabaseField
	private int fixed;

	public UserComponent() {
	}

	/**
	 * A row of the current user for this component; the id is "userId_componentId".
	 */
	public UserComponent(Component component) {
		// The user is whatever SeuMobileUtil.getCurrentUserId returns, passed on to the
		// two-argument constructor.
		this(component, SeuMobileUtil.getCurrentUserId());
	}

	public UserComponent(Component component, Long userId) {
		// userId is unboxed into a long field, so passing null throws NullPointerException.
		this.userId = userId;
		this.appId = component.getAppId();
		// Only state 1 gives true; state 0 or 2 gives false.
		this.isIndex = component.getState() == 1;
		this.sort = component.getSort();
		this.fixed = component.getFixed();
		// This call comes last because setComponentId builds id from the current userId. For
		// example, user 7 with comId 3 gives "7_3"; calling it before userId is set would give
		// "0_3".
		setComponentId(component.getComId());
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
	 * This setter does not rebuild id, so call setComponentId afterwards when the key must follow
	 * the new user.
	 */
	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getComponentId() {
		return componentId;
	}

	public void setComponentId(long componentId) {
		this.componentId = componentId;
		this.id = userId + "_" + componentId;
	}

	public long getAppId() {
		return appId;
	}

	public void setAppId(long appId) {
		this.appId = appId;
	}

	public boolean isIndex() {
		return isIndex;
	}

	public void setIndex(boolean isIndex) {
		this.isIndex = isIndex;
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
