/*
 * Adds chat parameters to IportalApp; they travel with the app object in memory only.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

import java.util.Map;

/**
 * An app installed on the device; the columns are those of IportalApp.
 */
@DatabaseTable(tableName = "t_m_microapp")
public class MicroApp extends IportalApp {
	private static final long serialVersionUID = 1L;

	/**
	 * Parameters handed to the app when it is opened from a chat (text values); not persisted.
	 */
	private transient Map chatParams;

	/**
	 * chatParams is a raw Map, so callers cast its values themselves. Being transient, it is also
	 * skipped by Java serialization, so a serialized MicroApp arrives with null chatParams.
	 */
	public Map getChatParams() {
		return chatParams;
	}

	public void setChatParams(Map chatParams) {
		this.chatParams = chatParams;
	}
}
