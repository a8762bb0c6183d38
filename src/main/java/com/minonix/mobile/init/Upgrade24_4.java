/*
 * Creates the bottom bar table from the BottomBar entity, but only when the build target type is
 * 320; every other target just logs.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.BottomBar;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

/**
 * 新增底部导航表。
 */
public class Upgrade24_4 extends AbstractUpgrade implements IUpgrader {


    @Override
    protected void doUpdate(Context context) {
        try {
            // An existing table or any other failure makes createTable throw. The exception is
            // logged and swallowed rather than passed on.
            if(Urls.TargetType==320){
                TableUtils.createTable(DBHelper.getInstance(context).getConnectionSource(),BottomBar.class);
            }

            Log.e("Upgrade24_4","Upgrade24_4");
        }catch (Exception e){
            SeuLogUtil.error(e);
            Log.e("Upgrade24_4","Upgrade24_4"+e.getMessage());
        }

    }
}
