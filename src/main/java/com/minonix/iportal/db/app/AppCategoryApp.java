/*
 * Links an app to a category, with a sort value, in t_m_appcategory_app. The fields have no
 * accessors, so only ORMLite's field reflection reads or writes them.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_appcategory_app")
public class AppCategoryApp implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private long categoryId;
	@DatabaseField
	private long appId;
	@DatabaseField
	private int sort;
}
