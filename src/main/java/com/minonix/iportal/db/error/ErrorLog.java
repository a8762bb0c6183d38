/*
 * Maps one stored error entry of t_m_errorlog; the database generates the id, and the fields have
 * no accessors, so only ORMLite reads or writes them.
 */
package com.minonix.iportal.db.error;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_errorlog")
public class ErrorLog implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(generatedId = true)
	private long id;
	@DatabaseField
	private String tag;
	@DatabaseField
	private String content;
	@DatabaseField
	private String appId;
	@DatabaseField
	private String time;
}
