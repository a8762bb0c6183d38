/*
 * Full-reset step for target type 281 only, done by running init() on a new Initializer built from
 * the upgrade's Context; other targets just log.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade24_3 extends AbstractUpgrade implements IUpgrader {


    @Override
    protected void doUpdate(Context context) {
        try {
            // Any Exception escaping init() is logged and swallowed rather than passed on to the
            // caller.
            if(Urls.TargetType==281){
                Initializer initializer = new Initializer(context);
                initializer.init();
            }
            Log.e("Upgrade24_3","Upgrade24_3");
        }catch (Exception e){
            SeuLogUtil.error(e);
            Log.e("Upgrade24_3","Upgrade24_3"+e.getMessage());
        }

    }
}
