/*
 * Shows a dialog listing the share platforms that JShareInterface reports. When one is chosen, it
 * shares the given url, title and text as a web page to that platform and reports the outcome in a
 * toast. Known platform names get Chinese labels, and others are shown as they are.
 */
package com.minonix.iportal.shareui;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.minonix.iportal.util.ToastUtil;

import java.util.HashMap;
import java.util.List;

import cn.jiguang.share.android.api.JShareInterface;
import cn.jiguang.share.android.api.PlatActionListener;
import cn.jiguang.share.android.api.Platform;
import cn.jiguang.share.android.api.ShareParams;

/**
 * 极光分享：弹出已配置平台的分享面板，把链接以网页形式分享出去。
 */
public class JShareUtil {

    /**
     * The Activity is needed both for the dialog and for posting toasts back to the UI thread.
     */
    public void showBroadView(final Activity activity, final String url, final String title, final String text) {
        final List<String> platforms = JShareInterface.getPlatformList();
        // With no platforms configured, only a toast is shown and no dialog opens.
        if (platforms == null || platforms.isEmpty()) {
            ToastUtil.show("没有可用的分享平台");
            return;
        }
        // labels shares its indexes with platforms, so the clicked index picks the matching
        // platform; e.g. which 1 shares to platforms.get(1).
        String[] labels = new String[platforms.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = label(platforms.get(i));
        }
        new AlertDialog.Builder(activity)
                .setTitle("分享到")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes itself after an item click, and the SDK carries on
                        // with the share.
                        share(activity, platforms.get(which), url, title, text);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void share(final Activity activity, String platform, String url, String title, String text) {
        ShareParams params = new ShareParams();
        // SHARE_WEBPAGE sends a link with title, text and url; no image is set here.
        params.setShareType(Platform.SHARE_WEBPAGE);
        params.setTitle(title);
        params.setText(text);
        params.setUrl(url);
        JShareInterface.share(platform, params, new PlatActionListener() {
            public void onComplete(Platform platform, int action, HashMap<String, Object> data) {
                toast(activity, "分享成功");
            }

            public void onError(Platform platform, int action, int errorCode, Throwable error) {
                toast(activity, "分享失败");
            }

            public void onCancel(Platform platform, int action) {
                toast(activity, "分享已取消");
            }
        });
    }

    /** 平台回调可能不在主线程 */
    private void toast(Activity activity, final String msg) {
        // runOnUiThread runs at once when already on the UI thread and posts the toast otherwise.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.show(msg);
            }
        });
    }

    /**
     * Names not in this list, e.g. "QQ", are shown as the raw platform name.
     */
    private String label(String platform) {
        if ("Wechat".equals(platform)) {
            return "微信";
        } else if ("WechatMoments".equals(platform)) {
            return "朋友圈";
        } else if ("QZone".equals(platform)) {
            return "QQ空间";
        } else if ("SinaWeibo".equals(platform)) {
            return "新浪微博";
        }
        return platform;
    }
}
