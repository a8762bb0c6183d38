// Stand-in for the Xiaomi MiPush SDK (com.xiaomi.mipush.sdk); MiPush is a service not rebuilt here:
// calls are accepted and nothing registers; messages reach the app through PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

/**
 * Empty here, unlike the SDK's, which carries the command and its result code.
 */
public class MiPushCommandMessage implements Serializable {
}
