// Stand-in for the JShare SDK (cn.jiguang.share.android.api); JiGuang share is a service not rebuilt
// here: no share platform is configured, so the platform list is empty and a share reports an error.
package cn.jiguang.share.android.api;

/**
 * Values are stored but never read, since share in this stub ignores its params.
 */
public class ShareParams {
    private int shareType;
    private String title;
    private String text;
    private String url;

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
