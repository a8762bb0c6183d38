/*
 * Subclasses supply only doUpdate. The version comes from the class name at run time, so renaming
 * a step changes its version.
 */
package com.minonix.mobile.init.upgrader;

import android.content.Context;

/**
 * Base of the UpgradeX_Y steps: the version comes from the class name ("Upgrade24_3" is 24.3).
 */
public abstract class AbstractUpgrade implements IUpgrader {

	@Override
	public String getVersion() {
		// Example: Upgrade25 gives "25" and Upgrade26_3 gives "26.3".
		return getClass().getSimpleName().substring("Upgrade".length()).replace('_', '.');
	}

	@Override
	public void upgrade(Context context) {
		doUpdate(context);
	}

	protected abstract void doUpdate(Context context);
}
