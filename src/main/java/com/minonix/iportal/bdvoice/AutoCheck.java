/*
 * Runs a one-off diagnosis of recognition setup on a new thread: granted permissions, the three
 * Baidu meta-data keys, the input file, and the decoder setting for offline use. Findings collect
 * in errors; the thread then posts message 100 with this object, and the receiver calls
 * obtainErrorMessage. Both the check and obtainErrorMessage lock this object, so a read made while
 * the check runs waits until it ends.
 */
package com.minonix.iportal.bdvoice;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;

import com.baidu.speech.asr.SpeechConstant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks, off the main thread, what commonly stops recognition: missing permissions, missing
 * Baidu keys in the manifest, an input file that does not exist. When done it sends message 100
 * with itself as obj; obtainErrorMessage() then lists what was found.
 */
public class AutoCheck {

    private final Context context;
    private final Handler handler;
    private final boolean enableOffline;
    /**
     * Never cleared, so a second checkAsr on the same object adds its findings after the first's.
     */
    private final List<String> errors = new ArrayList<String>();

    public AutoCheck(Context context, Handler handler, boolean enableOffline) {
        this.context = context;
        this.handler = handler;
        this.enableOffline = enableOffline;
    }

    public void checkAsr(final Map<String, Object> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (AutoCheck.this) {
                    check(params);
                }
                // Sent after the lock is released, so the receiver can read the result without
                // waiting.
                handler.sendMessage(Message.obtain(handler, 100, AutoCheck.this));
            }
        }).start();
    }

    private void check(Map<String, Object> params) {
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                errors.add("缺少权限: " + permission);
            }
        }
        Bundle metaData = null;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the package lookup fails, metaData stays null and all three keys below are
            // reported as missing too.
            metaData = ai.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            errors.add("无法读取应用信息");
        }
        String[] keys = {"com.baidu.speech.APP_ID", "com.baidu.speech.API_KEY", "com.baidu.speech.SECRET_KEY"};
        for (String key : keys) {
            if (metaData == null || metaData.get(key) == null) {
                errors.add("AndroidManifest.xml 中缺少 meta-data " + key);
            }
        }
        Object inFile = params.get(SpeechConstant.IN_FILE);
        // Checked only when an input file is set; microphone input skips this check.
        if (inFile != null && !new File(inFile.toString()).exists()) {
            errors.add("音频文件不存在: " + inFile);
        }
        // Needs the Integer 2 itself; a "2" string or a Long 2 is reported as a problem.
        if (enableOffline && !Integer.valueOf(2).equals(params.get(SpeechConstant.DECODER))) {
            errors.add("离线识别需设置 decoder=2");
        }
    }

    public synchronized String obtainErrorMessage() {
        if (errors.isEmpty()) {
            // With no findings a fixed text is returned; otherwise each finding ends with a
            // newline.
            return "自动检测未发现问题";
        }
        StringBuilder sb = new StringBuilder();
        for (String error : errors) {
            sb.append(error).append('\n');
        }
        return sb.toString();
    }
}
