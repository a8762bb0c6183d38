/*
 * Upgrader selects steps by getVersion and calls upgrade on each one that lies between the saved
 * and target versions.
 */
package com.minonix.mobile.init.upgrader;

import android.content.Context;

/**
 * One step of the local data upgrade, for the version its class is named after.
 */
public interface IUpgrader {

	/** the version this step brings the data to, e.g. "24.3" for Upgrade24_3 */
	String getVersion();

	void upgrade(Context context);
}
