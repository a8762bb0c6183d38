// Stand-in for the Huawei HMS push SDK (com.huawei.hms / hmf / agconnect); HMS push is a service not
// rebuilt here: turning push on fails as on a device without HMS Core, and no token is given.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;

public class HmsMessaging {
    private static final HmsMessaging INSTANCE = new HmsMessaging();

    public static HmsMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public Task<Void> turnOnPush() {
        return new Task<Void>(null, new ApiException("HMS Core is not available"));
    }
}
