/*
 * Maps one tab of the bottom bar to t_m_bottom_bar through ORMLite: its name, selected and
 * unselected icons, type, sort and link. Every field is a column with a getter and setter.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_bottom_bar")
public class BottomBar implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * id is a String key supplied by the caller; the database does not generate it.
	 */
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String selectIcon;
	@DatabaseField
	private String unSelectIcon;
	/**
	 * type is free text here, not an int code as in Component.
	 */
	@DatabaseField
	private String type;
	/**
	 * sort is only stored. Tabs come back in that order only if the query asks for it, for example
	 * with ORMLite's orderBy("sort", true).
	 */
	@DatabaseField
	private int sort;
	@DatabaseField
	private String link;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSelectIcon() {
		return selectIcon;
	}

	public void setSelectIcon(String selectIcon) {
		this.selectIcon = selectIcon;
	}

	public String getUnSelectIcon() {
		return unSelectIcon;
	}

	public void setUnSelectIcon(String unSelectIcon) {
		this.unSelectIcon = unSelectIcon;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

}
