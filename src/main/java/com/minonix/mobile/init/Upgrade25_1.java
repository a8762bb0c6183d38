/*
 * Upgrade step that either rebuilds through Initializer or adds a single table, chosen by
 * Urls.TargetType, with every Exception logged and swallowed.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.RightFunction;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

/**
 * 目标 901 重新初始化，其余目标（281 除外）新增右侧功能表。
 */
public class Upgrade25_1 extends AbstractUpgrade implements IUpgrader {


    @Override
    protected void doUpdate(Context context) {
        try {
            if(Urls.TargetType!=281){
                // Initializer.createAllTable also lists RightFunction, so the rebuild covers this
                // table without the separate create.
                if(Urls.TargetType==901){
                    Initializer initializer = new Initializer(context);
                    initializer.init();
                }else{
                    // createTable throws on an existing table. The catch below logs that, and the
                    // step still returns normally.
                    TableUtils.createTable(DBHelper.getInstance(context).getConnectionSource(), RightFunction.class);
                }
            }
            Log.e("Upgrade25_1","Upgrade25_1");
        }catch (Exception e){
            SeuLogUtil.error(e);
            Log.e("Upgrade25_1","Upgrade25_1"+e.getMessage());
        }
    }
}
