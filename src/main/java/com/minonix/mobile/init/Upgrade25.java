/*
 * Full-reset step for target type 901 only, via init() on a new Initializer. The success log sits
 * inside the check, so other targets log nothing.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade25 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context context) {
        try {
            // Any Exception from init() is logged and swallowed, so the upgrade caller never sees
            // it.
            if(Urls.TargetType==901) {
                Initializer initializer = new Initializer(context);
                initializer.init();
                Log.e("Upgrade25", "Upgrade25 升级成功");
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
            Log.e("Upgrade25", "Upgrade25" + e.getMessage());
        }
    }


}
