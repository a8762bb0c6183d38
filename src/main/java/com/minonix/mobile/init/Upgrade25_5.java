/*
 * Runs a step chosen by target type. Target 330 reruns the Initializer, and other targets except
 * 281 add a text column needSpecialHandle to t_m_conversation. Target 281 only logs.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade25_5 extends AbstractUpgrade implements IUpgrader
{

	@Override
	protected void doUpdate(Context context)
	{
		try
		{
			if(Urls.TargetType != 281) {
				if (Urls.TargetType == 330) {
					new Initializer(context).init();
				} else {
					// If the column already exists, SQLite rejects the ALTER TABLE. The exception
					// lands in the catch, which logs it without rethrowing.
					DBHelper.getInstance(context).getConversationDao().executeRaw("alter table t_m_conversation add COLUMN needSpecialHandle VARCHAR");
				}
			}
			Log.e("Upgrade25_5", "Upgrade25_5");
		}
		catch (Exception e)
		{
			SeuLogUtil.error(e);
			Log.e("Upgrade25_5", "Upgrade25_5" + e.getMessage());
		}
	}

}
