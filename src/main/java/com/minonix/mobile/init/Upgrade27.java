/*
 * Reruns the Initializer when the target type is 319 or 320. Other targets only log the step name.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade27 extends AbstractUpgrade implements IUpgrader
{

	@Override
	protected void doUpdate(Context context)
	{
		try
		{
			if(Urls.TargetType == 319||Urls.TargetType == 320) {
				new Initializer(context).init();
			}
			Log.e("Upgrade27", "Upgrade27");
		}
		catch (Exception e)
		{
			// The exception is swallowed so that a failing init still lets doUpdate return
			// normally.
			SeuLogUtil.error(e);
			Log.e("Upgrade27", "Upgrade27" + e.getMessage());
		}
	}

}
