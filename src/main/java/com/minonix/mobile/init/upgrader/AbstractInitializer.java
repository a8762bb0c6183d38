/*
 * Subclasses supply the version storage and the rebuild; init runs them in the order the data
 * needs.
 */
package com.minonix.mobile.init.upgrader;

/**
 * Builds the local data from scratch and keeps the version the data is at.
 */
public abstract class AbstractInitializer {

	/** the saved version, "" when none is saved (a new install) */
	public abstract String getOldVersion();

	/**
	 * Upgrader also calls this after running upgrade steps, to record the target version.
	 */
	public abstract void saveVersion(String version);

	/** the version a full init brings the data to */
	public abstract String getNewVersion();

	/** drops and rebuilds the tables and seed data */
	public abstract void doInit();

	/**
	 * A full init; the version is saved after doInit, which may clear the stored settings.
	 */
	public void init() {
		doInit();
		saveVersion(getNewVersion());
	}
}
