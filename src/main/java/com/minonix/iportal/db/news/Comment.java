/*
 * ORMLite entity for table t_m_comment: id, article id, text, author name and publish time. The
 * fields are private and have no accessors, so ORMLite sets them by reflection.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_m_comment")
public class Comment implements Serializable {
	private static final long serialVersionUID = 1L;

	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private long articleId;
	@DatabaseField
	private String content;
	@DatabaseField
	private String userName;
	@DatabaseField
	private long publishTimestamp;
}
