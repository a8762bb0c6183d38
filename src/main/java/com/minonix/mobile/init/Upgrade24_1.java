/*
 * Upgrade step that touches no data or schema; its doUpdate only writes one error-level log line
 * through android.util.Log.
 */
package com.minonix.mobile.init;

import android.content.Context;
import android.util.Log;

import com.minonix.mobile.init.upgrader.AbstractUpgrade;
import com.minonix.mobile.init.upgrader.IUpgrader;

public class Upgrade24_1 extends AbstractUpgrade implements IUpgrader {

    @Override
    protected void doUpdate(Context context) {
        Log.e("Upgrade24_1","doUpdate: Upgrade24_1");

    }
}
