// Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk); MiPush is a service not rebuilt here:
// calls are accepted, nothing registers and no message ever arrives.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushCommandMessage implements Serializable {
}
