/*
 * Adds an in-memory install state and appId-based equality to IportalApp. Lists of cached apps can
 * therefore use contains, indexOf and remove keyed on appId.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.table.DatabaseTable;

/**
 * An app of the store catalogue kept on the device; the columns are those of IportalApp.
 */
@DatabaseTable(tableName = "t_m_cacheapp")
public class CacheApp extends IportalApp {
	private static final long serialVersionUID = 1L;

	/**
	 * List state only: 1 installing, 2 installed, 3 failed.
	 */
	private int installState;

	public int getInstallState() {
		return installState;
	}

	public void setInstallState(int installState) {
		this.installState = installState;
	}

	/** The same app version (appId), however it was read: the app lists test membership this way. */
	@Override
	public boolean equals(Object o) {
		// RankApp and RecoApp extend CacheApp, so a RankApp and a RecoApp with the same appId
		// compare equal.
		return o instanceof CacheApp && ((CacheApp) o).getAppId() == getAppId();
	}

	@Override
	public int hashCode() {
		// Hashes on appId to match equals, so objects that are equal also hash alike in a HashSet
		// or HashMap.
		return Long.valueOf(getAppId()).hashCode();
	}
}
