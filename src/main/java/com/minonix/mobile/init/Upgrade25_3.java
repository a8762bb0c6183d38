/*
 * Adds an integer column isShowNav, with default 1, to t_m_navigationrss through the cache-app DAO
 * for every target type except 281, then logs success.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade25_3 extends AbstractUpgrade implements IUpgrader
{

	@Override
	protected void doUpdate(Context context)
	{
		try
		{
			// The if covers only the executeRaw statement, so the success log runs for target 281
			// as well. SQLite fills existing rows with the default, so they read 1.
			if(Urls.TargetType != 281)
			DBHelper.getInstance(context).getCacheAppDao().executeRaw("alter table t_m_navigationrss add COLUMN isShowNav INTEGER Default 1");
			Log.e("Upgrade25_3", "Upgrade25_3 升级成功");
		}
		catch (Exception e)
		{
			SeuLogUtil.error(e);
			Log.e("Upgrade25_3", "Upgrade25_3" + e.getMessage());
		}
	}

}
