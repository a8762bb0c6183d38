/*
 * Stored in its own table, t_m_rankapp, with CacheApp's columns and appId equality.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_rankapp")
public class RankApp extends CacheApp {
	private static final long serialVersionUID = 1L;
}
