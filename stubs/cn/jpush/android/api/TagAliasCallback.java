// Stand-in for the JPush SDK (cn.jpush.android.api); JiGuang push is a service not rebuilt here:
// calls are accepted, nothing registers, and no registration id is given.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int responseCode, String alias, Set<String> tags);
}
