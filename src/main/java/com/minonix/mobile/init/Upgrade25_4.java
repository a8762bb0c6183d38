/*
 * Clears both the system cache and the user cache held by PreferenceUtil, for every target type,
 * and logs success. Any exception is logged and swallowed.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade25_4 extends AbstractUpgrade implements IUpgrader
{

	@Override
	protected void doUpdate(Context context)
	{
		try
		{
			PreferenceUtil.getInstance(context).clearCacheSys();
			// Both calls share one try block, so if clearCacheSys throws, this call is skipped.
			PreferenceUtil.getInstance(context).clearCacheUser();
			Log.e("Upgrade25_4", "Upgrade25_4 升级成功");
		}
		catch (Exception e)
		{
			SeuLogUtil.error(e);
			Log.e("Upgrade25_4", "Upgrade25_4" + e.getMessage());
		}
	}

}
