/*
 * Holds a channel's int id, its name and a selection flag in memory. It has no ORMLite
 * annotations, so it is never stored in the database.
 */
package com.minonix.iportal.db.msg;

import java.io.Serializable;

public class ChannelItem implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	/**
	 * select starts false and changes only through setSelect.
	 */
	private boolean select;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

}
