// Stand-in for the JShare SDK (cn.jiguang.share.android.api); JiGuang share is a service not rebuilt
// here: no share platform is configured, so the platform list is empty and a share reports an error.
package cn.jiguang.share.android.api;

import java.util.HashMap;

/**
 * Only onError is ever called in this stub, from JShareInterface.share.
 */
public interface PlatActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> data);

    void onError(Platform platform, int action, int errorCode, Throwable error);

    void onCancel(Platform platform, int action);
}
