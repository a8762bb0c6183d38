/*
 * init reads the saved and target versions from Initializer. It then runs a full init, does
 * nothing when the data is current or newer, or runs each step whose version is above the saved
 * one and at or below the target. Steps run in array order, so upgrades() must stay sorted by
 * version. Any exception, including an unparseable version in compare, is logged and returned as
 * false. The target version is saved only after every step has run.
 */
package com.minonix.mobile.init.upgrader;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.SettingManager;
import com.minonix.mobile.init.Initializer;
import com.minonix.mobile.init.Upgrade22_4;
import com.minonix.mobile.init.Upgrade24_1;
import com.minonix.mobile.init.Upgrade24_2;
import com.minonix.mobile.init.Upgrade24_3;
import com.minonix.mobile.init.Upgrade24_4;
import com.minonix.mobile.init.Upgrade24_5;
import com.minonix.mobile.init.Upgrade24_6;
import com.minonix.mobile.init.Upgrade24_7;
import com.minonix.mobile.init.Upgrade25;
import com.minonix.mobile.init.Upgrade25_1;
import com.minonix.mobile.init.Upgrade25_2;
import com.minonix.mobile.init.Upgrade25_3;
import com.minonix.mobile.init.Upgrade25_4;
import com.minonix.mobile.init.Upgrade25_5;
import com.minonix.mobile.init.Upgrade25_6;
import com.minonix.mobile.init.Upgrade25_7;
import com.minonix.mobile.init.Upgrade25_8;
import com.minonix.mobile.init.Upgrade25_9;
import com.minonix.mobile.init.Upgrade26;
import com.minonix.mobile.init.Upgrade26_1;
import com.minonix.mobile.init.Upgrade26_2;
import com.minonix.mobile.init.Upgrade26_3;
import com.minonix.mobile.init.Upgrade27;
import com.minonix.mobile.init.Upgrade28;

/**
 * Brings the local data to Initializer's version at start-up: a new install gets a full init,
 * an older saved version gets the upgrade steps above it, in version order. Either way the client is
 * new here (SettingManager.isHasUpdate), so the home page fetches the React Native modules again.
 */
public class Upgrader {

	private static final String TAG = "Upgrader";

	/**
	 * Listed oldest first; a new step goes here, in version order.
	 */
	static IUpgrader[] upgrades() {
		return new IUpgrader[] { new Upgrade22_4(), new Upgrade24_1(), new Upgrade24_2(),
				new Upgrade24_3(), new Upgrade24_4(), new Upgrade24_5(), new Upgrade24_6(),
				new Upgrade24_7(), new Upgrade25(), new Upgrade25_1(), new Upgrade25_2(),
				new Upgrade25_3(), new Upgrade25_4(), new Upgrade25_5(), new Upgrade25_6(),
				new Upgrade25_7(), new Upgrade25_8(), new Upgrade25_9(), new Upgrade26(),
				new Upgrade26_1(), new Upgrade26_2(), new Upgrade26_3(), new Upgrade27(),
				new Upgrade28() };
	}

	/**
	 * @return true when the data is at the current version (start-up then goes on to the update
	 *         check and the main screen), false when the init or an upgrade failed
	 */
	public static boolean init(Context context) {
		AbstractInitializer initializer = new Initializer(context);
		try {
			String oldVersion = initializer.getOldVersion();
			String newVersion = initializer.getNewVersion();
			// A null or empty saved version means a new install.
			if (oldVersion == null || oldVersion.length() == 0) {
				Log.i(TAG, "first run, init to " + newVersion);
				initializer.init();
				SettingManager.isHasUpdate = true;
				return true;
			}
			// The data is already at or above the target, so nothing runs and isHasUpdate is left
			// unchanged.
			if (compare(oldVersion, newVersion) >= 0) {
				return true;
			}
			for (IUpgrader upgrader : upgrades()) {
				String v = upgrader.getVersion();
				// Example: saved 25.7 and target 26.2 run 25.8, 25.9, 26, 26.1 and 26.2, in that
				// order.
				if (compare(v, oldVersion) > 0 && compare(v, newVersion) <= 0) {
					Log.i(TAG, "upgrade " + oldVersion + " -> " + v);
					upgrader.upgrade(context);
				}
			}
			// A step that throws skips this line and leaves the old version saved. The next start
			// then runs the steps above it again, including any that had already finished.
			initializer.saveVersion(newVersion);
			SettingManager.isHasUpdate = true;
			return true;
		} catch (Exception e) {
			Log.e(TAG, "init failed", e);
			return false;
		}
	}

	/**
	 * Compares dotted (or underscored) versions part by part as numbers: "24.10" is above "24.9",
	 * "25" is below "25.1".
	 */
	static int compare(String a, String b) {
		// Trims outer whitespace, then splits on a dot or an underscore.
		String[] pa = a.trim().split("[._]");
		String[] pb = b.trim().split("[._]");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// A missing part counts as 0, so "25" equals "25.0". A non-numeric part throws
			// NumberFormatException.
			long x = i < pa.length ? Long.parseLong(pa[i]) : 0;
			long y = i < pb.length ? Long.parseLong(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}
}
