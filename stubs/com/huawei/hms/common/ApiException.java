// Stand-in for the Huawei HMS push SDK (com.huawei.hms / hmf / agconnect); HMS push is a service not
// rebuilt here: turning push on fails as on a device without HMS Core, and no token is given.
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
