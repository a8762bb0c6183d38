/*
 * Makes two independent checks. Target 320 reruns the Initializer, and target 327 removes the
 * user-scoped Get_Default_App_URL preference value. Each branch logs its own line, and a final log
 * line runs for every target.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade28 extends AbstractUpgrade implements IUpgrader
{

	@Override
	protected void doUpdate(Context context)
	{
		try
		{
			if(Urls.TargetType == 320) {
				new Initializer(context).init();
				Log.e("Upgrade28", "Upgrade28 clean");
			}
			// This is a separate if, not an else-if. TargetType holds one value, so at most one
			// branch runs. An exception thrown in either branch skips the final log.
			if(Urls.TargetType == 327) {
				PreferenceUtil.getInstance(context).clearValueByUserKey("Get_Default_App_URL");
				Log.e("Upgrade28", "Upgrade28 clear Get_Default_App_URL");
			}
			Log.e("Upgrade28", "Upgrade28");
		}
		catch (Exception e)
		{
			SeuLogUtil.error(e);
			Log.e("Upgrade28", "Upgrade28" + e.getMessage());
		}
	}

}
