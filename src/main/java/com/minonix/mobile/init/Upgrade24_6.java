/*
 * For every target except 281, each of four app tables gets its own raw ALTER TABLE, sent through
 * that table's own DAO from the shared DBHelper.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

/**
 * 对 cacheapp, microapp, updateapp, user_microapp 表新增 canEnter 字段。
 */
public class Upgrade24_6 extends AbstractUpgrade implements IUpgrader {
    @Override
    protected void doUpdate(Context context) {
        try {
            // Rows already present read canEnter as 1 because of the column default. The four
            // alters run in sequence with no guard of their own. If one fails, for example because
            // SQLite rejects a column that already exists, the later tables are not altered and
            // the success line is not logged. The exception is only logged, and doUpdate returns
            // normally.
            if(Urls.TargetType!=281){
                DBHelper.getInstance(context).getCacheAppDao()
                        .executeRaw("alter table t_m_cacheapp add COLUMN canEnter INTEGER Default 1");
                DBHelper.getInstance(context).getMicroAppDao()
                        .executeRaw("alter table t_m_microapp add COLUMN canEnter INTEGER Default 1");
                DBHelper.getInstance(context).getUpdateAppDao()
                        .executeRaw("alter table t_m_updateapp add COLUMN canEnter INTEGER Default 1");
                DBHelper.getInstance(context).getUserMicroAppDao()
                        .executeRaw("alter table t_m_user_microapp add COLUMN canEnter INTEGER Default 1");
            }
            Log.e("Upgrade24_6","Upgrade24_6 升级成功");
        }catch (Exception e){
            SeuLogUtil.error(e);
            Log.e("Upgrade24_6","Upgrade24_6"+e.getMessage());
        }

    }
}
