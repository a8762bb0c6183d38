// Stand-in for the Huawei HMS push SDK (com.huawei.hms / hmf / agconnect); HMS push is a service not
// rebuilt here: turning push on fails as on a device without HMS Core, and no token is given.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private static final HmsInstanceId INSTANCE = new HmsInstanceId();

    public static HmsInstanceId getInstance(Context context) {
        return INSTANCE;
    }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException("HMS Core is not available");
    }
}
