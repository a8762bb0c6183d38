/*
 * Stored in t_m_recommendapp with IportalApp's columns; unlike the CacheApp subclasses, it gets no
 * appId-based equals here.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_m_recommendapp")
public class RecommendApp extends IportalApp {
	private static final long serialVersionUID = 1L;
}
