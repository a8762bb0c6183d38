/*
 * Reruns the Initializer for target 329 and adds the needSpecialHandle column to t_m_conversation
 * for target 320. Other targets only log.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade25_6 extends AbstractUpgrade implements IUpgrader
{

	@Override
	protected void doUpdate(Context context)
	{
		try
		{
			if(Urls.TargetType == 329) {
				new Initializer(context).init();
			}else if(Urls.TargetType == 320){
				// Upgrade25_5 issues this same statement for targets other than 281 and 330. If
				// both run on one database, the second one meets an existing column, and the catch
				// logs the error.
				DBHelper.getInstance(context).getConversationDao().executeRaw("alter table t_m_conversation add COLUMN needSpecialHandle VARCHAR");
			}
			Log.e("Upgrade25_6", "Upgrade25_6");
		}
		catch (Exception e)
		{
			SeuLogUtil.error(e);
			Log.e("Upgrade25_6", "Upgrade25_6" + e.getMessage());
		}
	}

}
