// Stand-in for the JShare SDK (cn.jiguang.share.android.api); JiGuang share is a service not rebuilt
// here: no share platform is configured, so the platform list is empty and a share reports an error.
package cn.jiguang.share.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Share parameters are never read: every share fails at once through the listener, whatever the
 * platform, unlike JShare, which shares the title, text and link.
 */
public class JShareInterface {
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
    }

    public static List<String> getPlatformList() {
        return new ArrayList<String>();
    }

    public static void share(String platform, ShareParams params, PlatActionListener listener) {
        if (listener != null) {
            listener.onError(new Platform(platform), Platform.ACTION_SHARE, -1,
                    new UnsupportedOperationException("JShare is not available"));
        }
    }
}
