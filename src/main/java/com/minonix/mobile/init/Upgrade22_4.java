/*
 * Upgrade step whose doUpdate changes no tables or preferences and only writes an error-level log
 * line through android.util.Log.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade22_4 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context context) {
        Log.e("Upgrade24_1","doUpdate: Upgrade24_1");
    }
}
