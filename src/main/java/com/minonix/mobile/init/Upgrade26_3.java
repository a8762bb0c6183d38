/*
 * Target 281 reruns the Initializer. Every other target clears the persisted user preferences and
 * then adds a text column userId to t_m_cluster. Errors are logged and swallowed.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade26_3 extends AbstractUpgrade implements IUpgrader
{

	@Override
	protected void doUpdate(Context context)
	{
		try
		{
			if(Urls.TargetType == 281) {
				new Initializer(context).init();
			}else{
				PreferenceUtil.getInstance(context).clearPersistUser();
				// This runs after clearPersistUser, so a failing ALTER TABLE, such as one on an
				// existing column, still leaves the preferences cleared. If clearPersistUser
				// throws, the column is not added.
				DBHelper.getInstance(context).getClusterDao().executeRaw("alter table t_m_cluster add COLUMN userId VARCHAR");

			}
			Log.e("Upgrade26_3", "Upgrade26_3");
		}
		catch (Exception e)
		{
			SeuLogUtil.error(e);
			Log.e("Upgrade26_3", "Upgrade26_3" + e.getMessage());
		}
	}

}
