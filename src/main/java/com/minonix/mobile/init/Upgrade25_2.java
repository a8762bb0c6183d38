/*
 * Creates the database table for the ReactNative entity through ORMLite's TableUtils on the shared
 * DBHelper connection source, except when the target type is 281 or 901, then logs the step name.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.reactnative.ReactNative;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade25_2 extends AbstractUpgrade implements IUpgrader
{

	@Override
	protected void doUpdate(Context context)
	{
		try
		{
			if (!(Urls.TargetType == 281 || Urls.TargetType == 901)) {
				// TableUtils.createTable issues a plain CREATE TABLE, so an existing table makes
				// it throw. The catch below logs that failure, and doUpdate then returns normally.
				TableUtils.createTable(DBHelper.getInstance(context)
						.getConnectionSource(), ReactNative.class);
			}
			Log.e("Upgrade25_2", "Upgrade25_2");
		}
		catch (Exception e)
		{
			SeuLogUtil.error(e);
			Log.e("Upgrade25_2", "Upgrade25_2" + e.getMessage());
		}
	}

}
