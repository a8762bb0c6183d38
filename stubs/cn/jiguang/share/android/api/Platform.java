// Stand-in for the JShare SDK (cn.jiguang.share.android.api); JiGuang share is a service not rebuilt
// here: no share platform is configured, so the platform list is empty and a share reports an error.
package cn.jiguang.share.android.api;

public class Platform {
    public static final int SHARE_WEBPAGE = 3;
    public static final int ACTION_SHARE = 9;

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
