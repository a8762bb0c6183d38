/*
 * Reruns the Initializer only when the target type is 329, then logs the step name. Other targets
 * just log.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade26 extends AbstractUpgrade implements IUpgrader
{

	@Override
	protected void doUpdate(Context context)
	{
		try
		{
			if(Urls.TargetType == 329) {
				new Initializer(context).init();
			}
			Log.e("Upgrade26", "Upgrade26");
		}
		catch (Exception e)
		{
			// Any exception from init is recorded through SeuLogUtil and Android Log, then
			// swallowed so doUpdate returns normally.
			SeuLogUtil.error(e);
			Log.e("Upgrade26", "Upgrade26" + e.getMessage());
		}
	}

}
