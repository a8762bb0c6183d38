/*
 * Schema step for every build target except 281. It creates the push message table from the
 * PushMessage entity over the shared DBHelper connection.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.PushMessage;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

/**
 * 新增推送消息表。
 */
public class Upgrade24_2 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context context) {
        try {
            // createTable throws if the table already exists. That failure, like any other
            // Exception, is logged and swallowed, so doUpdate returns normally and the plain log
            // line is skipped.
            if(Urls.TargetType!=281){
                TableUtils.createTable(DBHelper.getInstance(context).getConnectionSource(), PushMessage.class);
            }
            Log.e("Upgrade24_2","Upgrade24_2");
        }catch (Exception e){
            SeuLogUtil.error(e);
            Log.e("Upgrade24_2","Upgrade24_2"+e.getMessage());
        }

    }
}
